/*
 * Runs on the IntentService worker thread and, on Honeycomb and later, passes toggle 44 to
 * DeviceSettings.toggleBluetoothTethering; on older versions the intent is ignored.
 */
package de.prinomex.notificationToggle;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import de.prinomex.notificationToggle.m.DeviceSettings;

public class BtTetherService extends IntentService {

    public BtTetherService() {
        super("BtTetherService");
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            DeviceSettings.toggleBluetoothTethering(this,
                    ToggleRegistry.getToggle(44, this));
        }
    }
}
