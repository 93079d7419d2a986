/*
 * Creates one low-importance notification channel when the helper is built, on API 26 and later,
 * and builds every notification on that channel. postOrUpdateNotification either posts a
 * notification under its id, replacing any earlier one with that id, or only returns it when a
 * foreground service will post it. The static methods check and request POST_NOTIFICATIONS from an
 * activity.
 */
package com.bravimex.apps.apeappscore;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Posts the transfer and streaming notifications on one channel. A notification for a foreground
 * service is only built and returned, since startForeground posts it.
 */
public class NotificationHelper {

    /**
     * Request code passed to requestPermissions, so the activity's onRequestPermissionsResult can
     * tell this answer apart from others.
     */
    public static final int PERM_REQ_NOTIFICATIONS = 244;

    private final Context context;
    private final String channelId;

    public NotificationHelper(Context context, String channelId, String channelName, String channelDescription) {
        this.context = context;
        this.channelId = channelId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound; below API 26 no channel is
            // made.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channelDescription);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public Notification postOrUpdateNotification(int notificationId, String title, String text, int progressMax, int progress,
                                                 boolean inProgress, int smallIcon, String color, PendingIntent contentIntent,
                                                 boolean forForegroundService) {
        // A running transfer or a foreground notification cannot be swiped away, and a finished
        // one is dismissed when tapped. setOnlyAlertOnce keeps repeated progress updates under one
        // id from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(inProgress || forForegroundService)
                .setAutoCancel(!inProgress && !forForegroundService)
                .setOnlyAlertOnce(true);

        if (inProgress) {
            // progressMax 0 gives an indeterminate bar: max 0 with progress 0 shows a moving bar,
            // while max 200 with progress 50 shows a quarter-filled one. Without inProgress no bar
            // is set.
            builder.setProgress(progressMax, progress, progressMax == 0);
        }
        if (color != null) {
            // Color.parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException
            // on text it cannot parse.
            builder.setColor(Color.parseColor(color));
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        Notification notification = builder.build();

        if (!forForegroundService) {
            NotificationManagerCompat.from(context).notify(notificationId, notification);
        }
        return notification;
    }

    public static boolean hasNotifyPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestNotificationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_REQ_NOTIFICATIONS);
    }
}
