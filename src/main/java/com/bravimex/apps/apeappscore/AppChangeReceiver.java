/*
 * Turns package install and removal broadcasts into a call to the page's JavaScript function
 * aacInstallActionHappened in the given WebView. onReceive sorts the action into install or
 * uninstall, reads the package name from the intent data and looks up its label through the
 * activity's PackageManager. It then posts a javascript: URL to the UI thread with the three
 * values as quoted strings.
 */
package com.bravimex.apps.apeappscore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.WebView;

import java.util.Objects;

public class AppChangeReceiver extends BroadcastReceiver
{
    private MainActivity activity;
    private WebView webView;

    public AppChangeReceiver(MainActivity activity, WebView webView)
    {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String type_of_event = "unknown";
        String appName = "unknown";
        String dataString = "unknown";
        String packageName = "unknown";

        // requireNonNull throws if the broadcast has no action; an action matching none of the
        // four checks leaves the event type "unknown".
        if (Objects.requireNonNull(intent.getAction()).contentEquals(Intent.ACTION_PACKAGE_ADDED))
        {
            type_of_event = "install";
        }
        if (intent.getAction().contentEquals(Intent.ACTION_INSTALL_PACKAGE))
        {
            type_of_event = "install";
        }

        if (intent.getAction().contentEquals(Intent.ACTION_UNINSTALL_PACKAGE))
        {
            type_of_event = "uninstall";
        }
        if (intent.getAction().contentEquals(Intent.ACTION_PACKAGE_REMOVED))
        {
            type_of_event = "uninstall";
        }
        try
        {
            // Package broadcasts carry a package: URI, so the scheme-specific part is the bare
            // name, e.g. package:com.example.app gives com.example.app; with no data the exception
            // is caught and "unknown" stays.
            dataString = intent.getData().getEncodedSchemeSpecificPart();
        }catch (Exception e) {e.printStackTrace();}
        Log.d("AppChangeReceiver", "GOT A CHANGE EVENT: " + dataString);
        Log.d("AppChangeReceiver", "GOT A CHANGE EVENT: " + type_of_event);
        try
        {
            // packageName is set before the lookup so it survives when getApplicationInfo throws,
            // as it does for a package already removed; then only appName stays "unknown".
            packageName = dataString;
            PackageManager packageManager = this.activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(dataString, 0);
            appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "unknown");
        }catch (Exception e) {e.printStackTrace();}


        // Effectively final copies for the lambda.
        String type_of_event_saved = type_of_event;
        String appNameSaved = appName;
        String packageNameSaved = packageName;

        // WebView calls must be made on the UI thread, so the script load is posted there.
        this.activity.runOnUiThread(()-> webView.loadUrl("javascript:aacInstallActionHappened('" + type_of_event_saved + "','" + appNameSaved + "','" + packageNameSaved + "');"));
    }
}
