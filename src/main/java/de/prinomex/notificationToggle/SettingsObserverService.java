/*
 * Keeps the ToggleObservers registered from a background service. Each start command registers
 * them, destroying the service unregisters them, and START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package de.prinomex.notificationToggle;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SettingsObserverService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ToggleObservers.unregisterObservers(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ToggleObservers.registerObservers(this);
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The RTC alarm fires 500 ms later, without waking a sleeping device, and starts this
        // service again, which registers the observers anew.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // restart this service shortly after the task was removed
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent
                .getService(this, 0, new Intent(this, SettingsObserverService.class), 0));
    }
}
