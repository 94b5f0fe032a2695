/*
 * Drives MainActivity under Robolectric through the Play helpers and checks what surrounds the
 * game: the ad banner, the IAB TCF consent values that decide whether ads run, the purchase
 * dialogs and a recorded purchase, review-prompt day counting, the about and exit dialogs, and
 * house ads read from files/ads.txt. The tests share the preferences behind Play.prefs() and
 * Robolectric's record of dialogs and toasts. Every value is committed before Play.launch(), since
 * the activity reads it while starting.
 */
package com.meldatia.game.pictris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.a_2;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import promo.ads.AdBanner;
import promo.ads.ReviewPrompt;

/** Ads and consent, billing, the review prompt, the about dialog and leaving the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {

	/**
	 * JUnit runs this after every test, failed ones too, so the PRO test's recordPurchase call is
	 * always followed by a null one before the next test starts.
	 */
	@After
	public void forgetPurchases() {
		a_2.recordPurchase(null);
	}

	@Test
	public void withoutGdprTheStartShowsTheBannerAndLoadsAnInterstitial() {
		MainActivity activity = Play.launch();
		ViewGroup banner = activity.findViewById(R.id.adViewLayout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// The height is in pixels; at Robolectric's default mdpi density 1 dp is 1 px, so 50 dp
		// reads as 50.
		assertEquals(50, banner.getLayoutParams().height); // 320 dp wide at mdpi: 50 dp high
		activity.showInterstitial();
		assertTrue(activity.lastInterstitialTime > 0);
	}

	/**
	 * GDPR applies and purposes 1 to 4 are granted, but the vendor string has length 1, so vendor
	 * 755 is missing and hasConsentForAds is false, which makes the launch show the
	 * ads-not-running dialog.
	 */
	static MainActivity launchWithoutConsent() {
		Play.prefs().edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1111")
				.putString("IABTCF_VendorConsents", "1").commit();
		return Play.launch();
	}

	/**
	 * Searches newest first because a test that launches several times keeps the older dialogs in
	 * Robolectric's list, so the first match found belongs to the latest launch; no match fails
	 * the test.
	 */
	static AlertDialog adsNotRunning() {
		String title = RuntimeEnvironment.getApplication().getString(R.string.ads_not_running);
		List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (title.equals(String.valueOf(shadowOf((AlertDialog)shown.get(i)).getTitle())))
				return (AlertDialog)shown.get(i);
		throw new AssertionError("no ads-not-running dialog");
	}

	@Test
	public void withoutConsentTheAdsNotRunningDialogAllowsExitsOrUpgrades() {
		launchWithoutConsent();
		Play.press(adsNotRunning(), DialogInterface.BUTTON_NEGATIVE); // allow
		// Allow must delete both gdprApplies and the vendor consents; either key left behind fails
		// this check.
		assertFalse(Play.prefs().contains("IABTCF_gdprApplies") || Play.prefs().contains("IABTCF_VendorConsents"));

		launchWithoutConsent();
		Play.press(adsNotRunning(), DialogInterface.BUTTON_POSITIVE); // upgrade
		assertFalse(ShadowToast.showedToast("Unable to initiate purchase."));
		// With true as the default, this passes only if IS_PRO was stored as false, not merely
		// left unset.
		assertFalse(Play.prefs().getBoolean("IS_PRO", true)); // the stand-in sells nothing

		MainActivity activity = launchWithoutConsent();
		Play.expectExit(() -> Play.press(adsNotRunning(), DialogInterface.BUTTON_NEUTRAL));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void consentNeedsVendor755AndPurposes134() {
		MainActivity activity = Play.launch();
		// 754 zeros then a 1, so the only granted vendor is at 1-based position 755.
		String vendors = new String(new char[754]).replace('\0', '0') + "1";
		assertTrue(activity.hasConsentForAds(activity)); // GDPR does not apply
		Play.prefs().edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_VendorConsents", vendors)
				.putString("IABTCF_PurposeConsents", "1011").commit();
		assertTrue(activity.hasConsentForAds(activity));
		// 1101 lacks purpose 3, so consent fails.
		Play.prefs().edit().putString("IABTCF_PurposeConsents", "1101").commit();
		assertFalse(activity.hasConsentForAds(activity));
		Play.prefs().edit().putString("IABTCF_PurposeConsents", "1011")
				.putString("IABTCF_VendorConsents", vendors.substring(1)).commit();
		assertFalse(activity.hasConsentForAds(activity));
		// Positions count from 1: in "01" position 2 is granted, position 1 is not, and position
		// 3, past the end, is refused rather than throwing.
		assertTrue(activity.hasConsentAt("01", 2));
		assertFalse(activity.hasConsentAt("01", 1));
		assertFalse(activity.hasConsentAt("01", 3));
	}

	@Test
	public void unpaidPurchaseFlowsEndCancelledAndNothingTurnsPro() {
		MainActivity activity = Play.launch();
		Play.menu(activity, R.drawable.ic_info);
		Play.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // buy
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("PRO Upgrade", shadowOf(upgrade).getTitle().toString());
		Play.press(upgrade, DialogInterface.BUTTON_POSITIVE);
		activity.imgRemoveAdsClicked(null);
		Play.until(() -> true);
		// No purchase completes, so IS_PRO must be stored as false and the banner must stay
		// visible.
		assertFalse(Play.prefs().getBoolean("IS_PRO", true));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());
		assertFalse(ShadowToast.showedToast("Unable to initiate purchase."));
		assertFalse(ShadowToast.showedToast("Unable to complete Purchase."));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void aRecordedPurchaseIsRestoredAsProWithoutAdsAndWithBiggerLevels() {
		a_2.recordPurchase("premium_upgrade");
		MainActivity activity = Play.launch();
		assertTrue(Play.prefs().getBoolean("IS_PRO", false));
		assertEquals(View.GONE, activity.findViewById(R.id.adViewLayout).getVisibility());
		View photoIcon = ((ViewGroup)activity.findViewById(R.id.gridMenu)).getChildAt(0); // nothing covers it
		int[] at = new int[2];
		photoIcon.getLocationInWindow(at);
		// Taps the icon's centre in window coordinates through the decor view, so the activity's
		// own touch dispatch is exercised rather than performClick; the wait after each event lets
		// pending touch handling run.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) { // the decor view hands it to the activity
			Play.touch(activity.getWindow().getDecorView(), action, at[0] + photoIcon.getWidth() / 2, at[1] + photoIcon.getHeight() / 2);
			Play.wait(ViewConfiguration.getTapTimeout() + 10);
		}
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridLibrary));
		Play.menu(activity, R.drawable.ic_level);
		int most = 0;
		// The largest level offered must have 101 to 200 pieces.
		for (Object level : activity.levels) most = Math.max(most, ((MainActivity.LevelOption)level).pieceCount);
		assertTrue(most > 100 && most <= 200);

		// With PRO the first back press only warns and the second exits; without PRO, back opens
		// the exit dialog instead (see backWithoutProOpensTheExitDialogWithTheHouseAd).
		activity.onBackPressed();
		assertTrue(ShadowToast.showedToast("Press again to exit"));
		assertFalse(activity.isFinishing());
		Play.expectExit(activity::onBackPressed);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theReviewIsAskedOnTheThirdOpenDayThenAfterThirtyMore() {
		// Two days counted and an old last open date, so this launch counts day 3 and asks: one
		// request, made at count 3.
		Play.prefs().edit().putInt("IARR_OPEN_DAYS_COUNT", 2).putString("IARR_LAST_OPEN_DATE", "2000-01-01").commit();
		MainActivity activity = Play.launch();
		assertEquals(1, Play.prefs().getInt("IARR_NUM_REQUESTS", 0));
		assertEquals(3, Play.prefs().getInt("IARR_LAST_REQUESTED_AT_COUNT", 0));

		ReviewPrompt prompt = new ReviewPrompt(activity);
		prompt.onAppStart(); // the same day counts once
		assertEquals(3, Play.prefs().getInt("IARR_OPEN_DAYS_COUNT", 0));
		// Each run sets the count and clears the last open date, so the start counts a new day;
		// with the last request at 3, a count of 32 asks nothing, 33 asks a second time, 70 a
		// third, and 110 and 150 leave the total at three.
		int[][] days = { { 32, 1 }, { 33, 2 }, { 70, 3 }, { 110, 3 }, { 150, 3 } }; // count before, requests after
		for (int[] day : days) {
			Play.prefs().edit().putInt("IARR_OPEN_DAYS_COUNT", day[0]).putString("IARR_LAST_OPEN_DATE", "").commit();
			prompt.onAppStart();
			assertEquals(day[1], Play.prefs().getInt("IARR_NUM_REQUESTS", 0));
		}
	}

	@Test
	public void aboutShowsVersionCreditsImagesAndShares() {
		MainActivity activity = Play.launch();
		Play.menu(activity, R.drawable.ic_info);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pictris v1.0", shadowOf(about).getTitle().toString());
		Spanned message = (Spanned)((TextView)about.findViewById(android.R.id.message)).getText();
		assertEquals(2, message.getSpans(0, message.length(), ImageSpan.class).length);
		Play.press(about, DialogInterface.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void backWithoutProOpensTheExitDialogWithTheHouseAd() {
		MainActivity activity = Play.launch();
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first back press already writes the saved game to SAVED.
		assertTrue(Play.prefs().getString("SAVED", "").startsWith("N"));
		dialog.findViewById(R.id.imgExitCancel).performClick();
		assertFalse(dialog.isShowing());
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imgExitLogo).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("store/search"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void houseAdsComeFromTheListFilteredByRegionAndInstalledPackages() throws Exception {
		// Written on the server's thread and read on the test thread, hence the copy-on-write
		// list.
		List<String> requests = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			byte[] body = WebSearchTest.png(528, 309);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// The leading space makes each entry below read package, region code and URL, separated by
		// spaces.
		String site = " http://127.0.0.1:" + server.getAddress().getPort();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		FileWriter list = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ads.txt"));
		// Only the last entry may be chosen; the others lack a URL, carry G or GR, or name an
		// installed package or this game itself, and a blank line and a tab separator are mixed
		// in.
		list.write("org.example.other G" + site + "/other.png\ncom.example.short G\n"
				+ "com.example.rejected GR" + site + "/rejected.png\ncom.meldatia.game.pictris G" + site + "/self.png\n"
				+ "com.example.installed A" + site + "/installed.png\n\ncom.example.good A\t" + site + "/good.png\n");
		list.close();

		AdBanner banner = new AdBanner();
		// Polls for up to about three seconds, calling refresh again until a bitmap is there.
		for (int i = 0; i < 30 && banner.getBitmap() == null; i++) {
			banner.refresh(RuntimeEnvironment.getApplication());
			Thread.sleep(100);
		}
		server.stop(0);
		assertNotNull(banner.getBitmap());
		assertEquals(0, banner.getIconRes());
		assertTrue(banner.getStoreUrl().endsWith("id=com.example.good"));
		// No image of a skipped entry may even be requested.
		for (String request : requests) assertEquals("/good.png", request);
	}
}
