/*
 * Builds MainActivity through Robolectric as a launcher would, then finds the page's WebView and
 * the object registered on it as "Android", so that tests can make the page's bridge calls by
 * reflection. Two shadows work beside it: Settings answers string lookups from a per-test map, and
 * RecordingWebView keeps every URL and script sent to the page. awaitCall, wasCalled and await
 * drive the main looper until those records, or other conditions, show that the app has acted.
 */
package com.bravimex.apps.apeappscore;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and makes the page's calls on its "Android" bridge. */
class AppHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final Object bridge;

    AppHarness() {
        this(null);
    }

    AppHarness(Intent intent) {
        // Cleared before the activity is built, so any lookup made during startup already sees
        // this test's folders.
        forgetFileProviderRoots();
        // A null intent gives Robolectric's default launch intent; setup() runs the activity
        // through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView must be the first child of wvMainHolder; any other view there fails the
        // cast.
        webView = (WebView) ((FrameLayout) activity.findViewById(R.id.wvMainHolder)).getChildAt(0);
        bridge = shadow().getJavascriptInterface("Android");
    }

    /** FileProvider keeps the roots it found in a static cache; each test has new app folders. */
    private static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once.
            throw new AssertionError(e);
        }
    }

    RecordingWebView shadow() {
        return Shadow.extract(webView);
    }

    /** The app's string settings as a build of the app would set them: overrides for one test (set in robolectric.properties). */
    @Implements(Resources.class)
    public static class Settings extends ShadowResources {
        /**
         * Static so that a test can fill it before any Resources object exists; AdsTest clears it
         * after each test.
         */
        static final Map<Integer, String> overrides = new java.util.HashMap<>();
        @RealObject
        Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            String value = overrides.get(id);
            // The @Direct reflector calls the real Resources.getText and skips this shadow, so an
            // id without an override reads the app's own value without recursing.
            return value != null ? value : reflector(ResourcesReflector.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            CharSequence getText(int id);
        }
    }

    /** Keeps every URL and script that the app sends to a WebView (set in robolectric.properties). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Copy-on-write lets awaitCall remove an entry while iterating, and lets calls added from
         * other threads be read without a lock.
         */
        final List<String> pageCalls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            pageCalls.add(url);
            // super keeps ShadowWebView's own record, which getLastLoadedUrl reads.
            super.loadUrl(url, headers);
        }

        @Implementation
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            pageCalls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A call from the page: Android.name(args...). */
    @SuppressWarnings("unchecked")
    <T> T call(String name, Object... args) {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // A method is matched by name and argument count only, and the first declared match
            // wins. invoke unboxes, so call("vibratePhone", 200) reaches an int parameter. A
            // single null argument must be passed as (Object) null, or args itself is null. An
            // exception from the method is rethrown as an AssertionError carrying its cause, and a
            // void method returns null.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return (T) m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no bridge method " + name + "/" + args.length);
    }

    /** The user picks uri in the picker (or other activity) that the app started last for a result. */
    Intent answerPicker(Uri uri) {
        // Takes the next recorded start-for-result and delivers RESULT_OK to it, with uri as the
        // data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return request.intent;
    }

    /** Runs the main looper until the page has been sent a URL or script starting with prefix; takes it out. */
    String awaitCall(String prefix) {
        // A one-element array, because the lambda may only capture effectively final locals.
        String[] found = new String[1];
        await(() -> {
            for (String call : shadow().pageCalls) {
                if (call.startsWith(prefix)) {
                    // The matched call is removed, so awaiting the same prefix again waits for a
                    // new call.
                    shadow().pageCalls.remove(call);
                    found[0] = call;
                    return true;
                }
            }
            return false;
        }, "page call " + prefix);
        return found[0];
    }

    boolean wasCalled(String prefix) {
        // Idles first so that posted work has sent its calls; unlike awaitCall, it removes
        // nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadow().pageCalls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    static void await(BooleanSupplier condition, String what) {
        // Waits up to 20 seconds; each round idles the main looper, checks the condition, then
        // sleeps 20 ms so that background threads can post more work.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
