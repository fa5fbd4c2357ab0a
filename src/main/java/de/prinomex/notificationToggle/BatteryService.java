/*
 * Keeps a single BatteryReceiver registered for as long as this service lives and asks the system
 * to bring the service back when it is killed or its task is removed. shouldShowIcon is the static
 * check callers use to decide whether the service is needed at all. The receiver is static, so one
 * registration is shared per process: onStartCommand creates it once and onDestroy unregisters it
 * and clears it.
 */
package de.prinomex.notificationToggle;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

public class BatteryService extends Service {

    private static BatteryReceiver batteryReceiver = null;

    /**
     * Checks whether the BatteryService should run or not
     * 
     * @param c
     *            the context
     * @param prefs
     *            the preferences
     * @return true if the BatteryService should run, false otherwise
     */
    public static boolean shouldShowIcon(final Context c, final SharedPreferences prefs) {
        // Toggle id 28 may be absent, so it is null-checked below.
        ToggleItem batteryToggle = ToggleRegistry.getToggle(28, c);

        // True when any of three cases holds: "icon_info" is 0 or 1; "icon2_info" is 0 or 1 and
        // "main_-1" is true; or toggle 28 exists and has triggerZero, or has triggerMinusOne while
        // "main_-1" is true. Missing int keys read as -1 and so never match.
        return (prefs.getInt("icon_info", -1) == 0 || prefs.getInt("icon_info", -1) == 1)
                || ((prefs.getInt("icon2_info", -1) == 0 || prefs.getInt("icon2_info", -1) == 1) &&
                        prefs.getBoolean("main_-1", false)) ||
                        (batteryToggle != null && (batteryToggle.triggerZero || (batteryToggle.triggerMinusOne && prefs.getBoolean(
                                "main_-1", false))));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Clearing the field lets the next onStartCommand register a fresh receiver.
        if (batteryReceiver != null) {
            batteryReceiver.unregister(this);
            batteryReceiver = null;
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Repeat start commands reuse the existing receiver; START_STICKY asks the system to
        // recreate the service after it is killed.
        if (batteryReceiver == null) batteryReceiver = BatteryReceiver.getInstance(this);
        return START_STICKY;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Schedules a restart of this service 500 ms after the app's task is swiped away, using
        // wall-clock time.
        alarmService.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
                PendingIntent.getService(this, 0, new Intent(this, BatteryService.class), 0));
    }
}
