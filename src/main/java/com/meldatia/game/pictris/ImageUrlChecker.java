/*
 * Background Runnable that checks whether a URL serves an image by reading its Content-Type
 * header, and if so posts a UiImageRunnable to the activity's UI thread. Any IOException,
 * including a malformed URL, ends the check silently with no callback.
 */
package com.meldatia.game.pictris;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

class ImageUrlChecker implements Runnable {
    final MainActivity activity;
    final String url;
    ImageUrlChecker(MainActivity activityLink, String urlString) {
        activity = activityLink;
        url = urlString;
    }

    @Override
    public void run() {
        try {
            URL urlLink = new URL(url);
            URLConnection urlConnection = urlLink.openConnection();
            // Only the connect phase is limited to 2 seconds; no read timeout is set before the
            // header is read.
            urlConnection.setConnectTimeout(2000);
            String contentType = urlConnection.getHeaderField("Content-Type");
            // Only HTTP connections are disconnected, and the header has already been read by this
            // point.
            if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection)urlConnection).disconnect();
            if (contentType != null && contentType.startsWith("image/")) {
                // URL passes the test.
                activity.runOnUiThread(new UiImageRunnable(this));
            }
        }
        catch (IOException ignore) {}
    }
}
