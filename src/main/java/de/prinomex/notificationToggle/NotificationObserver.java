/*
 * Watches notification changes from other apps and refreshes toggle notifications in response.
 * Each such event first asks startUpdateServices to run, then stamps the shared lastEventTime. If
 * an earlier event landed less than 3 seconds ago, the call re-posts itself every 3 seconds until
 * the burst goes quiet. Only then does it start UpdateService for id 0 and/or id -1, depending on
 * the "main_0" and "main_-1" preferences.
 */
package de.prinomex.notificationToggle;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

public class NotificationObserver extends AccessibilityService {

    /**
     * Static, so every instance shares it; the initial 0 means the first event after a quiet
     * period is never deferred.
     */
    private static long lastEventTime = 0;

    private void startUpdateServices() {
        // Example: events at 10000 and 11000 ms; the second sees 1000 < 3000 and retries at 14000,
        // where 3000 is not below 3000, so the services start.
        if (System.currentTimeMillis() - lastEventTime < 3000L) {
            // events are still coming in, try again later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startUpdateServices();
                }
            }, 3000L);
        } else {
            try {
                // MODE_MULTI_PROCESS makes the preferences file be reloaded, picking up values
                // written from another process.
                SharedPreferences prefs = getSharedPreferences("NotificationToggle",
                        Context.MODE_MULTI_PROCESS);
                if (prefs.getBoolean("main_0", false)) {
                    startService(new Intent(this, UpdateService.class).putExtra("id",
                            (byte) 0));
                }
                if (prefs.getBoolean("main_-1", false)) {
                    startService(new Intent(this, UpdateService.class).putExtra("id",
                            (byte) -1));
                }
            } catch (Exception wtf) {
                // ignored
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        // Ignores the app's own package so its own notification updates do not trigger further
        // refreshes.
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED &&
                !getPackageName().equals(event.getPackageName())) {
            // Called before the timestamp is updated, so it compares against the previous event's
            // time.
            startUpdateServices();
            lastEventTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        // Overrides any static configuration: notification state changes only, from all packages
        // (null), with no event throttling.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.packageNames = null;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        info.notificationTimeout = 0;
        info.flags = AccessibilityServiceInfo.DEFAULT;

        setServiceInfo(info);
    }
}
