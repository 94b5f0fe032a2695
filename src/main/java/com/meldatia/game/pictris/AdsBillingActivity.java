/*
 * Base activity that puts ads behind a consent check and lets a single in-app "premium_upgrade"
 * purchase turn them off. A subclass calls setupAds with its preferences. setupAds loads the
 * stored Pro flag, runs the consent check when not Pro, and builds the billing client with a
 * listener whose success callback sets billingReady, restores purchases and fetches the product
 * details needed to start a purchase. Purchases and restores write IS_PRO to prefs, then
 * loadProStatus reads it back to show or tear down the banner. loadInterstitial and
 * showInterstitial keep one rate-limited full-screen ad. Consent is read from the IAB TCF keys in
 * default shared preferences, and adsStarted makes sure ads start only once.
 */
package com.meldatia.game.pictris;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import k1.h_2;

/**
 * Subclasses supply attachBanner and must call setupAds once their layout with an adViewLayout
 * view is in place, because setupAds looks that view up with findViewById.
 */
public abstract class AdsBillingActivity extends BaseActivity implements k1.g_2 {

    /**
     * Holds the activity itself, not the application context, which the AlertDialog in
     * showAdsNotRunningDialog needs.
     */
    Context appContext = this;

    public ConsentInformation consentInformation;

    public interface ConsentListener {}

    AdView adView = null;
    AdRequest adRequest = null;
    private SharedPreferences prefs;
    private InterstitialAd mInterstitialAd;
    LinearLayout adContainer;
    private com.android.billingclient.api.a_2 billingClient;
    private com.android.billingclient.api.e_2 premiumDetails;

    private ConsentListener consentListener = null;

    AdSize adSize;
    int adHeight = 0;
    /**
     * A value of 0 means no interstitial has been shown yet, so the first one always passes the
     * gap check in showInterstitial.
     */
    long lastInterstitialTime = 0;
    boolean isPro = false;
    private String offerToken;
    /**
     * Both requestConsent and onConsentChecked can call initializeAds, and this flag lets only the
     * first call through.
     */
    public final AtomicBoolean adsStarted = new AtomicBoolean(false);
    /**
     * Set by the dialog's upgrade button so that e recreates the activity when a purchase update
     * does not grant Pro.
     */
    public boolean recreateAfterPurchase = false;
    private boolean billingReady = false;

    /*
     * BILLING and PAYMENT routines
     */

    @Override
    public void e(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases) {
        // Only the first purchase whose b() contains premium_upgrade with state 1 grants Pro. It
        // is acknowledged and saved with commit, and the early return skips the recreate at the
        // end. A result code of 1 shows no toast.
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.b().contains("premium_upgrade") && purchase.c() == 1) {
                    isPro = true;
                    acknowledgePurchase(purchase);
                    // IS_PRO must be written before loadProStatus runs, because loadProStatus
                    // reloads isPro from prefs and would otherwise undo the true just set.
                    prefs.edit().putBoolean("IS_PRO", isPro).commit();
                    showToast("Upgraded to Pro!");
                    loadProStatus();
                    return;
                }
            }
        } else {
            // Handle any other error codes; 1 is a cancelled purchase.
            if (billingResult.b() != 1)
                showToast("Unable to complete Purchase.");
        }
        // Reached only when the result failed or no premium purchase was in the list.
        if (recreateAfterPurchase) recreate();
    }

    public void imgRemoveAdsClicked(View view) {
        launchPurchaseFlow();
    }

    /*
        ACTIVITY LIFECYCLE METHODS
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // adView is null until loadBanner has built one, and null again after destroyBanner.
        if (adView != null) adView.resume();
        super.onResume();
        // Rechecks ownership on every resume so Pro follows the current purchase list. Before
        // billing connects this returns at once.
        restorePurchases();
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        super.onDestroy();
        // Also runs if setupAds never ran; destroyBanner swallows the failure from a null
        // adContainer.
        destroyBanner();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    /**
     * Looks up the inapp product premium_upgrade and keeps the first returned details in
     * premiumDetails, which launchPurchaseFlow requires. It is only called from the billing ready
     * callback, so a failed query leaves purchases unavailable until the next successful
     * connection.
     */
    private void queryPremiumDetails() {
        List products = new ArrayList<>();
        products.add(
                com.android.billingclient.api.f_2.b_2.a()
                        .b("premium_upgrade")
                        .c("inapp")
                        .a());

        // Query for product.
        com.android.billingclient.api.f_2 productQueryParams = com.android.billingclient.api.f_2.a()
                .b(products)
                .a();

        billingClient.d(productQueryParams, new k1.e_2() {
            // Check productDetailsList.
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult, List<com.android.billingclient.api.e_2> productDetailsList) {
                if (billingResult.b() == 0 && productDetailsList != null && !productDetailsList.isEmpty()) {
                    // Only the first entry is checked, since one product was requested.
                    if (productDetailsList.get(0).b().equals("premium_upgrade")) {
                        premiumDetails = productDetailsList.get(0);
                        offerToken = premiumDetails.a().a();
                    }
                }
            }
        });
    }

    /**
     * Keeps at most one loaded interstitial. Pro or Test Lab clears it, an ad already loaded is
     * kept, and otherwise a new one is requested.
     */
    private void loadInterstitial() {
        if (isTestLab()) isPro = true;
        if (isPro) {
            mInterstitialAd = null;
            return;
        }
        if (mInterstitialAd != null) return;

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,"YOUR_INTERSTITIAL_AD_UNIT_ID",
            adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mInterstitialAd = interstitialAd;
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            mInterstitialAd = null;
                            // Stamps the show time for the gap check in showInterstitial and
                            // starts loading the next ad right away.
                            lastInterstitialTime = System.currentTimeMillis();
                            loadInterstitial();
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                        }
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                        }
                    });
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    mInterstitialAd = null;
                    // A failed load clears the slot and starts a new load at once.
                    loadInterstitial();
                }
            });
    }

    public void showInterstitial() {
        if (!isPro && mInterstitialAd != null) {
            // 180000 ms is 3 minutes between shows. For example, a call 100000 ms after the last
            // show returns without showing anything.
            if (System.currentTimeMillis() - lastInterstitialTime < 180000)
                return;
            mInterstitialAd.show(this);
        }
    }

    private void showToast(CharSequence text) {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Acknowledges only a purchase in state 1 for which f() returns false. The listener ignores
     * the result and every exception is swallowed, so failures are silent.
     */
    private void acknowledgePurchase(Purchase purchase) {
        try {
            // 1: purchased
            if (purchase.c() == 1) {
                if (!purchase.f()) {
                    k1.a_2 acknowledgePurchaseParams =
                            k1.a_2.b()
                                    .b(purchase.d())
                                    .a();

                    k1.b_2 acknowledgePurchaseResponseListener = new k1.b_2() {
                        @Override
                        public void a(com.android.billingclient.api.d_2 billingResult) {}
                    };
                    billingClient.a(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Queries inapp purchases once billing is ready. On a 0 result isPro is first reset to false,
     * so Pro holds only while a premium_upgrade purchase in state 1 is still listed. The flag is
     * then saved with apply and loadProStatus refreshes the banner. Any other result leaves isPro
     * and prefs unchanged.
     */
    private void restorePurchases() {
        if (!billingReady) return;
        h_2 queryPurchasesParams1 = h_2.a()
                .b("inapp")
                .a();

        k1.f_2 queryPurchaseListener = new k1.f_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases) {
                if (billingResult.b() == 0) {
                    isPro = false;
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            if (purchase.b().contains("premium_upgrade") && purchase.c() == 1) {
                                isPro = true;
                                acknowledgePurchase(purchase);
                                break;
                            }
                        }
                    }
                    prefs.edit().putBoolean("IS_PRO", isPro).apply();
                    loadProStatus();
                }
            }
        };
        billingClient.e(queryPurchasesParams1, queryPurchaseListener);
    }

    /**
     * Converts the screen width from pixels to dp, the unit the adaptive size call takes. For
     * example, 1080 px at density 2.625 gives 411 dp after truncation.
     */
    private AdSize getAdaptiveAdSize() {

    // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(appContext, adWidth);
    }

    /*
     * CONSENT routines
     */

    private boolean allConsentsGranted(String purposeConsents, int... indeces) {
        // Every listed purpose must be '1'. An empty index list returns true.
        for (int ix : indeces) {
            if (!hasConsentAt(purposeConsents, ix)) return false;
        }
        return true;
    }

    public void initializeAds() {
        // getAndSet lets the first caller win; later calls from requestConsent or onConsentChecked
        // return here.
        if (adsStarted.getAndSet(true)) return;
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this);
        loadInterstitial();
        loadBanner();
    }

    public boolean gdprApplies(SharedPreferences prefs) {
        // A missing key reads as 0, so GDPR counts as not applying until the key holds 1.
        return prefs.getInt("IABTCF_gdprApplies", 0) == 1;
    }

    private void onConsentChecked(FormError formError) {
        // With no form error, consent starts ads, while lack of consent shows the dialog and then
        // falls through to remove the banner. A form error removes the banner without showing the
        // dialog.
        if (formError == null) {
            if (hasConsentForAds(appContext)) {
                initializeAds();
                return;
            }
            showAdsNotRunningDialog();
        }
        destroyBanner();
    }

    public boolean hasConsentForAds(Context appContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Reads the default shared preferences, where the TCF keys live, rather than the prefs
        // field. When GDPR does not apply, ads always pass.
        if (!gdprApplies(prefs)) return true;
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents","");
        String vendorConsents = prefs.getString("IABTCF_VendorConsents","");
        // the ad vendor (755) must have consent
        if (!hasConsentAt(vendorConsents, 755)) return false;
        // For example, the purpose string 1011 passes because positions 1, 3 and 4 are all '1';
        // position 2 is not checked.
        if (!allConsentsGranted(purposeConsents, 1, 3, 4)) return false;
        return true;
    }

    private void loadConsentForm() {
        // The form appears only when the platform reports it is required. Either way
        // onConsentChecked runs with the error or null.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
            formError -> onConsentChecked(formError));
    }

    /**
     * Update errors are dropped, and requestConsent then relies only on its own canRequestAds
     * check.
     */
    private static void ignoreConsentError(FormError formError) {
    }

    public void requestConsent() {

    // Consent collection events will trigger when method is called

        ConsentRequestParameters options =
            new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, options,
            () -> loadConsentForm(),
            consentError -> ignoreConsentError(consentError));

        // Checked right away without waiting for the update callback, so ads can start from stored
        // consent. If the form path calls initializeAds again later, adsStarted blocks the second
        // start.
        if (consentInformation.canRequestAds())
            initializeAds();
        else
            destroyBanner();
    }

    public boolean hasConsentAt(String consentValues, int index) {
        // TCF strings hold one '0' or '1' per id, counted from 1, so id n sits at charAt(n - 1). A
        // string shorter than n means no consent.
        return consentValues.length()>=index && consentValues.charAt(index - 1) == '1';
    }

    public void showAdsNotRunningDialog() {
        // The dialog cannot be cancelled, so the user must pick upgrade, exit or allow.
        new AlertDialog.Builder(appContext)
                .setTitle(R.string.ads_not_running)
                .setMessage(R.string.this_app_is_ad_supported)
                .setCancelable(false)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Set before launching so that e recreates the activity when the
                            // purchase does not grant Pro.
                            recreateAfterPurchase = true;
                            launchPurchaseFlow();
                        } catch (Exception ex) {
                            // launchPurchaseFlow reports its own failures with a toast; this catch
                            // only covers exceptions that escape it.
                            finish();
                        }
                    }
                })
                .setNeutralButton(R.string.exit, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        // System.exit after finish ends the whole process, not just this activity.
                        System.exit(0);
                    }
                })
                .setNegativeButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetConsent();
                    }
                })
                .show();
    }

    public void resetConsent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Removals go through the editor and take effect only at commit, so the map being iterated
        // is not changed during the loop.
        Map<String,?> keys = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            if (entry.getKey().startsWith("IABTCF_")) {
                editor.remove(entry.getKey());
            }
        }
        // commit writes synchronously, so the recreated activity reads the prefs with the IABTCF_
        // keys already gone.
        editor.commit();
        recreate();
    }

    /**
     * Subclasses place the banner container. loadBanner passes 0 as the width and the ad height in
     * pixels.
     */
    abstract void attachBanner(View container, int adWidth, int adHeight);

    /*
     * AD functions
     */
    boolean isTestLab() {
        // Boolean.valueOf is true only for the text "true" in any case, so a missing setting
        // (null) gives false.
        String testLabSetting = Settings.System.getString(getContentResolver(), "firebase.test.lab");
        return Boolean.valueOf(testLabSetting);
    }

    boolean isViewVisible(int id) {
        View view = findViewById(id);
        return view.getVisibility()==View.VISIBLE;
    }

    /**
     * Pro or Test Lab removes the banner. Otherwise the AdView is built once with the adaptive
     * size and reused, and one AdRequest serves every reload. adContainer must already be set by
     * setupAds.
     */
    void loadBanner() {
        if (isTestLab()) isPro = true;
        if (isPro) {
            destroyBanner();
            return;
        }
        // If an ad is not already loaded, load a new ad.
        if (adView == null) {
            adView = new AdView(this);
            adSize = getAdaptiveAdSize();
            adView.setAdSize(adSize);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            // Clears the container so this AdView is its only child.
            adContainer.removeAllViews();
            adContainer.addView(adView);
            // The height is in pixels; for example, a 50 dp ad at density 2 gives 100.
            adHeight = adSize.getHeightInPixels(this);
            attachBanner(adContainer,0,adHeight);
        }

        // Start loading the ad in the background.
        if (adRequest==null) adRequest = new AdRequest.Builder().build();
        // Makes the layout visible again before loading, undoing the GONE set by destroyBanner.
        showView(R.id.adViewLayout);
        adView.loadAd(adRequest);
    }

    void showView(int id) {
        // A missing view or any other exception is ignored.
        try {
            View view = findViewById(id);
            view.setVisibility(View.VISIBLE);
        } catch (Exception ex) {}
    }

    public void loadProStatus() {
        // Reloads isPro from prefs, so callers must store IS_PRO first. The banner change is
        // posted to the UI thread because this is called from billing listeners.
        isPro = prefs.getBoolean("IS_PRO", false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isPro) loadBanner();
                else destroyBanner();
            }});
    }

    public void launchPurchaseFlow() {
        // premiumDetails is filled only after billing connects and the product query succeeds, so
        // a tap before that gets this toast.
        if (!billingReady || premiumDetails == null) {
            showToast("Unable to initiate purchase.");
            return;
        }
        try {
            // An activity reference from which the billing flow will be launched.
            Activity activity = this;
            // Set product details params to the list with the previous product details
            List productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(com.android.billingclient.api.c_2.b_2.a().b(premiumDetails).a());
            // Only a result code of 0 from the launch returns quietly. Any other code or an
            // exception falls through to the toast below.
            com.android.billingclient.api.c_2 billingFlowParams = com.android.billingclient.api.c_2.a().b(productDetailsParamsList).a();
            // Launch the billing flow
            if (billingClient.b(activity, billingFlowParams).b() == 0)
                return;
        } catch (Exception ex) {
        }

        showToast("Unable to initiate purchase.");
    }

    void destroyBanner() {
        adHeight = 0;
        try {
            if (adView != null) adView.destroy();
            adContainer.removeAllViews();
        } catch (Exception ex) {
        } finally {
            // adView is cleared even if destroy or removeAllViews throws, for example with
            // adContainer still null, so the next loadBanner builds a fresh one.
            adView = null;
        }
        hideView(R.id.adViewLayout);
    }

    public int getBannerHeight() {
        if (isPro) return 0;
        // Computes the height fresh from the current width instead of using adHeight, so it works
        // before any banner has been built.
        return getAdaptiveAdSize().getHeightInPixels(this);
    }

    void hideView(int id) {
        try {
            View view = findViewById(id);
            view.setVisibility(View.GONE);
        } catch (Exception ex) {}
    }

    public void setupAds(SharedPreferences prefs, ConsentListener listener) {
        consentListener = listener;
        this.prefs = prefs;
        // The stored flag is read first so a Pro user skips consent and ads before billing
        // confirms it; restorePurchases may reverse it later.
        isPro = prefs.getBoolean("IS_PRO", false);
        // Must come before requestConsent, which can reach loadBanner and its use of adContainer.
        adContainer = (LinearLayout) findViewById(R.id.adViewLayout);
        if (!isPro) {
            this.requestConsent();
        } else {
            destroyBanner();
        }
        // Establish connection to billing client
        billingClient = com.android.billingclient.api.a_2.c(appContext)
                .c(this)
                .b()
                .a();

        k1.d_2 billingClientStateListener = new k1.d_2() {
            @Override
            public void b() {}
            // Check billingResult.
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult) {
                // A 0 result sets billingReady, which unlocks restorePurchases and
                // launchPurchaseFlow. Product details are fetched only when isPro is false at this
                // point.
                if (billingResult.b() == 0) {
                    billingReady = true;
                    restorePurchases();
                    if (isPro) return;
                    queryPremiumDetails();
                }
            }
        };

        billingClient.f(billingClientStateListener);
        onAdsSetupComplete();
    }
}
