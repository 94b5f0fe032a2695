/*
 * Opens the in-game browser through the photo-source chooser and drives it with Robolectric's
 * WebView shadow. tap sets the hit-test result the app reads, then sends a down and an up touch. A
 * local HttpServer, started before and stopped after each test, serves the images and pages the
 * app fetches and logs each request with its Referer. A started activity for result means the crop
 * screen was reached.
 */
package com.meldatia.game.pictris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Web image search: the browser, its menu and dialogs, and loading a tapped image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebSearchTest {
	private HttpServer server;
	private String site;
	/**
	 * Written on the server's thread and read by the test, hence copy-on-write.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();

	/**
	 * Encodes a solid-colour bitmap of the given size as PNG bytes in memory; ServicesTest serves
	 * these too.
	 */
	static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Serves pages as text/html, tiny.png as 40 x 40, anything else as a 200 x 100 PNG. */
	@Before
	public void startServer() throws Exception {
		// Port 0 takes any free port, and site is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Logs path and Referer as one string, so a request without Referer shows as "null".
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Referer"));
			boolean page = path.endsWith(".html");
			byte[] body = page ? "<html></html>".getBytes() : png(path.contains("tiny") ? 40 : 200, path.contains("tiny") ? 40 : 100);
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "image/png");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static MainActivity openBrowser() {
		MainActivity activity = Play.launch();
		AddPhotoTest.chooseSource(activity, R.drawable.inet);
		return activity;
	}

	/** Taps the web view where the page shows the given hit. */
	static void tap(MainActivity activity, int type, String extra) {
		WebView web = activity.findViewById(R.id.webView);
		// The shadow answers getHitTestResult with this type and extra, so the app's touch
		// handling sees the hit as if the page had one there.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		Play.touch(web, MotionEvent.ACTION_DOWN, 20, 20);
		Play.touch(web, MotionEvent.ACTION_UP, 20, 20);
		// Gives the tap and any delayed handling it posts 400 ms to run.
		Play.wait(400);
	}

	static boolean cropStarted(MainActivity activity) {
		// Peeks without consuming, so a later getNextStartedActivityForResult still finds the same
		// start.
		return shadowOf(activity).peekNextStartedActivityForResult() != null;
	}

	@Test
	public void searchingAndTappingAnImageLoadsItIntoTheCropScreen() {
		MainActivity activity = openBrowser();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutWebView).getVisibility());
		GridView menu = activity.findViewById(R.id.gridMenu);
		// The browser replaces the game menu with five items, back first.
		assertEquals(5, menu.getCount());
		assertEquals(R.drawable.ic_back, menu.getItemIdAtPosition(0));
		WebView web = activity.findViewById(R.id.webView);
		assertEquals(activity.defaultUrl, shadowOf(web).getLastLoadedUrl());

		Play.menu(activity, R.drawable.ic_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Besides loading nothing, the empty search closes the dialog.
		dialog.findViewById(R.id.btnSearch).performClick(); // an empty term does nothing
		assertFalse(dialog.isShowing());
		assertEquals(activity.defaultUrl, shadowOf(web).getLastLoadedUrl());
		Play.menu(activity, R.drawable.ic_search);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.etUrl)).setText(" red fox ");
		dialog.findViewById(R.id.btnSearch).performClick();
		// The term is trimmed, and its inner space is encoded as %20 after searchUrlPrefix.
		assertEquals(activity.searchUrlPrefix + "red%20fox", shadowOf(web).getLastLoadedUrl());

		tap(activity, WebView.HitTestResult.IMAGE_TYPE, site + "/fox.png");
		assertEquals(View.GONE, activity.findViewById(R.id.layoutWebView).getVisibility());
		Play.until(() -> cropStarted(activity));
		assertEquals("/fox.png 127.0.0.1", requests.get(0)); // sent with the Referer header
		AddPhotoTest.crop(activity, false);
		assertEquals(100, Play.prefs().getInt("SELECTED_PHOTO", 0));
		// The saved photo keeps the served width of 200 pixels.
		assertEquals(200, android.graphics.BitmapFactory.decodeFile(activity.currentPhotoPath()).getWidth());
	}

	@Test
	public void tapsLoadImagesFromResultLinksDataUrisImageLinksAndCheckedUrls() {
		MainActivity activity = openBrowser();
		String data = "data:image/png;base64," + Base64.encodeToString(png(60, 60), Base64.NO_WRAP);
		// Four links that must each reach the crop screen: a result page whose rurl parameter
		// carries the encoded image URL, a base64 data URI that needs no request, an upper-case
		// .JPEG link, and a .php link accepted by its image Content-Type.
		String[][] loaded = {
				{ "" + WebView.HitTestResult.SRC_ANCHOR_TYPE,
						"https://www.bing.com/images/search?view=detail&rurl=" + Uri.encode(site + "/result.png") },
				{ "" + WebView.HitTestResult.SRC_ANCHOR_TYPE, data },
				{ "" + WebView.HitTestResult.SRC_ANCHOR_TYPE, site + "/photo.JPEG" },
				{ "" + WebView.HitTestResult.SRC_ANCHOR_TYPE, site + "/show.php" }, // Content-Type image/png
		};
		for (String[] hit : loaded) {
			tap(activity, Integer.parseInt(hit[0]), hit[1]);
			Play.until(() -> cropStarted(activity));
			// Taking the started activity clears it, so the next iteration waits for a new crop
			// start; each must use request code 203.
			assertEquals(203, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		}

		tap(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, site + "/about.html"); // text/html
		// Waits until the html link has been fetched as the fifth request, then a little longer,
		// to be sure a text/html answer starts no crop.
		Play.until(() -> requests.size() == 5);
		Play.wait(100);
		assertFalse(cropStarted(activity));
		tap(activity, WebView.HitTestResult.SRC_ANCHOR_TYPE, site + "/noextension");
		// A link without an extension is not requested within the tap's wait.
		assertEquals(5, requests.size());

		// A 40 x 40 image is refused with a custom-view toast instead of cropping.
		tap(activity, WebView.HitTestResult.IMAGE_TYPE, site + "/tiny.png"); // 40 x 40
		Play.until(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
		assertFalse(cropStarted(activity));
	}

	@Test
	public void browserMenuUrlDialogRefreshAndBack() {
		MainActivity activity = openBrowser();
		WebView web = activity.findViewById(R.id.webView);
		Play.menu(activity, R.drawable.ic_edit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText url = dialog.findViewById(R.id.etUrl);
		url.setText("x");
		dialog.findViewById(R.id.btnDel).performClick();
		assertEquals("", url.getText().toString());
		((ClipboardManager)activity.getSystemService(ClipboardManager.class))
				.setPrimaryClip(ClipData.newPlainText("", "example"));
		dialog.findViewById(R.id.btnPaste).performClick();
		dialog.findViewById(R.id.btnSearch).performClick();
		assertEquals("http://example.com", shadowOf(web).getLastLoadedUrl());
		Play.menu(activity, R.drawable.ic_edit);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnClose).performClick();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		ViewGroup controls = (ViewGroup)((ViewGroup)activity.findViewById(R.id.layoutWebView)).getChildAt(0);
		controls.getChildAt(1).performClick(); // reload
		assertEquals(1, shadowOf(web).getReloadInvocations());
		SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
		Play.touch(refresh, MotionEvent.ACTION_DOWN, 50, 20);
		// Pulling 280 px down from the top of the refresh layout reloads a second time and leaves
		// the spinner showing.
		Play.touch(refresh, MotionEvent.ACTION_MOVE, 50, 300); // pulled down at the top
		assertEquals(2, shadowOf(web).getReloadInvocations());
		assertTrue(refresh.isRefreshing());

		shadowOf(web).setCanGoBack(true);
		// Back goes back in the page history while the web view can, and only then hides the
		// browser.
		activity.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.layoutWebView).getVisibility());
		AddPhotoTest.chooseSource(activity, R.drawable.inet);
		// The close menu item also hides the browser and restores the game menu with the photo
		// item first.
		Play.menu(activity, R.drawable.ic_close);
		assertEquals(View.GONE, activity.findViewById(R.id.layoutWebView).getVisibility());
		assertEquals(R.drawable.ic_photo, ((GridView)activity.findViewById(R.id.gridMenu)).getItemIdAtPosition(0));
	}
}
