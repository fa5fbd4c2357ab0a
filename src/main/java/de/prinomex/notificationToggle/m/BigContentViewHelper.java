package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Notification.bigContentView exists only from Jelly Bean, so callers must check the API level
 * before using this class.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class BigContentViewHelper {
    /**
     * Sets the big content view of a notification
     * @param n the Notification
     * @param rv the RemoteViews to set
     */
    public static void setBigContentView(Notification n, RemoteViews rv) {
        n.bigContentView = rv;
    }
}
