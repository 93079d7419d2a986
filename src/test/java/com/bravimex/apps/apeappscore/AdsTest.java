/*
 * Checks that the page's ad, store, review and game calls over the Android bridge end in their
 * fallbacks when no network or store answers. Each test builds a fresh AppHarness. String settings
 * put into AppHarness.Settings.overrides before the harness is built change which networks and
 * which store the app uses. Log lines that the libraries write, read through ShadowLog, show what
 * reached them.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The ad networks, the stores and Play Games do not exist here: stand-ins and real libraries answer "unavailable". */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The overrides map is static, so clearing it after each test keeps one test's settings out of
     * the next.
     */
    @After
    public void shippedSettings() {
        AppHarness.Settings.overrides.clear();
    }

    /**
     * True when any message logged under tag contains text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void bannerFallsBackToTheHouseBannerOrThePage() {
        AppHarness app = new AppHarness();
        FrameLayout adHolder = app.activity.findViewById(R.id.adHolder);
        app.call("showBanner");
        // With shipped settings the banner ends as one WebView loading the house page, 50 dp high
        // in pixels: 50 at density 1.0, 100 at density 2.0.
        AppHarness.await(() -> adHolder.getChildCount() == 1, "the banner");
        assertEquals(View.VISIBLE, adHolder.getVisibility());
        WebView banner = (WebView) adHolder.getChildAt(0);
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=000000&dt=0&a=0&p=2&kg=0",
                shadowOf(banner).getLastLoadedUrl());
        assertEquals(Math.round(50 * app.activity.getResources().getDisplayMetrics().density), banner.getLayoutParams().height);

        app.call("removeBanner");
        assertEquals(0, adHolder.getChildCount());
        assertEquals(View.GONE, adHolder.getVisibility());

        // Once the page says it draws banners itself, showBanner calls the page's function and
        // adds no view.
        app.call("setWebAppHandlesNativeBanners");
        app.call("showBanner");
        app.awaitCall("javascript:awaAdHelperShowNative()");
        assertEquals(0, adHolder.getChildCount());
    }

    @Test
    public void noInterstitialOrRewardedVideoLoads() {
        AppHarness app = new AppHarness();
        assertFalse(app.call("isInterstitialAvailable"));
        assertFalse(app.call("isRewardedReady"));
        // Neither show call may start an activity or report the interstitial as done; a rewarded
        // video falls back to a toast until the page takes over rewards.
        app.call("showInterstitial");
        app.call("showInterstitialWithCallback");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertFalse(app.wasCalled("javascript:onAndroidInterstitialDone"));

        app.call("showRewardedVideo");
        assertEquals("No video available!", ShadowToast.getTextOfLatestToast());
        app.call("setWebAppHandlesNativeRewards");
        app.call("showRewardedVideo");
        app.awaitCall("javascript:awaShowNativeReward()");
    }

    @Test
    public void purchasesReachTheUnavailableStore() {
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
        AppHarness app = new AppHarness();
        // Building the app already starts the billing setup, which logs that the service is
        // missing.
        assertTrue(logged("BillingClient", "Starting in-app billing setup."));
        assertTrue(logged("BillingClient", "Billing service unavailable on device."));

        app.call("purchaseSKU", "coins_100", true);
        app.call("checkSKU", "coins_100");
        assertTrue(logged("APE COIN FLOW", "Begin gPlay Purchase SKU: coins_100"));
        // A condition that is already true still idles the main looper once, so queued store
        // answers run before the check that the page got no onSKU call.
        AppHarness.await(() -> true, "the store's answers");
        assertFalse(app.wasCalled("javascript:onSKU"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void rateWindowAsksForAReviewFlow() {
        AppHarness app = new AppHarness();
        app.call("presentGplayRateWindow");
        // The review request is logged with this app's package, and no review screen is started.
        assertTrue(logged("PlayCore", "requestInAppReview (com.bravimex.apps.apeappscore)"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void playGamesWithNobodySignedIn() {
        AppHarness app = new AppHarness();
        // With nobody signed in the id is null, and achievements, scores and the boards start no
        // activity for a result.
        assertNull(app.call("getPlayGamesId"));
        app.call("unlockAchievement", "ach1", 0, false);
        app.call("unlockAchievement", "ach2", 5, true);
        app.call("submitHighScore", "board1", 1200);
        app.call("showAchievements");
        app.call("showLeaderboard", "board1");
        AppHarness.await(() -> true, "the games client");
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void bannerTriesAdMobThenFacebook() {
        // With only the admob_* ids set, the request gets no fill and the house WebView is shown;
        // once facebook_banner is also set, a com.facebook.ads.AdView becomes the shown view.
        AppHarness.Settings.overrides.put(R.string.admob_app_id, "ca-app-pub-1~2");
        AppHarness.Settings.overrides.put(R.string.admob_banner, "ca-app-pub-1/3");
        AppHarness admobOnly = new AppHarness();
        FrameLayout adHolder = admobOnly.activity.findViewById(R.id.adHolder);
        admobOnly.call("showBanner");
        AppHarness.await(() -> adHolder.getChildCount() == 1 && adHolder.getChildAt(0) instanceof WebView, "the house banner after no fill");

        AppHarness.Settings.overrides.put(R.string.facebook_banner, "123_456");
        AppHarness withFacebook = new AppHarness();
        FrameLayout fbHolder = withFacebook.activity.findViewById(R.id.adHolder);
        withFacebook.call("showBanner");
        AppHarness.await(() -> fbHolder.getChildCount() == 1 && fbHolder.getChildAt(0) instanceof com.facebook.ads.AdView, "the Facebook banner after no fill");
    }

    @Test
    public void amazonChecksTheLicenceAndPurchasesReachTheUnavailableAppstore() {
        // With platform_code 3 the licence check and purchases are logged under the Kiwi tag. The
        // test waits until the command-service intent is logged, and the page still hears nothing
        // through onSKU.
        AppHarness.Settings.overrides.put(R.string.platform_code, "3");
        AppHarness app = new AppHarness();
        assertTrue(logged("Kiwi", "sendGetLicense"));
        app.call("purchaseSKU", "coins_100", true);
        app.call("checkSKU", "coins_100");
        assertTrue(logged("Kiwi", "sendPurchaseRequest"));
        AppHarness.await(() -> logged("Kiwi", "Created intent with  action  com.amazon.venezia.CommandService"), "the Appstore's command service");
        assertFalse(app.wasCalled("javascript:onSKU"));
    }
}
