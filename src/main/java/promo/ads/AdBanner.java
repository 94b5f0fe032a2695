/*
 * Builds one promotional banner and refreshes it in the background from a downloaded ad list.
 * refresh starts a thread that resets to the built-in banner and downloads the list into the app's
 * files directory, trying a second source if the first fails. It then filters the list lines by
 * package prefix, region codes and installed packages, and picks one entry at random. If an image
 * for that entry decodes, the result is published through the synchronized assign. The getters
 * read whatever state assign last set, and getStoreUrl turns an empty package name into a
 * publisher search page.
 */
package promo.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldatia.game.pictris.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

public class AdBanner {

    /**
     * The list source is tried first, and fallbackUrl is used only when this download returns
     * false.
     */
    private final String listUrl = "https://ads.example/ads/?id=list";
    private final String fallbackUrl = "https://drive.google.com/uc?id=DRIVE_FILE_ID";

    private String   packageName;
    private String   link;
    /**
     * Image URLs in list order; null for banners that show a drawable resource instead.
     */
    private ArrayList  imageUrls;
    /**
     * Drawable resource id, or 0 for list entries and for a banner that shows a downloaded bitmap.
     */
    private int      iconRes;
    private Bitmap   bitmap = null;

    /**
     * Built-in banner with the local exit drawable and an empty package name, which getStoreUrl
     * maps to the search page.
     */
    public AdBanner() {
        assign("", null, R.drawable.exit_meldatia, null, "");
    }

    public AdBanner(String packageName, ArrayList imageUrls) {
        assign(packageName, imageUrls, 0, null, "");
    }

    public AdBanner(String packageName, int iconRes) {
        assign(packageName, null, iconRes, null, "");
    }

    // Download the content of a URL into a file
    private static boolean downloadFile(String url, File output) {
        // Any exception, such as a malformed URL, a connection failure or a file write error, is
        // caught below and reported as false.
        try {
            URL page = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)page.openConnection();
            int length = connection.getContentLength();
            // getContentLength returns -1 when the server sends no length, so responses of unknown
            // size are rejected along with empty ones.
            if (length <= 0) {
                // unknown or empty content
                connection.disconnect();
                return false;
            }
            // The same connection fetches the body, and no more than the announced length is read.
            // Any extra bytes are ignored.
            DataInputStream stream = new DataInputStream(connection.getInputStream());
            // The body is collected in memory first, so an early end returns false before the
            // output file is opened, and any earlier file stays as it was.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int remaining = length;
            try {
                while (remaining > 0) {
                    // Each read is capped by the bytes still expected; for example, a length of
                    // 10000 reads at most 8192 bytes and then 1808.
                    int count = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (count < 0) {
                        // content ended before the announced length
                        return false;
                    }
                    content.write(chunk, 0, count);
                    remaining -= count;
                }
            } finally {
                stream.close();
            }
            byte[] buffer = content.toByteArray();

            DataOutputStream fileStream = new DataOutputStream(new FileOutputStream(output));
            fileStream.write(buffer);
            fileStream.flush();
            fileStream.close();
            return true;
        } // try
        catch (Exception e) {}
        return false;
    }

    // Whether this ad targets the user's region
    private boolean isEligible(String countries) {
        // Checks run in this order, so R overrides everything: "GR" gives false, and "IG" is
        // decided by the time zone despite the G.
        if (countries.contains("R"))
            return false;
        if (countries.contains("I"))
            return isIndiaTimeZone();
        if (countries.contains("G"))
            return true;
        if (countries.contains("A"))
            return true;
        return false;
    }

    // Assume the user is in India if the time zone is UTC+5:30
    private boolean isIndiaTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset leaves out daylight saving, so only the zone's standard offset is compared.
        return (tz.getRawOffset() == 19800000);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only existence matters here; the package info is discarded, and a missing package
            // raises NameNotFoundException.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Set all properties at once
    private synchronized void assign(String packageName, ArrayList imageUrls, int iconRes, Bitmap bitmap, String link) {
        // Synchronized so the background thread in refresh replaces all five fields in one step.
        this.iconRes = iconRes;
        this.packageName = packageName;
        this.imageUrls = imageUrls;
        this.bitmap = bitmap;
        this.link = link;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getIconRes() {
        return iconRes;
    }

    public ArrayList getImageUrls() {
        return imageUrls;
    }

    public String getStoreUrl() {
        // An empty package name marks the built-in banner and leads to the search page instead of
        // an app page.
        if (packageName.isEmpty())
            return "https://play.google.com/store/search?q=pub:EXAMPLE_DEV";
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * Returns at once and delivers results later through assign on a new thread, so callers may
     * see the default banner until the thread finishes.
     */
    public void refresh(final Context context) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                // Start with the default exit banner
                assign("", null, R.drawable.exit_meldatia, null, "");

                // Download the ad list
                File tempFile = new File(context.getFilesDir(), "ads.txt");
                if (!downloadFile(listUrl, tempFile)) {
                    // Try backup location if the main one is down
                    downloadFile(fallbackUrl, tempFile);
                }
                if (!tempFile.exists()) {
                    // Stop when no list has ever been downloaded; else the last one is used
                    return;
                }

                // Store the non-blank file lines in array
                ArrayList lines = new ArrayList();
                try {
                    // Open the file
                    BufferedReader buffer = new BufferedReader(new FileReader(tempFile));

                    // Read it line by line
                    String line;
                    // Blank and whitespace-only lines are dropped, and a read error keeps the
                    // lines collected so far.
                    while ((line = buffer.readLine()) != null) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line);
                        }
                    }
                    buffer.close();
                }
                catch (IOException ignored) {
                    // Ignore read errors
                }
                if (lines.isEmpty()) {
                    // Stop in case of invalid downloaded content
                    return;
                }

                try {

                    // Collect candidate ads
                    ArrayList array = new ArrayList();
                    String safePackage = context.getPackageName();
                    for (Object entry : lines) {
                        String line = (String) entry;
                        // Only lines beginning with "com." are treated as ad entries.
                        if (!line.startsWith("com.")) {
                            continue;
                        }

                        // Tokenize, use all whitespace as one delimiter
                        line = line.replaceAll("\\s+", "\t");
                        // A line "com.example.app G u1 u2", where u1 and u2 start with http,
                        // becomes the tokens [com.example.app, G, u1, u2]. Three tokens are the
                        // minimum for one image slot.
                        String[] tokens = line.split("\\t");
                        if (tokens.length < 3) {
                            continue;
                        }

                        // Package name
                        String pkg = tokens[0].trim();
                        // Region codes
                        String countries = tokens[1].trim();
                        if (!isEligible(countries)) {
                            continue;
                        }

                        // All possible images urls
                        ArrayList imageUrls = new ArrayList();
                        // Tokens from index 2 onward are images; any that don't start with http
                        // are dropped, so an entry can end up with an empty list.
                        for (int i=2; i<tokens.length; i++) {
                            String imageUrl = tokens[i].trim();
                            if (!imageUrl.startsWith("http"))
                                continue;
                            imageUrls.add(tokens[i]);
                        }

                        // Ignore this app and already installed applications
                        if (pkg.equals(safePackage) || isPackageInstalled(context, pkg)) {
                            continue;
                        }

                        // Accept
                        array.add(new AdBanner(pkg, imageUrls));
                    }

                    // The built-in banner is always appended, so the list is never empty and
                    // nextInt always gets a positive bound.
                    array.add(new AdBanner("", R.drawable.exit_meldatia));

                    // Only the internal ad? Stop here
                    if (array.size() == 1) {
                        return;
                    }

                    // Randomly select ad
                    int nth = new Random().nextInt(array.size());
                    AdBanner selected = (AdBanner)array.get(nth);

                    // The built-in entry has null imageUrls, so picking it keeps the state set by
                    // the reset at the start.
                    if (selected.imageUrls != null && !selected.imageUrls.isEmpty()) {
                        // Try to load the images one by one, stop if successful
                        for (Object entry : selected.getImageUrls()) {
                            String url = (String)entry;
                            // An exception from any URL ends the whole loop through the catch
                            // below, so later URLs are not tried and the default banner stays.
                            InputStream in = new URL(url).openConnection().getInputStream();
                            Bitmap bmp = BitmapFactory.decodeStream(in);
                            in.close();
                            if (bmp != null) {
                                // imageUrls becomes null and iconRes becomes 0, so the package
                                // name and the bitmap alone describe the chosen ad.
                                assign(selected.packageName, null, 0, bmp, selected.link);
                                return;
                            }
                        }
                    }
                }
                catch (Exception ignored) {
                }
            }
        }.start();
    }

}
