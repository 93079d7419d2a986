/*
 * Hosts the app's whole interface in a single WebView and connects it to native services chosen by
 * string resources: banner, interstitial and rewarded ads, Play and Amazon in-app purchases, Play
 * Games, review prompts, consent, pinned shortcuts and files opened with the app. onCreate reads
 * the launch intent, starts the ad and billing SDKs, builds the WebView and the ad strip below it,
 * then hands the WebView to CoreWebViewManager to load packaged or remote content. Results go back
 * to the page by loading javascript: URLs that call global functions such as onSKUPurchased,
 * onSKUStatus, onAndroidInterstitialDone and wacRewardDone. A resource value of "0" switches a
 * feature off, so each path checks its resource before it touches an SDK. The first banner or
 * interstitial request waits for the consent flow, and didAskConsent records that this has
 * happened.
 */
package com.bravimex.apps.apeappscore;

import android.Manifest;
import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.amazon.device.drm.LicensingListener;
import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity{

    /**
     * Request codes matched in onRequestPermissionsResult. The microphone and camera codes lead to
     * granting the WebView's pending PermissionRequest, and the shortcut code retries
     * createShortcut with the stored pending values.
     */
    public static int
            PERM_REQ_MICROPHONE = 240,
            PERM_REQ_LOCATION = 242,
            PERM_REQ_CAMERA = 243,
            INSTALL_SHORTCUT_PERMISSION = 241;

    /**
     * Created in code by linkLayouts rather than inflated. Every javascript: callback in this
     * class goes through it, so those calls assume linkLayouts has already run.
     */
    private WebView wvMain;
    private FrameLayout wvMainHolder;
    /**
     * Container for whichever banner is showing. Its visibility decides whether wvMainHolder's
     * insets listener removes the bottom system bar inset.
     */
    private FrameLayout adHolder;
    private InterstitialAd admobInterstitial;
    private com.facebook.ads.InterstitialAd facebookInterstitial;

    private RewardedAd admobRewarded;

    /**
     * Set by showInterstitial and read when an interstitial closes. Both the AdMob and Facebook
     * interstitial paths share it, so the latest show request decides whether
     * onAndroidInterstitialDone is sent.
     */
    private boolean interstitialNeedsCallback = false;

    /**
     * Debounce flag for banner load failures. It stays true for 500 ms after a failure, so
     * repeated failure callbacks within that window trigger only one fallback banner.
     */
    private boolean justCalledAdmobFail = false;

    private CoreWebViewManager coreManager;

    /**
     * Filled by checkForLaunchFile. A "launch_path" extra becomes "launch_path=<value>", and a
     * shortcut extra is used as it is. The shortcut extra is read second, so it wins when both are
     * present.
     */
    private String launchParm = null;

    private boolean appOnTV = false;

    /**
     * Only setHandleNativeBanners sets this, and nothing in this class clears it. While it is
     * true, showApeAppsBanner asks the page to draw its own banner instead of loading one.
     */
    private boolean nativeBannerHandledByApp = false;

    /**
     * When true, a missing or failed rewarded video calls awaShowNativeReward in the page instead
     * of showing a toast. Only setHandleNativeRewards sets it.
     */
    private boolean nativeRewardsHandledByApp = false;

    private ConsentInformation consentInformation;

    private static final int
            RC_ACHIEVEMENT_UI = 9003,
            RC_LEADERBOARD_UI = 9004;

    /**
     * Holds -1 until setFullscreen(true) saves the decor view's system UI flags.
     * setFullscreen(false) writes this value back.
     */
    private int existingVisibility = -1;

    private ReviewManager reviewManager = null;

    private File launchFile = null;

    /**
     * Built only for platform_code "2". Play purchase methods return early while it is null, so on
     * other platforms they do nothing.
     */
    private BillingClient billingClient = null;

    private OnBackPressedCallback backCallback;

    /**
     * Name of a page function with no arguments, called on back press. setOnBackHandler keeps it
     * and backCallback's enabled state in step.
     */
    private String backCallbackFunction = null;

    /**
     * Set right after the Amazon purchasing listener is registered. onResume and doCheckSKU call
     * PurchasingService only while it is true.
     */
    private boolean amazonBillingReady = false;
    /**
     * Maps SKU to how its purchase should be finished, mainly whether to consume it. A new
     * purchase of the same SKU replaces the earlier entry, and nothing here removes entries.
     */
    private final HashMap<String, MainActivity.InAppPurchaseHolder> purchaseReference = new HashMap<>();

    /**
     * True from a successful rewarded load until the ad is shown, fails or is dismissed.
     * isRewardedReady reports it.
     */
    private boolean rewardReady = false;

    /**
     * Marks that showRewardedVideo asked for a video. If the ad then fails to show, the native
     * reward fallback is used only when this is set.
     */
    private boolean showRewardCalled = false;

    /**
     * Set by the earned-reward callback and read by sendAdmobRewardDone to tell the page whether
     * the reward was earned.
     */
    private boolean rewardWatched = false;

    /**
     * The last shortcut request is kept here so the answer to the shortcut permission request can
     * repeat createShortcut with the same values.
     */
    private String pendingShortcutTitle = null,
            pendingShortcutParm = null,
            pendingShortcutIcon = null;

    /**
     * Stays null until the Play Games sign-in check and the player lookup both succeed. It goes
     * back to null if the user is not authenticated.
     */
    private String playGamesPlayerId = null;

    /**
     * False until finalizeConsentFlow runs. Until then, banner and interstitial requests are sent
     * to initConsent instead.
     */
    private boolean didAskConsent = false;

    /**
     * The order of steps matters. The launch intent is read before the WebView loads, so the
     * launch data is ready. linkLayouts creates wvMain before initWebview hands it to
     * CoreWebViewManager. Bar hiding and orientation come last, once the content view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw behind the system bars. Because of this, the insets listeners in
        // linkLayouts have to add bottom padding to the banner and adjust the page's insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            appOnTV = true;
        }

        //init play games if required
        if (getString(R.string.platform_code).contentEquals("2")) {
            // A project id of "0" means no game services are configured, so the SDK is never
            // initialized and the player id stays null.
            if(!getString(R.string.game_services_project_id).contentEquals("0")) {
                PlayGamesSdk.initialize(this);

                PlayGames.getGamesSignInClient(MainActivity.this).isAuthenticated()
                        .addOnCompleteListener(
                                task -> {
                                    // Counts as authenticated only if the task itself succeeded
                                    // and its result says so. A failed task is treated the same as
                                    // signed out.
                                    boolean isAuthenticated =
                                            (task.isSuccessful() && task.getResult().isAuthenticated());

                                    if (isAuthenticated) {
                                        //grab Player ID
                                        PlayGames.getPlayersClient(MainActivity.this).getCurrentPlayer()
                                                .addOnCompleteListener(task1 ->  playGamesPlayerId = task1.isSuccessful() ? task1.getResult().getPlayerId() : null);
                                    } else {
                                        playGamesPlayerId = null;
                                    }
                                });
            }
        }

        //check for launch file stuff
        checkForLaunchFile();

        //init any advertising and billing libs
        initAdvertising();
        // Billing runs only for platform codes "2" and "3". initBillingClients then picks the Play
        // or Amazon client.
        if(getString(R.string.platform_code).contentEquals("2") || getString(R.string.platform_code).contentEquals("3")) {
            initBillingClients();
        }
        linkLayouts();

        //optionally handle filesystem/cache stuff
        handleFilesystemPermissions();

        //init webview and other main things
        initWebview();

        //optionally hide system stuff
        hideStatusNavBars();
    }

    @Override
    public void onDestroy() {
        if(coreManager != null) {
            coreManager.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the activity resumes, Amazon user data and purchase updates are refreshed. A
        // purchase check that was waiting in pendingCheckSku is answered when the update response
        // arrives.
        if(amazonBillingReady) {
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(false);
        }

        if(wvMain != null) {
            // Sends a browser-style focus event so the page can resume, mirroring the blur event
            // sent in onPause.
            runOnUiThread(() -> wvMain.loadUrl("javascript:window.dispatchEvent(new Event('focus'));"));
        }
        if(coreManager != null) {
            coreManager.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(wvMain != null) {
            runOnUiThread(() -> wvMain.loadUrl("javascript:window.dispatchEvent(new Event('blur'));"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted, and only the first result is
        // checked. On a grant, every resource the WebView asked for is granted at once.
        if(requestCode == PERM_REQ_MICROPHONE || requestCode == PERM_REQ_CAMERA) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //check status and continue
                if(coreManager != null) {
                    PermissionRequest request = coreManager.getPermissionRequest();
                    if(request != null) {
                        request.grant(request.getResources());
                    }
                }
            }
        }

        // The shortcut is retried whatever the user answered, using the values createShortcut
        // stored before asking.
        if(requestCode == INSTALL_SHORTCUT_PERMISSION) {
            createShortcut(pendingShortcutTitle, pendingShortcutParm, pendingShortcutIcon);
        }
    }

    private void linkLayouts() {
        wvMainHolder = findViewById(R.id.wvMainHolder);

        wvMain = new WebView(this);

        wvMainHolder.addView(wvMain);

        // Registers a listener named "insets" for every origin with an empty handler. As the
        // warning below says, CSS env() insets are not available where the feature is missing.
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            if(WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
                WebViewCompat.getWebViewClient(wvMain);
            }
            WebViewCompat.addWebMessageListener(
                    wvMain,
                    "insets",
                    new HashSet<>(Arrays.asList("*")),
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {});
        }
        else
        {
            Log.w("WebViewFeature", "The WEB_MESSAGE_LISTENER feature is not supported on this device. CSS `env()` insets will not be available.");
        }

        // A transparent page also switches the WebView to a software layer.
        if(getString(R.string.use_transparent).contentEquals("1")) {
            wvMain.setBackgroundColor(Color.TRANSPARENT);
            wvMain.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        adHolder = findViewById(R.id.adHolder);

        // Pads the banner strip by the bottom system bar inset so the ad sits above the navigation
        // bar. Below API 29 the padding is left unchanged. The insets are returned unconsumed so
        // other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(adHolder, (view, insets) -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final Insets systemBarInsets =
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();

                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        systemBarInsets.bottom
                );
            }
            return insets;
        });

        // While the banner is visible, the page's bottom system bar inset is set to zero, because
        // adHolder's padding already covers the navigation bar. For example, insets of (0, 24, 0,
        // 48) become (0, 24, 0, 0). Below API 29, or with no banner, the insets pass through
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(wvMainHolder, (view, insets) -> {
            final boolean adHolderVisible = adHolder.getVisibility() == View.VISIBLE;
            androidx.core.graphics.Insets systemBarInsets;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            }
            else {
                return ViewCompat.onApplyWindowInsets(view, insets);
            }
            if (adHolderVisible) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return ViewCompat.onApplyWindowInsets(
                            view,
                            new WindowInsetsCompat.Builder(insets)
                                    .setInsets(
                                            WindowInsetsCompat.Type.systemBars(),
                                            androidx.core.graphics.Insets.of(
                                                    systemBarInsets.left,
                                                    systemBarInsets.top,
                                                    systemBarInsets.right,
                                                    0))
                                    .build());
                }
                else {
                    return ViewCompat.onApplyWindowInsets(view, insets);
                }
            } else {
                return ViewCompat.onApplyWindowInsets(view, insets);
            }

        });

        // Created disabled, so the system back action works normally until setOnBackHandler gives
        // a function name. Once enabled, back presses call that page function instead.
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if(backCallbackFunction != null) {
                    runOnUiThread(() -> wvMain.loadUrl("javascript:" + backCallbackFunction + "()"));
                }
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backCallback);

    }

    /**
     * A remote_host of "0" loads the packaged index file. Otherwise the remote host is used,
     * unless serve_local is "1", in which case the packaged entrypoint is loaded under the app
     * assets host instead.
     */
    private void initWebview() {
        coreManager = new CoreWebViewManager(this, wvMain);

        ViewCompat.setFitsSystemWindows(wvMain, false);

        //string local vs remote
        if(getString(R.string.remote_host).contentEquals("0")) {
            coreManager.init("file:///android_asset/packaged/index.html");
        } else {
            String targetHost = getString(R.string.remote_host);
            if(getString(R.string.serve_local).contentEquals("1")) {
                targetHost = "https://appassets.androidplatform.net/packaged/" + getString(R.string.packaged_entrypoint);
            }
            coreManager.init(targetHost);
        }
    }

    private void hideStatusNavBars() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        // Hides both system bars. With the swipe behavior, a swipe brings them back briefly and
        // they hide again on their own.
        if(getString(R.string.go_fullscreen).contentEquals("1")) {
            //Hide both the navigation bar and the status bar.
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        // Locks the activity to landscape only if it is not already requested. This avoids setting
        // an orientation that is already in effect.
        if(getString(R.string.force_landscape).contentEquals("1")) {
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * The AdMob SDK starts only when an app id is set and at least one ad unit is configured. The
     * preloads run inside the initialization callback, after the SDK is ready. Audience Network
     * starts when a Facebook banner or interstitial id is set. Banners are not preloaded here;
     * they are built when they are shown.
     */
    private void initAdvertising() {
        if(!getString(R.string.admob_app_id).contentEquals("0")) {
            if (!getString(R.string.admob_banner).contentEquals("0") || !getString(R.string.admob_interstitial).contentEquals("0") || !getString(R.string.admob_rewarded).contentEquals("0")) {
                MobileAds.initialize(this, initializationStatus -> {
                    if(!getString(R.string.admob_interstitial).contentEquals("0")) {
                        preloadAdmobInterstitial();
                    }

                    if(!getString(R.string.admob_rewarded).contentEquals("0")) {
                        preloadAdmobRewarded();
                    }

                });
            }
        }
        if(!getString(R.string.facebook_banner).contentEquals("0") || !getString(R.string.facebook_interstitial).contentEquals("0")) {
            AudienceNetworkAds.initialize(this);
            if (!getString(R.string.facebook_interstitial).contentEquals("0")) {
                preloadFacebookInterstitial();
            }
        }
    }

    /**
     * The first call goes to the consent flow and returns. finalizeConsentFlow sets didAskConsent
     * before calling back here, so this cannot loop. Otherwise the strip is shown, insets are
     * reapplied so the page gives up its bottom inset, and the first configured network is tried
     * in the order AdMob, Facebook, then the fallback banner.
     */
    public void showBannerAd() {
        Log.d("A LOG HERE", "GOT SHOW BANNER");
        if(!didAskConsent) {
            initConsent("banner", false);
            return;
        }

        adHolder.setVisibility(View.VISIBLE);
        wvMainHolder.requestApplyInsets();

        if (!getString(R.string.admob_banner).contentEquals("0")) {
            showAdmobBanner();
        } else {
            if(!getString(R.string.facebook_banner).contentEquals("0")) {
                showFacebookBanner();
            } else {
                Log.d("A LOG HERE", "FROM HERE A");
                showApeAppsBanner();
            }
        }
    }

    /**
     * Replaces any current banner with a new AdMob adaptive banner. If it fails to load, the
     * listener falls back to a Facebook banner or the fallback banner, at most once per 500 ms.
     */
    private void showAdmobBanner() {
        adHolder.removeAllViews();
        AdView adView = new AdView(this);
        adView.setAdSize(getAdMobSize());
        adView.setAdUnitId(getString(R.string.admob_banner));
        adHolder.addView(adView);
        adHolder.setVisibility(View.VISIBLE);

        // Start loading the ad in the background.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError);
                if(!justCalledAdmobFail) {
                    justCalledAdmobFail = true;
                    new Handler().postDelayed(() -> justCalledAdmobFail = false, 500);
                    if (!getString(R.string.facebook_banner).contentEquals("0")) {
                        showFacebookBanner();
                    } else {
                        Log.d("A LOG HERE", "FROM HERE B");
                        showApeAppsBanner();
                    }
                }
            }
        });

        adView.loadAd(adRequest);

    }

    /**
     * Works out the screen width in dp as pixels divided by density. For example, 1080 px at
     * density 2.75 gives 392 dp, since 392.7 is truncated. The anchored adaptive size is then
     * requested for that width in the current orientation.
     */
    private AdSize getAdMobSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Shows a fixed 50 dp Audience Network banner. On any error it falls back to
     * showApeAppsBanner.
     */
    private void showFacebookBanner() {
        adHolder.removeAllViews();
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, getString(R.string.facebook_banner), com.facebook.ads.AdSize.BANNER_HEIGHT_50);

        adHolder.addView(adView);
        adHolder.setVisibility(View.VISIBLE);

        com.facebook.ads.AdListener adListener = new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("A LOG HERE", "FROM HERE C");
                // The error message is logged inside a try so that a failure while logging it
                // still leads on to the fallback banner.
                try {
                    Log.d("A LOG HERE", adError.getErrorMessage());
                } catch(Exception e) {
                    Log.d("FACEBOOK ERROR", Objects.requireNonNull(e.getMessage()));
                }
                showApeAppsBanner();
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = adView.buildLoadAdConfig().withAdListener(adListener).build();
        adView.loadAd(loadAdConfig);
    }

    public void setHandleNativeBanners() {
        nativeBannerHandledByApp = true;
    }

    public void setHandleNativeRewards() {
        nativeRewardsHandledByApp = true;
    }

    /**
     * The last step in the banner fallback chain. If the page handles native banners, it is told
     * to show one, and adHolder is left empty but keeps the visibility it already had. Otherwise a
     * small WebView with JavaScript enabled loads a banner page chosen by app_id and
     * platform_code.
     */
    private void showApeAppsBanner() {
        adHolder.removeAllViews();

        if(nativeBannerHandledByApp) {
            runOnUiThread(() -> wvMain.loadUrl("javascript:awaAdHelperShowNative()"));
            return;
        }

        WebView webView = new WebView(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);

        webView.loadUrl("https://market.vendor.example/app_resources/native_banner_display.php?bc=000000&dt=0&a=" + getString(R.string.app_id) + "&p=" + getString(R.string.platform_code) + "&kg=" + 0);

        // Converts 50 dp to pixels for the banner height. At density 3 this gives 150 px.
        float height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50,
                getResources().getDisplayMetrics()
        );

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) height
        );

        adHolder.addView(webView, lp);
        adHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the strip with GONE and then reapplying insets lets wvMainHolder take back the bottom
     * system bar inset.
     */
    public void removeBannerAd() {
        adHolder.removeAllViews();
        adHolder.setVisibility(View.GONE);
        wvMainHolder.requestApplyInsets();
    }

    /*
     *   IN APP PURCHASE FLOW
     */

    public void purchaseAppSKU(String sku, boolean consume) {
        Log.d("APE COIN FLOW", "Purchase SKU: " + sku);
        MainActivity.InAppPurchaseHolder newPurchase = new MainActivity.InAppPurchaseHolder(sku, 0, consume);
        purchaseReference.put(sku, newPurchase);
        if(getString(R.string.platform_code).contentEquals("2")) {
            purchaseSKUGplay(sku);
        }
        if(getString(R.string.platform_code).contentEquals("3")) {
            PurchasingService.purchase(sku);
        }
    }

    /**
     * Returns without a message if there is no billing client. It looks up one INAPP product and
     * starts the billing flow for the product whose id matches. An OK response with no matching
     * product shows the ex04 toast, and a non-OK response does nothing.
     */
    private void purchaseSKUGplay(String targetSKU) {
        if(billingClient == null) {
            return;
        }

        Log.d("APE COIN FLOW", "Begin gPlay Purchase SKU: " + targetSKU);

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(targetSKU)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d("APE COIN FLOW", "ok Start Flow SKU: " + targetSKU);
                        boolean didGetProduct = false;
                        for (ProductDetails productDetail: productDetailsResult.getProductDetailsList()) {
                            Log.d("APE COIN FLOW", "gPlay Has SKU: " + productDetail.getProductId());
                            if(productDetail.getProductId().contentEquals(targetSKU)) {
                                didGetProduct = true;

                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetail)
                                                        .build()
                                        );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                            }
                        }

                        if(!didGetProduct) {
                            Log.d("APE COIN FLOW", "gPlay SKU not found, show toast: " + targetSKU);
                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Unable to make purchase ex04", Toast.LENGTH_LONG).show());
                        }
                    }
                }
        );
    }

    /**
     * A single slot shared by the Play and Amazon check paths. A new check overwrites an
     * unanswered one, and the slot is cleared once a status has been reported.
     */
    private String pendingCheckSku = null;

    /**
     * On Amazon the answer arrives later in onPurchaseUpdatesResponse. If billing is not ready
     * yet, the SKU waits in pendingCheckSku until the next purchase update, for example the one
     * onResume asks for.
     */
    public void doCheckSKU(String skuToCheck) {
        //check if SKU was purchased

        if(getString(R.string.platform_code).contentEquals("2")) {
            checkSKUGplay(skuToCheck);
        }

        if(getString(R.string.platform_code).contentEquals("3")) {
            pendingCheckSku = skuToCheck;
            if(amazonBillingReady) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }

    }

    /**
     * Scans the user's owned INAPP purchases and clears pendingCheckSku if the SKU is among them,
     * then reports '1', or reports '0' for a SKU still pending. For example, checking "gold" with
     * "gold" owned gives onSKUStatus('gold','1'). A non-OK response reports nothing and leaves the
     * SKU pending.
     */
    private void checkSKUGplay(String skuToCheck) {
        if(billingClient == null) {
            return;
        }

        pendingCheckSku = skuToCheck;


        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase: purchases) {
                            for(String checkSKU: purchase.getProducts()) {
                                if(pendingCheckSku != null && checkSKU.contentEquals(pendingCheckSku)) {
                                    pendingCheckSku = null;
                                }
                            }
                        }

                        if(pendingCheckSku == null && skuToCheck != null) {
                            //got it!
                            //onSKUStatus(SKUID, '0' || '1')
                            runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUStatus('" + skuToCheck + "','1')"));
                        }
                        else {
                            if(pendingCheckSku != null) {
                                runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUStatus('" + pendingCheckSku + "','0')"));
                                pendingCheckSku = null;
                            }
                        }
                    }
                });
    }

    /**
     * For Play, the listener receives results of billing flows and handles each purchase only when
     * the response is OK and the list is not null. Pending one-time purchases are enabled.
     * startConnection is asynchronous, so calls made before setup finishes go to a client that is
     * not yet connected.
     */
    private void initBillingClients() {
        if(getString(R.string.platform_code).contentEquals("2")) {
            billingClient = BillingClient.newBuilder(MainActivity.this).setListener(
                    (billingResult, purchases) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                handleGplayPurchase(purchase);
                            }
                        }
                    }).enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Log.d("APE COIN FLOW", "gPlay Billing Client Ready");
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }

        // For Amazon, the license check uses a callback that ignores its response. The ready flag
        // is set straight after the listener is registered, without waiting for any response.
        if(getString(R.string.platform_code).contentEquals("3")) {
            //setup amazon stuff
            LicensingService.verifyLicense(getApplicationContext(), new MainActivity.LicensingCallback());
            AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener();
            PurchasingService.registerListener(getApplicationContext(), purchasingListener);
            amazonBillingReady = true;
        }
    }

    /**
     * Receives the Amazon license check result and takes no action on it.
     */
    private static class LicensingCallback implements LicensingListener {
        @Override
        public void onLicenseCommandResponse(LicenseResponse licenseResponse) { }
    }

    /**
     * Completed purchases are finished once for each product they contain. The consume flag comes
     * from purchaseReference, and products this session never started are acknowledged rather than
     * consumed. Any state other than PURCHASED, such as pending, only shows a toast.
     */
    private void handleGplayPurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            for(String skuKey: purchase.getProducts()) {
                if(purchaseReference.containsKey(skuKey)) {
                    acknowledgeGplayPurchaseNew(purchase, purchaseReference.get(skuKey));
                }
                else {
                    acknowledgeGplayPurchaseNew(purchase, new MainActivity.InAppPurchaseHolder(skuKey, 0, false));
                }
            }
        }
        else {
            runOnUiThread(() -> Toast.makeText(this, "Your purchase is pending...", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Purchases that are already acknowledged are skipped entirely, with no page callback.
     * Consumable SKUs are consumed so they can be bought again, and others are acknowledged. The
     * page hears about the purchase straight away, without waiting for the consume or acknowledge
     * result.
     */
    private void acknowledgeGplayPurchaseNew(Purchase purchase, MainActivity.InAppPurchaseHolder skuHolder) {
        if (purchase != null && !purchase.isAcknowledged()) {
            if(skuHolder != null) {
                //process it
                if(skuHolder.getConsume()) {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                        Log.d("ApeAppsCore", "gPlay Purchase was consumed: " + skuHolder.getSKU());
                    });
                }
                else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        Log.d("ApeAppsCore", "gPlay Purchase was Acknowledged");
                    });
                }
                //onSKUPurchased(SKUID,Order#)
                runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUPurchased('" + skuHolder.getSKU() + "','" + purchase.getOrderId() + "')"));
            }
            else {
                // With no holder, the last product id in the purchase is used, and the purchase is
                // acknowledged rather than consumed.
                String sku = null;
                for(String s: purchase.getProducts()) {
                    sku = s;
                }

                if(sku != null) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        Log.d("ApeAppsCore", "gPlay Purchase was Acknowledged");
                    });
                    String finalSku = sku;
                    //onSKUPurchased(SKUID,Order#)
                    runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUPurchased('" + finalSku + "','" + purchase.getOrderId() + "')"));
                }
            }
        }
    }

    /**
     * An inner class, so it can reach wvMain, pendingCheckSku and the activity for toasts. It is
     * registered once in initBillingClients.
     */
    public class AmazonPurchasingListener implements PurchasingListener {
        boolean reset = false;

        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            response.getRequestStatus();
        }

        /**
         * Purchase responses without a receipt are ignored. SUCCESSFUL and ALREADY_PURCHASED both
         * mark the receipt fulfilled and send the receipt id to the page as the order number. Any
         * other status shows the ex03 toast. purchaseReference's consume flag plays no part on
         * this path.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Receipt nReceipt = response.getReceipt();
            if(nReceipt == null) {
                return;
            }

            String sku = nReceipt.getSku();

            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    PurchasingService.notifyFulfillment(nReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    //onSKUPurchased(SKUID,Order#)
                    runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUPurchased('" + sku + "','" + nReceipt.getReceiptId() + "')"));
                    break;

                case ALREADY_PURCHASED:
                    PurchasingService.notifyFulfillment(nReceipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    //onSKUPurchased(SKUID,Order#)
                    runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUPurchased('" + sku + "','" + nReceipt.getReceiptId() + "')"));
                    break;

                default:
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Unable to make purchase ex03", Toast.LENGTH_LONG).show());
            }
        }

        /**
         * Reads the receipts one page at a time. A matching SKU is reported as '1' as soon as it
         * is seen. '0' is sent only after the last page, and only if the SKU is still pending.
         * FAILED and NOT_SUPPORTED leave the pending SKU unchanged.
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse  response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    for (final Receipt receiptToCheck : response.getReceipts()) {
                        String sku = receiptToCheck.getSku();
                        if(pendingCheckSku != null && sku.contentEquals(pendingCheckSku)) {
                            pendingCheckSku = null;
                            runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUStatus('" + sku + "','1')"));
                        }
                    }
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(reset);
                    } else {
                        if(pendingCheckSku != null) {
                            runOnUiThread(() -> wvMain.loadUrl("javascript:onSKUStatus('" + pendingCheckSku + "','0')"));
                            pendingCheckSku = null;
                        }
                    }
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    break;
            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
        }

    }

    public boolean isTvDevice() {
        return appOnTV;
    }

    /*
     *   Play Store Related Stuff
     */

    public void presentGplayRateWindow() {
        if (reviewManager == null) {
            reviewManager = ReviewManagerFactory.create(this);
        }

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);

                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }

    /*
     *   ADVERTISING FOR INTERSTITIALS
     */

    public void showInterstitial(boolean useCallback) {
        if(!didAskConsent) {
            initConsent("interstitial", useCallback);
            return;
        }

        interstitialNeedsCallback = useCallback;
        if(admobInterstitial != null) {
            admobInterstitial.show(MainActivity.this);
        }
        else if(facebookInterstitial != null) {
            if(facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.show();
            }
        }
    }

    /**
     * A non-null AdMob interstitial means one has loaded, because the field is set only in
     * onAdLoaded and is cleared on failure, dismissal and show failure.
     */
    public boolean isInterstitialAvailable() {
        if(admobInterstitial != null) {
            return true;
        }
        else if(facebookInterstitial != null) {
            return facebookInterstitial.isAdLoaded();
        }

        return false;
    }

    /**
     * Clears the field first, so no interstitial is reported as available while loading. After a
     * dismissal or a failed show, the next ad is loaded before the page is notified. A failed load
     * is not retried here.
     */
    private void preloadAdmobInterstitial() {
        admobInterstitial = null;

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,
                getString(R.string.admob_interstitial),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        admobInterstitial = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        admobInterstitial = interstitialAd;

                        admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Code to be executed when the ad is dismissed.
                                super.onAdDismissedFullScreenContent();
                                admobInterstitial = null;
                                preloadAdmobInterstitial();
                                if(interstitialNeedsCallback) {
                                    runOnUiThread(() -> wvMain.loadUrl("javascript:onAndroidInterstitialDone();"));
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                // Code to be executed when the ad fails to show.
                                super.onAdFailedToShowFullScreenContent(adError);
                                admobInterstitial = null;
                                preloadAdmobInterstitial();

                                if(interstitialNeedsCallback) {
                                    runOnUiThread(() -> wvMain.loadUrl("javascript:onAndroidInterstitialDone();"));
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The field is set before loading finishes, which is why availability depends on isAdLoaded.
     * On error the field is cleared and no retry follows. On dismissal a new ad is loaded and the
     * page is notified if a callback was requested.
     */
    private void preloadFacebookInterstitial() {
        facebookInterstitial = new com.facebook.ads.InterstitialAd(this, getString(R.string.facebook_interstitial));

        // Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                facebookInterstitial = null;
                preloadFacebookInterstitial();
                // Interstitial dismissed callback
                if(interstitialNeedsCallback) {
                    runOnUiThread(() -> wvMain.loadUrl("javascript:onAndroidInterstitialDone();"));
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                facebookInterstitial = null;
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        facebookInterstitial.loadAd(
                facebookInterstitial.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    /*
     *   ADVERTISING FOR REWARDED VIDEOS
     */

    public boolean isRewardedReady() {
        return rewardReady;
    }

    /**
     * Resets all reward flags before loading. rewardReady becomes true only when a loaded ad
     * arrives, and the full-screen callbacks are attached to it at that point.
     */
    private void preloadAdmobRewarded() {
        rewardWatched = false;
        rewardReady = false;
        showRewardCalled = false;

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(this, getString(R.string.admob_rewarded),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        admobRewarded = null;
                        rewardReady = false;
                        showRewardCalled = false;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        admobRewarded = ad;
                        rewardReady = true;
                        setAdmobRewardedCallback();
                    }
                });
    }

    /**
     * Each rewarded ad can be shown only once, so the reference is cleared as soon as it shows. A
     * failed show falls back to the page's native reward only if showRewardedVideo asked for it.
     * Dismissal reports the result to the page and loads the next ad.
     */
    private void setAdmobRewardedCallback() {
        if(admobRewarded == null) {
            return;
        }

        admobRewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                admobRewarded = null;
                rewardReady = false;
                showRewardCalled = false;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                admobRewarded = null;
                rewardReady = false;

                if(showRewardCalled) {
                    if(nativeRewardsHandledByApp) {
                        runOnUiThread(() -> wvMain.loadUrl("javascript:awaShowNativeReward()"));
                    }
                }

                showRewardCalled = false;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                admobRewarded = null;
                rewardReady = false;
                showRewardCalled = false;
                sendAdmobRewardDone();
            }
        });
    }

    /**
     * Tells the page whether the reward was earned, resets the flags, and starts loading the next
     * rewarded ad, all on the UI thread.
     */
    private void sendAdmobRewardDone() {
        runOnUiThread(() -> {
            if (rewardWatched) {
                wvMain.loadUrl("javascript:wacRewardDone(true);");
            } else {
                wvMain.loadUrl("javascript:wacRewardDone(false);");
            }

            rewardWatched = false;
            rewardReady = false;
            showRewardCalled = false;

            preloadAdmobRewarded();
        });
    }

    /**
     * The ad is checked once here and again on the UI thread, because the callbacks can clear it
     * in between. Without an ad, the page's native reward is used or a toast is shown, and no
     * wacRewardDone is sent. The earned-reward callback marks the reward as watched for
     * sendAdmobRewardDone.
     */
    public void showRewardedVideo() {
        rewardWatched = false;

        showRewardCalled = true;

        if(admobRewarded == null) {
            if(nativeRewardsHandledByApp) {
                runOnUiThread(() -> wvMain.loadUrl("javascript:awaShowNativeReward()"));
            }
            else {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "No video available!", Toast.LENGTH_LONG).show());
            }

            return;
        }

        runOnUiThread(() -> {
            if(admobRewarded == null) {
                if(nativeRewardsHandledByApp) {
                    runOnUiThread(() -> wvMain.loadUrl("javascript:awaShowNativeReward()"));
                }
                else {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "No video available.", Toast.LENGTH_LONG).show());
                }
                return;
            }

            admobRewarded.show(this, rewardItem -> {
                rewardItem.getAmount();
                rewardItem.getType();
                rewardWatched = true;
                rewardReady = false;
                showRewardCalled = false;
            });
        });
    }

    /*
     *   LAUNCH FILE FLOW
     */

    private void checkForLaunchFile() {
        Intent sourceIntent = getIntent();
        if(sourceIntent == null) {
            return;
        }

        if(sourceIntent.hasExtra("launch_path")){
            launchParm = "launch_path=" + Objects.requireNonNull(sourceIntent.getExtras()).getString("launch_path");
        }

        //if launched via Shortcut
        if(sourceIntent.hasExtra("wac_shortcut_intent")) {
            launchParm = Objects.requireNonNull(sourceIntent.getExtras()).getString("wac_shortcut_intent");
        }

        Uri source = sourceIntent.getData();
        if(source == null) {
            return;
        }

        //if launched via file
        String targetUriScheme = sourceIntent.getScheme();
        if(targetUriScheme == null) {
            return;
        }
        if(targetUriScheme.contentEquals("content")) {
            // copy the shared content into the cache dir
            String targetName = getContentName(getContentResolver(), sourceIntent.getData());
            File targetFile = new File(getCacheDir().getPath() + "/" + targetName);
            try {
                String cachePath = getCacheDir().getCanonicalPath();
                // Rejects names whose real path would fall outside the cache directory, such as
                // "../x", before anything is written.
                if(!targetFile.getCanonicalPath().startsWith(cachePath + File.separator)) {
                    Log.d("CORE", "ERROR: invalid content name " + targetName);
                    return;
                }

                InputStream input = getContentResolver().openInputStream(sourceIntent.getData());
                if(input == null) {
                    return;
                }

                // Both streams are closed when the block exits. The copy uses a 1 KB buffer until
                // read returns no more bytes. Any failure leaves launchFile null.
                try (input; OutputStream output = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) > 0) {
                        output.write(buffer, 0, bytesRead);
                    }
                }
            }
            catch (Exception e) {
                Log.d("CORE", "ERROR: " + e.getMessage());
                return;
            }

            launchFile = targetFile;
            return;
        }

        if(targetUriScheme.contentEquals("file") && sourceIntent.getData().getPath() != null) {
            launchFile = new File(sourceIntent.getData().getPath());
            return;
        }

        try {
            String schemeChunk = targetUriScheme+ "://";
            String fullPath = sourceIntent.getData().toString();
            fullPath = fullPath.replace(schemeChunk, "");
            launchFile = new File(fullPath);
        }
        catch (Exception e) {
            Log.d("CORE", "ERROR: " + e.getMessage());
        }
    }

    /**
     * Queries only the display name column, so the first column's index is 0. A failed query
     * returns null. On an empty cursor, getString throws; the error is logged and null is
     * returned.
     */
    public static String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        }
        catch (Exception e) {
            Log.d("CORE", "getContentName ERROR: " + e.getMessage());
        }

        if (cursor == null) {
            return null;
        }

        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(cursor.getColumnNames()[0]);

        String result = null;
        if(nameIndex >= 0){
            try {
                result = cursor.getString(nameIndex);
            }
            catch (Exception e) {
                Log.d("CORE", "getContentName ERROR: " + e.getMessage());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * launchFile is set only by checkForLaunchFile during onCreate, so this answers for the intent
     * that started the activity.
     */
    public boolean doesLaunchFileExist() {
        return launchFile != null;
    }

    public File getLaunchFile() {
        return launchFile;
    }

    /*
     *   CACHE AND FILESYSTEM ACCESS
     */

    private void handleFilesystemPermissions() {
        if(!getString(R.string.raw_filesystem_access).contentEquals("0")) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(!checkPermission()) {
                    requestFilesystemPermission();
                }
            }
        }
    }

    private void requestFilesystemPermission() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivityForResult(intent, 2296);
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            startActivityForResult(intent, 2296);
        }
    }

    /**
     * On Android 11 and later this means all-files access. On older versions, both the read and
     * the write storage permissions must be granted.
     */
    private boolean checkPermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int readCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return readCheck == PackageManager.PERMISSION_GRANTED && writeCheck == PackageManager.PERMISSION_GRANTED;
        }
    }

    /*
     *   MISC
     */

    public void setOnBackHandler(String functionName) {
        // Passing null disables the callback, which gives back the default back-press behavior.
        backCallbackFunction = functionName;
        backCallback.setEnabled(backCallbackFunction != null);
    }

    /**
     * Stores the request before anything else so the permission result can repeat it. shortcutParm
     * is both the shortcut id and the "wac_shortcut_intent" extra, which checkForLaunchFile turns
     * into launchParm when the shortcut opens the app. Pinning again with the same parm uses the
     * same id.
     */
    public void createShortcut(String shortcutName, String shortcutParm, String iconURL) {
        pendingShortcutTitle = shortcutName;
        pendingShortcutParm = shortcutParm;
        pendingShortcutIcon = iconURL;

        ShortcutManager sm = getSystemService(ShortcutManager.class);

        Bitmap shortcutBitmap = coreManager.urlToBitmap(iconURL);

        Icon icon = Icon.createWithBitmap(shortcutBitmap);

        Intent activityIntent = new Intent(MainActivity.this, MainActivity.class);
        activityIntent.putExtra("wac_shortcut_intent", shortcutParm);
        activityIntent.setAction(Intent.ACTION_MAIN);

        sm.requestPinShortcut(new ShortcutInfo.Builder(this, shortcutParm)
                .setIntent(activityIntent)
                .setShortLabel(shortcutName)
                .setIcon(icon)
                .build(), null);
    }

    public String getLaunchParm() {
        return launchParm;
    }

    public String getPlayGamesPlayerId() {
        return playGamesPlayerId;
    }

    /**
     * With isIncrement set, theAmount is added to an incremental achievement. Otherwise the
     * achievement is unlocked outright and theAmount is ignored.
     */
    public void unlockAchievement(String achievementId, int theAmount, boolean isIncrement) {
        if(isIncrement) {
            PlayGames.getAchievementsClient(this)
                    .increment(achievementId, theAmount);
        }
        else {
            PlayGames.getAchievementsClient(this)
                    .unlock(achievementId);
        }
    }

    /**
     * Opens the system achievements screen only once its intent has been fetched successfully.
     * Failures are dropped.
     */
    public void showAchievements() {
        PlayGames.getAchievementsClient(this)
                .getAchievementsIntent()
                .addOnSuccessListener(intent -> startActivityForResult(intent, RC_ACHIEVEMENT_UI));
    }

    /**
     * Sends the score without waiting for or checking the result.
     */
    public void submitHighScore(String leaderBoardId, int highScore) {
        PlayGames.getLeaderboardsClient(this)
                .submitScore(leaderBoardId, highScore);
    }

    /**
     * Opens one leaderboard's screen when its intent is fetched successfully.
     */
    public void showLeaderboard(String leaderboardId) {
        PlayGames.getLeaderboardsClient(this)
                .getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(intent -> startActivityForResult(intent, RC_LEADERBOARD_UI));
    }

    //set dark/light status bar icons to suit the given color
    public void setStatusBar(String barColor) {

        // The controller is fetched on the calling thread, and the appearance is changed on the UI
        // thread.
        Window window = getWindow();

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());

        runOnUiThread(() -> {
            try {
                // A luminance above 0.5 asks for dark status bar icons. For example, "#FFFFFF" has
                // luminance 1.0 and gives dark icons, while "#000000" has 0 and gives light icons.
                // Strings that parseColor rejects are only logged.
                boolean isLightColor = ColorUtils.calculateLuminance(Color.parseColor(barColor)) > 0.5;
                windowInsetsController.setAppearanceLightStatusBars(isLightColor);
            } catch ( IllegalArgumentException e) {

                Log.e("CORE", "Invalid color string passed to setStatusBar: " + barColor, e);
            }

        });

    }

    /**
     * Reads the first six characters as three two-digit hex pairs with no leading '#'. For
     * example, "FF8000" gives [255, 128, 0]. Shorter input throws StringIndexOutOfBoundsException,
     * and non-hex input throws NumberFormatException.
     */
    public static int[] getRGB(String colorString) {
        int[] result = new int[3];
        for (int idx = 0; idx < 3; idx++) {
            String part = colorString.substring(idx * 2, idx * 2 + 2);
            result[idx] = Integer.parseInt(part, 16);
        }
        return result;
    }

    /**
     * Consent can become usable from stored consent at once, after the form, or be treated as done
     * when the update fails. The AtomicBoolean makes sure finalizeConsentFlow runs only once. If
     * the form finishes and ads still cannot be requested, nothing is finalized, and the next ad
     * request starts this flow again.
     */
    private void initConsent(String adType, boolean needsCallback) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // consent may be known at once and again when the update answers: the flow ends only once
        AtomicBoolean consentFlowFinalized = new AtomicBoolean(false);

        consentInformation =
                UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            MainActivity.this,
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.d("CORE", "CONSENT LOAD ERROR: " + loadAndShowError);
                                }

                                // Consent has been gathered.
                                if (consentInformation.canRequestAds() && !consentFlowFinalized.getAndSet(true)) {
                                    finalizeConsentFlow(adType, needsCallback);
                                }
                            });
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.d("CORE", "CONSENT ERROR: " + requestConsentError.getMessage());
                    if (!consentFlowFinalized.getAndSet(true)) {
                        finalizeConsentFlow(adType, needsCallback);
                    }
                });

        // Consent obtained in a previous session can be used to request ads
        // right away.
        if (consentInformation.canRequestAds() && !consentFlowFinalized.getAndSet(true)) {
            finalizeConsentFlow(adType, needsCallback);
        }
    }

    /**
     * Sets the flag before calling the show methods so they take their normal path instead of
     * coming back here. A null adType only records that consent was asked.
     */
    private void finalizeConsentFlow(String adType, boolean needsCallback) {
        didAskConsent = true;
        if(adType == null) {
            return;
        }

        if(adType.contentEquals("banner")) {
            showBannerAd();
        }

        if(adType.contentEquals("interstitial")) {
            showInterstitial(needsCallback);
        }
    }

    /**
     * Entering fullscreen saves the current flags, then hides the bars with both the older flags
     * and the insets controller. Leaving restores the saved flags and makes the decor fit the
     * system windows again, unlike onCreate, so content no longer draws behind the bars.
     */
    public void setFullscreen(boolean goFull) {
        Window window = getWindow();
        View decorView = window.getDecorView();

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(window, decorView);

        if(goFull) {
            existingVisibility = decorView.getSystemUiVisibility();
            // Enables sticky immersive mode.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN); // Hide status bar
            WindowCompat.setDecorFitsSystemWindows(window, false);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            return;
        }

        // Restore the stored visibility flags and show the system bars.
        decorView.setSystemUiVisibility(existingVisibility);
        WindowCompat.setDecorFitsSystemWindows(window, true);
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Holds one SKU with its coin value and whether a completed Play purchase of it should be
     * consumed instead of acknowledged.
     */
    private static class InAppPurchaseHolder {
        private String skuName;
        private int coinValue;
        private boolean consumeIt;

        public InAppPurchaseHolder(String skuName, int coinValue, boolean consume) {
            this.skuName = skuName;
            this.coinValue = coinValue;
            this.consumeIt = consume;
        }

        public String getSKU() {
            return skuName;
        }
        public int getCoinValue() {
            return coinValue;
        }

        public boolean getConsume() {
            return consumeIt;
        }
    }
}
