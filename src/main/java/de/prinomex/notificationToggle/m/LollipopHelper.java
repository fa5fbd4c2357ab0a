package de.prinomex.notificationToggle.m;

import android.support.v4.app.NotificationCompat;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class LollipopHelper {
    /**
     * getNextAlarmClock returns null when no alarm clock is set, and the resulting
     * NullPointerException becomes -1.
     */
    public static long getNextAlarmTime(AlarmManager am) {
        try {
            return am.getNextAlarmClock().getTriggerTime();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Sum of two secure settings: show 1 and allow 1 gives 2, and show 1 and allow 0 gives 1.
     * Returns -1 if either setting is missing.
     */
    public static int getLockScreenNotificationMode(Context c) {
        int show;
        int allow;
        try {
            allow = Settings.Secure.getInt(c.getContentResolver(),
                    "lock_screen_allow_private_notifications");
            show = Settings.Secure.getInt(c.getContentResolver(),
                    "lock_screen_show_notifications");
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }

        return allow + show;
    }

    /**
     * Calls setVisibility on the given {@link NotificationCompat.Builder} with VISIBILITY_PUBLIC if
     * the flag is set, VISIBILITY_SECRET otherwise
     *
     * @param showOnLockScreen the flag state
     * @param builder the {@link NotificationCompat.Builder} to set
     */
    public static void setLockScreenVisibility(boolean showOnLockScreen, NotificationCompat.Builder builder) {
        builder.setVisibility(showOnLockScreen ? NotificationCompat.VISIBILITY_PUBLIC
                : NotificationCompat.VISIBILITY_SECRET);
    }

    /**
     * Checks the zen mode setting
     * @return true if Zen Mode is enabled, false otherwise
     */
    public static boolean isZenModeOn(final Context c) {
        try {
            // Any zen_mode above 0 counts as on.
            return Settings.Global.getInt(c.getContentResolver(), "zen_mode") > 0;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }
}
