package de.prinomex.notificationToggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery receiver: refreshes all toggles when the battery level changes. BatteryService and
 * ViewService share one instance, registered on the application context; ToggleReceiverService
 * registers one of its own.
 */
public class BatteryReceiver extends BroadcastReceiver {

    private static BatteryReceiver instance;
    // BatteryService and ViewService may hold it at the same time.
    private static int holders;

    // Starts at -1, so the first broadcast with a level always triggers a refresh. A broadcast
    // without EXTRA_LEVEL also reads -1.
    private int lastLevel = -1;

    /**
     * Returns the registered receiver, registering a new one if there is none. Each call is one
     * holder more.
     */
    public static synchronized BatteryReceiver getInstance(final Context c) {
        if (instance == null) {
            instance = new BatteryReceiver();
            c.getApplicationContext().registerReceiver(instance,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        holders++;
        return instance;
    }

    /**
     * Lets go of the receiver; the last holder unregisters it.
     */
    public void unregister(final Context c) {
        synchronized (BatteryReceiver.class) {
            if (instance == this && --holders == 0) {
                c.getApplicationContext().unregisterReceiver(this);
                instance = null;
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // ACTION_BATTERY_CHANGED fires for other fields too; only a change in level refreshes
        if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) != lastLevel) {
            // A failed start is ignored, and lastLevel is still updated, so the same level is not
            // retried.
            try {
                // -2: refresh all toggles
                context.startService(new Intent(context, UpdateService.class)
                        .putExtra("id", (byte) -2));
            } catch (Exception e) {
            }
            lastLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    }
}
