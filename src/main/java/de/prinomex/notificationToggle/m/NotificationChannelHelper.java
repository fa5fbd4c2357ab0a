/*
 * Creates the two notification channels, toggles and wakelock, and starts foreground services,
 * both through APIs from the level the annotation targets. The toggles channel takes its
 * importance from NotificationManager.getImportance, while the wakelock channel is always LOW.
 */
package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.O)
public abstract class NotificationChannelHelper {

    public static void createNotificationChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);

        // getImportance gives the importance the user set for this app; when that is UNSPECIFIED
        // the channel falls back to LOW. Re-creating an existing channel keeps its current
        // importance.
        int importance = nm.getImportance();
        if (importance == NotificationManager.IMPORTANCE_UNSPECIFIED) {
            importance = NotificationManager.IMPORTANCE_LOW;
        }

        NotificationChannel channel = new NotificationChannel("toggles", "Toggles", importance);
        channel.setDescription("The actually toggles are placed in these notifications");
        nm.createNotificationChannel(channel);

        channel = new NotificationChannel("wakelock", "WakeLock", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shown when the 'keep device awake' toggle is active");
        nm.createNotificationChannel(channel);
    }

    public static void startForegroundServiceCompat(Intent i, Context context) {
        context.startForegroundService(i);
    }
}
