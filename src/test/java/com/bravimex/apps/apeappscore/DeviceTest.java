/*
 * Tests the bridge's device features, each on a fresh AppHarness. They cover the back key and
 * quitting, printing, sharing and saving pictures, opening files and pages in other apps, and
 * other installed apps with their broadcasts. They also cover usage and memory figures, pinned
 * shortcuts, vibration and the torch, window settings, permission prompts and speech. Other apps
 * are installed through the package manager shadow. Results are read from Robolectric's records of
 * started activities, content inserts, vibrator, camera and speech state, and from the calls the
 * app sends to the page.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import androidx.core.view.WindowCompat;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * RecordingPrintManager replaces PrintManager for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTest.RecordingPrintManager.class)
public class DeviceTest {
    static final String OTHER = "com.example.other";
    /**
     * Data URL used for saving and sharing, and served as the body of the shortcut icon.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    /** The host's print service: keeps the names of the jobs it is given. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so that the test can read the job names after the app's call returns.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No job object is returned, so the app receives null from print.
            return null;
        }
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs another app with a launcher activity. */
    static void install(String pkg, String label) {
        // The package gets a label and a source path, then a .Main activity with the same label,
        // so application and activity label lookups both give label.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        packages().installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages().addActivityIfNotPresent(main).nonLocalizedLabel = label;
        // MAIN with LAUNCHER and DEFAULT lets queries for launcher activities find it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages().addIntentFilterForActivity(main, filter);
    }

    private static Intent chosen(Intent chooser) {
        // Share calls wrap the real intent in a chooser; this checks the wrapper and returns the
        // inner intent from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void backHandlerQuitAndPrint() {
        AppHarness app = new AppHarness();
        app.call("setOnBackHandler", "onBack");
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        // With a handler named, back calls that page function and the activity stays open; once
        // the handler is cleared with null, back finishes the activity.
        app.awaitCall("javascript:onBack()");
        assertFalse(app.activity.isFinishing());
        // (Object) null passes one null argument rather than a null array to call's varargs.
        app.call("setOnBackHandler", (Object) null);
        app.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(app.activity.isFinishing());

        AppHarness quit = new AppHarness();
        quit.call("quitApplication", "all done");
        assertTrue(quit.activity.isFinishing());
        // quitApplication with text finishes with RESULT_OK and puts the text in EXTRA_TEXT.
        assertEquals(Activity.RESULT_OK, shadowOf(quit.activity).getResultCode());
        assertEquals("all done", shadowOf(quit.activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
        AppHarness quitEmpty = new AppHarness();
        // A message that is only a space counts as no message, so the activity finishes with
        // RESULT_CANCELED.
        quitEmpty.call("quitApplication", " ");
        assertTrue(quitEmpty.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(quitEmpty.activity).getResultCode());

        quitEmpty.call("printCalled");
        // The job list holds one entry, so printCalled made exactly one print call, under this
        // name.
        assertEquals(List.of("ApeAppsCore Document"), RecordingPrintManager.jobs);
    }

    @Test
    public void shareTextFilesAndImages() throws Exception {
        AppHarness app = new AppHarness();
        app.call("shareText", "some text");
        Intent text = chosen(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("some text", text.getStringExtra(Intent.EXTRA_TEXT));

        File file = new File(app.activity.getFilesDir(), "share.pdf");
        file.createNewFile();
        app.call("shareFileFromPath", file.getPath());
        Intent send = chosen(shadowOf(app.activity).getNextStartedActivity());
        assertEquals("application/pdf", send.getType());
        // The file is shared through the app's FileProvider. The authority is the package plus
        // .fileprovider, the root for getFilesDir is named files, and the type comes from the .pdf
        // extension.
        assertEquals("content://com.bravimex.apps.apeappscore.fileprovider/files/share.pdf",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The first MediaStore insert gets id 1 from the content resolver shadow, so the stream
        // registered for that URI receives the saved bytes.
        shadowOf(app.activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved);
        app.call("saveScreenFromData", PNG, false);
        assertEquals("Saved to Photos", ShadowToast.getTextOfLatestToast());
        android.content.ContentValues inserted = shadowOf(app.activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", inserted.getAsString(android.provider.MediaStore.Images.Media.MIME_TYPE));
        // The picture is saved as image/png under the Pictures relative path, and success is
        // reported by a toast.
        assertEquals("Pictures", inserted.getAsString(android.provider.MediaStore.Images.Media.RELATIVE_PATH));
        // Writing may finish later, so the test waits for more than the 8-byte PNG signature;
        // bytes 1 to 3 of that signature read PNG.
        AppHarness.await(() -> saved.size() > 8, "the saved picture");
        assertEquals("PNG", new String(saved.toByteArray(), 1, 3, java.nio.charset.StandardCharsets.US_ASCII));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 2x2 JPEG at quality 90 checks that a data URL of another image type is also decoded
        // and written, this time to the second insert's URI.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ByteArrayOutputStream savedJpeg = new ByteArrayOutputStream();
        shadowOf(app.activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/2"), savedJpeg);
        app.call("saveScreenFromData", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), false);
        AppHarness.await(() -> savedJpeg.size() > 8, "the picture saved from a JPEG");
        app.call("shareImageWithText", PNG, "look at this");
        // The image share starts its chooser only later, so the test waits for a started activity
        // before reading it.
        AppHarness.await(() -> shadowOf(app.activity).peekNextStartedActivity() != null, "the image share");
        Intent image = chosen(shadowOf(app.activity).getNextStartedActivity());
        assertEquals("image/png", image.getType());
        assertEquals("look at this", image.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openFilesAndPagesElsewhere() throws Exception {
        AppHarness app = new AppHarness();
        File file = new File(app.activity.getFilesDir(), "notes.txt");
        file.createNewFile();
        app.call("launchFileExternal", file.getPath());
        // A local file opens with ACTION_VIEW, with its type taken from .txt and its data given as
        // a FileProvider URI, as in sharing.
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://com.bravimex.apps.apeappscore.fileprovider/files/notes.txt", view.getDataString());

        install(OTHER, "Other App");
        // Naming a package switches to ACTION_EDIT, aimed at that package's component.
        app.call("launchFileExternal", file.getPath(), OTHER);
        Intent edit = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(OTHER, edit.getComponent().getPackageName());

        // An http URL, here on the Streamer's loopback port, is passed on unchanged as the intent
        // data, with %20 still encoded.
        app.call("launchFileExternal", "http://127.0.0.1:7871/a%20b.mp4");
        assertEquals("http://127.0.0.1:7871/a%20b.mp4", shadowOf(app.activity).getNextStartedActivity().getDataString());
        // A path to a file that does not exist starts nothing.
        app.call("launchFileExternal", file.getPath() + ".missing");
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        app.call("launchCustomTab", "https://example.org/");
        assertEquals("https://example.org/", shadowOf(app.activity).getNextStartedActivity().getDataString());
        app.call("launchWallpaperSettings");
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void otherAppsOnTheDevice() throws Exception {
        install(OTHER, "Zed App");
        install("com.example.first", "Alpha App");
        AppHarness app = new AppHarness();
        // Zed is installed before Alpha, yet the list must have Alpha first, so the app orders by
        // label. The >= 0 check also makes a missing Zed fail, since Alpha's index would then have
        // to be below -1.
        JSONArray apps = new JSONArray((String) app.call("getInstalledApps"));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            labels.add(apps.getJSONObject(i).getString("name"));
        }
        assertTrue(labels.toString(), labels.indexOf("Alpha App") < labels.indexOf("Zed App") && labels.indexOf("Alpha App") >= 0);
        assertTrue(app.call("isPackageInstalled", OTHER));
        assertFalse(app.call("isPackageInstalled", "com.example.none"));
        // getAppIcon answers JSON whose base field is a PNG data URL.
        assertTrue(new JSONObject((String) app.call("getAppIcon", OTHER)).getString("base").startsWith("data:image/png;base64,"));

        app.call("showPackageSystemSettings", OTHER);
        // Settings and uninstall intents name the package as a package: URI; killTask only has to
        // return without an error.
        assertEquals("package:" + OTHER, shadowOf(app.activity).getNextStartedActivity().getDataString());
        app.call("uninstallApplication", OTHER);
        Intent delete = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + OTHER, delete.getDataString());
        app.call("killTask", OTHER);

        // Without a callback id the app starts the package's activity, with the text under
        // wac_shortcut_intent.
        app.call("launchSpecificApp", OTHER, "hello", null);
        Intent launched = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(OTHER, launched.getComponent().getPackageName());
        assertEquals("hello", launched.getStringExtra("wac_shortcut_intent"));

        // With callback id cb1 it starts the app for a result, with the text as EXTRA_TEXT; the
        // returned wac_result_string reaches the page together with that id.
        app.call("launchSpecificApp", OTHER, "again", "cb1");
        android.content.Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals("again", request.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("wac_result_string", "the answer"));
        app.awaitCall("javascript:wacLaunchAppResult('cb1', 'the answer');");
    }

    @Test
    public void appChangesReachThePage() {
        AppHarness app = new AppHarness();
        app.call("registerForAppChanges");
        install(OTHER, "Other App");
        // The broadcast is sent by hand after installing, and the receiver reports the install
        // with the label it finds.
        app.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + OTHER)));
        app.awaitCall("javascript:aacInstallActionHappened('install','Other App','" + OTHER + "');");
        // The package is removed before the removal broadcast, so its label can no longer be read
        // and the page gets unknown.
        packages().removePackage(OTHER);
        app.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + OTHER)));
        app.awaitCall("javascript:aacInstallActionHappened('uninstall','unknown','" + OTHER + "');");
    }

    @Test
    public void usageStatsAndMemory() throws Exception {
        install(OTHER, "Other App");
        AppHarness app = new AppHarness();
        UsageStatsManager usm = (UsageStatsManager) app.activity.getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadowUsm = Shadow.extract(usm);
        // One daily usage record for the installed package, first seen a minute ago and last used
        // a second ago.
        shadowUsm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(OTHER).setFirstTimeStamp(System.currentTimeMillis() - 60000)
                .setLastTimeStamp(System.currentTimeMillis()).setLastTimeUsed(System.currentTimeMillis() - 1000).build());
        // Only one package has a record, so the first JSON entry is that package; its name comes
        // from the installed label.
        JSONObject usage = new JSONArray((String) app.call("getAppUsageStats")).getJSONObject(0);
        assertEquals(OTHER, usage.getString("package"));
        assertEquals("Other App", usage.getString("name"));

        app.call("launchUsagePermissionSettings");
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
        // Memory figures arrive as JSON strings; total must parse as a positive number.
        JSONObject ram = new JSONObject((String) app.call("getRAMStats"));
        assertTrue(Long.parseLong(ram.getString("total")) > 0);
        assertTrue(ram.has("storageFree"));
    }

    @Test
    public void shortcutBringsItsParmBack() throws Exception {
        // A local HTTP server on port 0 takes any free port and serves the PNG bytes as the
        // shortcut's icon; finally stops it even if an assertion fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The base64 part starts after the first comma of the data URL.
        byte[] png = android.util.Base64.decode(PNG.substring(PNG.indexOf(',') + 1), android.util.Base64.DEFAULT);
        server.createContext("/icon.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            AppHarness app = new AppHarness();
            app.call("createShortcut", "My Game", "game=7", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png");
            ShortcutManager sm = app.activity.getSystemService(ShortcutManager.class);
            ShortcutInfo pinned = sm.getPinnedShortcuts().get(0);
            assertEquals("My Game", pinned.getShortLabel());
            // A harness built from the pinned shortcut's own intent starts the app as the shortcut
            // would, and the launch parameter given to createShortcut comes back.
            AppHarness fromShortcut = new AppHarness(pinned.getIntent());
            assertEquals("game=7", fromShortcut.call("getLaunchParm"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void vibrationAndTorch() throws Exception {
        AppHarness app = new AppHarness();
        Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // 200 ms gives a one-shot vibration of that length; for a duration of 0 the test checks
        // the repeat index, which must be 0.
        app.call("vibratePhone", 200);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        app.call("vibratePhone", 0);
        assertEquals(0, shadowOf(vibrator).getRepeat());
        app.call("stopVibration");
        assertTrue(shadowOf(vibrator).isCancelled());

        // Without the flash feature the torch is reported unsupported, and setFlash leaves it off.
        assertFalse(app.call("isFlashSupported"));
        app.call("setFlash", true);
        assertFalse(app.call("isFlashOn"));

        // The feature is set before the second harness is built and camera 0 is added after it;
        // the shadow's torch mode for camera 0 then follows setFlash and toggleFlash.
        packages().setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        AppHarness torch = new AppHarness();
        CameraManager cameras = (CameraManager) torch.activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        assertTrue(torch.call("isFlashSupported"));
        torch.call("setFlash", true);
        assertTrue(torch.call("isFlashOn"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        torch.call("toggleFlash");
        assertFalse(torch.call("isFlashOn"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void windowControls() {
        AppHarness app = new AppHarness();
        app.call("lockOrientation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, app.activity.getRequestedOrientation());
        app.call("unlockOrientation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());

        View decor = app.activity.getWindow().getDecorView();
        app.call("setStatusBar", "#ffffff");
        // A white status bar asks for dark icons, which is reported as a light status bar
        // appearance; black clears it.
        assertTrue(WindowCompat.getInsetsController(app.activity.getWindow(), decor).isAppearanceLightStatusBars());
        app.call("setStatusBar", "#000000");
        assertFalse(WindowCompat.getInsetsController(app.activity.getWindow(), decor).isAppearanceLightStatusBars());
        app.call("setStatusBar", "not a colour");
        // An unparseable colour is logged under CORE with the given text, and the call does not
        // fail.
        assertTrue(ShadowLog.getLogsForTag("CORE").stream().anyMatch(l -> l.msg.contains("not a colour")));

        // Only has to return without an error.
        app.call("forceOpenKeyboard");

        int before = decor.getSystemUiVisibility();
        app.call("setFullscreen", true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        app.call("setFullscreen", false);
        // Leaving fullscreen restores exactly the flags that were set before entering it.
        assertEquals(before, decor.getSystemUiVisibility());
    }

    @Test
    public void permissionsForNotificationsAndThePage() {
        AppHarness app = new AppHarness();
        // POST_NOTIFICATIONS starts ungranted; the request goes through the activity, and granting
        // it through the shadow changes the answer.
        assertFalse(app.call("hasNotifyPermission"));
        app.call("requestNotifyPermission");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(app.call("hasNotifyPermission"));

        List<String> granted = new ArrayList<>();
        PermissionRequest camera = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("file:///"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(List.of(resources)); }
            public void deny() { }
        };
        // A web camera request first asks for CAMERA and grants the page nothing; only a granted
        // result with PERM_REQ_CAMERA grants RESOURCE_VIDEO_CAPTURE.
        app.shadow().getWebChromeClient().onPermissionRequest(camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(granted.isEmpty());
        shadowOf(app.activity).grantPermissions(Manifest.permission.CAMERA);
        app.activity.onRequestPermissionsResult(MainActivity.PERM_REQ_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);

        boolean[] allowed = new boolean[1];
        GeolocationPermissions.Callback geo = (origin, allow, retain) -> allowed[0] = allow;
        // A location prompt requests ACCESS_FINE_LOCATION and answers the page's callback with
        // allow set to true.
        app.shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", geo);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(allowed[0]);
    }

    @Test
    public void speech() throws Exception {
        AppHarness app = new AppHarness();
        // The voice is added to the shadow, and getTTSVoices lists it with Locale.US written as
        // en_US.
        ShadowTextToSpeech.addVoice(new android.speech.tts.Voice("en-x-test", java.util.Locale.US, 400, 200, false, null));
        JSONObject voice = new JSONArray((String) app.call("getTTSVoices")).getJSONObject(0);
        assertEquals("en-x-test", voice.getString("name"));
        assertEquals("en_US", voice.getString("locale"));
        app.call("doTTS", "hello");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test reports SUCCESS to the engine's init listener before checking the spoken text.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", tts.getLastSpokenText());
        // The same engine instance speaks again and is switched to the named voice.
        app.call("doTTSWithVoice", "again", "en-x-test");
        assertEquals("again", tts.getLastSpokenText());
        assertEquals("en-x-test", tts.getCurrentVoice().getName());
        app.call("stopTTS");
        assertTrue(tts.isStopped());
        // When utterance again finishes, the app calls onAndroidTTSDone with that id.
        tts.getUtteranceProgressListener().onDone("again");
        app.awaitCall("javascript:onAndroidTTSDone(\"again\");");
    }
}
