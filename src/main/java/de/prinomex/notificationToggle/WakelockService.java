/*
 * Holds a screen-bright wake lock from a foreground service and mirrors it in toggles 17 and 29.
 * Starting acquires the lock and sets both toggles on; destruction releases it and sets both off.
 * A start while the lock is held stops the service instead, so each start request flips the lock.
 */
package de.prinomex.notificationToggle;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

public class WakelockService extends Service {

    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Release is guarded by isHeld, since releasing a lock that is not held throws. The
        // toggles are set off on every destroy, whether or not a lock was held.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            wakeLock = null;
        }
        final ToggleItem toggle = ToggleRegistry.getToggle(17, this);
        if (toggle != null) {
            toggle.setState(this, false);
            toggle.applyTriggers(this);
        }
        ToggleItem toggle2 = ToggleRegistry.getToggle(29, this);
        if (toggle2 != null) {
            toggle2.setState(this, false);
            toggle2.applyTriggers(this);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This is the off path: stopSelf leads to onDestroy, which releases the lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "NT-Wakelock");
        }
        // Acquired without a timeout, so the screen stays on until onDestroy releases the lock.
        wakeLock.acquire();
        final ToggleItem toggle = ToggleRegistry.getToggle(17, this);
        if (toggle != null) {
            toggle.setState(this, true);
            toggle.applyTriggers(this);
        }
        ToggleItem toggle2 = ToggleRegistry.getToggle(29, this);
        if (toggle2 != null) {
            toggle2.setState(this, true);
            toggle2.applyTriggers(this);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "wakelock");
        builder.setOngoing(true);
        builder.setContentText(getString(R.string.keep_screen_on));
        builder.setContentTitle(getString(R.string.wake_lock));
        builder.setSmallIcon(R.drawable.ic_wakelock);
        // Tapping the notification starts this service again, which reaches the held-lock check
        // above and turns the wake lock off.
        builder.setContentIntent(PendingIntent.getService(this, 17,
                new Intent(this, WakelockService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        startForeground(17, builder.build());
        return START_STICKY;
    }
}
