/*
 * Starts MainActivity through AppHarness under Robolectric and checks which page it loads, how its
 * WebViewClient treats links and asset requests, the switches it applies at start and the values
 * its bridge reports. Settings are steered through AppHarness.Settings.overrides, keyed by string
 * resource id, which tests fill before building the harness and which are cleared after every
 * test. The harness shadow records each URL and javascript: call the WebView receives in
 * pageCalls, and awaitCall waits for one beginning with the given text.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The override map outlives a test, so it is emptied to let the next one start with the
     * shipped settings.
     */
    @After
    public void shippedSettings() {
        AppHarness.Settings.overrides.clear();
    }

    @Test
    public void startShowsThePackagedPageWithTheBridge() {
        AppHarness app = new AppHarness();
        // With no overrides the first load is the packaged asset page.
        assertEquals("file:///android_asset/packaged/index.html", app.shadow().pageCalls.get(0));
        assertNotNull(app.bridge);
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        System.out.println("MainActivity loaded " + app.shadow().pageCalls.get(0) + " with the Android bridge " + app.bridge.getClass().getName());

        // Finishing a page makes the app replace window.print with a call to the bridge's
        // printCalled.
        app.shadow().getWebViewClient().onPageFinished(app.webView, "file:///android_asset/packaged/index.html");
        assertEquals("javascript:window.print = function() { Android.printCalled(); };", app.awaitCall("javascript:window.print"));

        // Pause sends a blur event to the page and resume sends a focus event. pageCalls is
        // cleared in between so only a call made by the resume can match.
        app.controller.pause();
        app.awaitCall("javascript:window.dispatchEvent(new Event('blur'));");
        app.shadow().pageCalls.clear();
        app.controller.resume();
        app.awaitCall("javascript:window.dispatchEvent(new Event('focus'));");
    }

    @Test
    public void linksOffTheHostOpenInAnotherApp() {
        AppHarness app = new AppHarness();
        // A link to another host returns true, which keeps it out of the WebView, and is started
        // as ACTION_VIEW. A packaged asset link returns false, so the WebView loads it itself.
        assertTrue(app.shadow().getWebViewClient().shouldOverrideUrlLoading(app.webView, request("https://example.org/page")));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/page", started.getDataString());

        assertFalse(app.shadow().getWebViewClient().shouldOverrideUrlLoading(app.webView, request("file:///android_asset/packaged/b.html")));
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * Only the URL and whether the request is for the main frame vary; the rest is fixed as a GET
     * with a gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void startOnTheRemoteHostOrItsAssetsServedLocally() throws Exception {
        // With a remote host the app loads it, reports itself as not packaged and keeps links on
        // that host in the WebView.
        AppHarness.Settings.overrides.put(R.string.remote_host, "https://app.example/");
        AppHarness remote = new AppHarness();
        assertEquals("https://app.example/", remote.shadow().pageCalls.get(0));
        assertFalse(remote.call("checkIfPackaged"));
        assertFalse(remote.shadow().getWebViewClient().shouldOverrideUrlLoading(remote.webView, request("https://app.example/next")));

        // serve_local is added while remote_host stays set. The page then comes from the packaged
        // assets under the appassets.androidplatform.net domain, and the interception answers it.
        AppHarness.Settings.overrides.put(R.string.serve_local, "1");
        AppHarness local = new AppHarness();
        assertEquals("https://appassets.androidplatform.net/packaged/index.html", local.shadow().pageCalls.get(0));
        WebResourceResponse page = local.shadow().getWebViewClient().shouldInterceptRequest(local.webView,
                request("https://appassets.androidplatform.net/packaged/index.html"));
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("The packaged web app"));

        // the remote host: a part of the page is answered from the packaged assets; the page itself is
        // loaded from there, on the UI thread (the WebView asks on another one)
        WebResourceResponse part = local.shadow().getWebViewClient().shouldInterceptRequest(local.webView,
                request("https://app.example/index.html", false));
        assertTrue(new String(part.getData().readAllBytes(), StandardCharsets.UTF_8).contains("The packaged web app"));
        // The main-frame request is made on a thread other than the UI thread, as the WebView
        // does. join makes sure it returned before the check that nothing was loaded from it, and
        // the packaged page load arrives afterwards from the UI thread.
        local.shadow().pageCalls.clear();
        Thread webViewThread = new Thread(() -> local.shadow().getWebViewClient().shouldInterceptRequest(local.webView,
                request("https://app.example/index.html")));
        webViewThread.start();
        webViewThread.join();
        assertTrue(local.shadow().pageCalls.isEmpty());
        local.awaitCall("https://appassets.androidplatform.net/packaged/index.html");
    }

    @Test
    public void fullscreenLandscapeAndFilesystemSwitchesActAtStart() {
        // MANAGE_EXTERNAL_STORAGE is set to errored, so the app finds no all-files access and
        // opens that settings screen for its own package, for result.
        AppHarness.Settings.overrides.put(R.string.go_fullscreen, "1");
        AppHarness.Settings.overrides.put(R.string.force_landscape, "1");
        AppHarness.Settings.overrides.put(R.string.raw_filesystem_access, "1");
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        Application context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.strOpToOp(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE), Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        AppHarness app = new AppHarness();
        Intent allFiles = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.getAction());
        assertEquals("package:com.bravimex.apps.apeappscore", allFiles.getDataString());
        // Force landscape sets the requested orientation, and fullscreen leaves the system bars to
        // show briefly on a swipe.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                WindowCompat.getInsetsController(app.activity.getWindow(), app.activity.getWindow().getDecorView()).getSystemBarsBehavior());
    }

    @Test
    public void appAndDeviceInfo() {
        // Values come from the test build and Robolectric's device: no insets give 0,0,0,0, and no
        // accent colour or launch parameter gives null.
        AppHarness app = new AppHarness();
        assertEquals("1.0", app.call("getVersionString"));
        assertEquals(1, (int) app.call("getReleaseCode"));
        assertEquals("2", app.call("getPlatform"));
        assertFalse(app.call("getIsTv"));
        assertTrue(app.call("checkIfPackaged"));
        assertTrue(app.call("checkForWAC"));
        assertEquals(Build.MODEL, app.call("getDeviceName"));
        assertEquals("com.bravimex.apps.apeappscore", app.call("getPackageName"));
        assertEquals(LANPortScanner.getLocalIpAddress(), app.call("getLANIpAddress"));
        assertEquals("0,0,0,0", app.call("getInsets"));
        assertNull(app.call("getPhoneAccentColor"));
        assertFalse(app.call("hostHandlesGamepad"));
        assertNull(app.call("getLaunchParm"));
    }
}
