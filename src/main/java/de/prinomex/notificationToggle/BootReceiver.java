/*
 * Reacts to two system broadcasts. When media is mounted it only rebuilds the toggle registry. On
 * boot completed it creates notification channels on Android O and later, copies the current
 * Bluetooth and Wi-Fi enabled states into their toggles, and may start WakelockService. Both
 * actions then share the tail: a delayed ShortcutRefresher when the version check differs or
 * fails, and a notification refresh. The toggle services start only after boot, and only if
 * refreshAll returns true.
 */
package de.prinomex.notificationToggle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import de.prinomex.notificationToggle.settings.Main;
import de.prinomex.notificationToggle.m.NotificationChannelHelper;
import de.prinomex.notificationToggle.l.ToggleUtils;

public class BootReceiver extends BroadcastReceiver {

    @SuppressLint("NewApi")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            ToggleRegistry.refresh(context);
        } else {
            // Any other action returns here, before the shortcut and notification steps.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.createNotificationChannels(context);
            }

            // getDefaultAdapter returns null on devices without Bluetooth; the
            // NullPointerException that follows is swallowed here, which also skips every toggle
            // step after it.
            try {
                ToggleItem toggle = ToggleRegistry.getToggle(2, context);
                // Toggles 2 and 24 both receive the adapter's enabled state.
                if (toggle != null) toggle.setState(context, BluetoothAdapter.getDefaultAdapter().isEnabled());
                toggle = ToggleRegistry.getToggle(24, context);
                if (toggle != null) toggle.setState(context, BluetoothAdapter.getDefaultAdapter().isEnabled());
                toggle = ToggleRegistry.getToggle(17, context);
                if (toggle != null) {
                    // WakelockService runs only when toggle 17 has triggerOne set; on O and later
                    // it has to start as a foreground service.
                    if (toggle.triggerOne) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannelHelper.startForegroundServiceCompat(new Intent(context,
                                    WakelockService.class), context);
                        } else {
                            context.startService(new Intent(context, WakelockService.class));
                        }
                    }
                }
                // Read once and copied into toggles 1, 23 and 19, each of which then applies its
                // triggers.
                final boolean wifiEnabled =
                        ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                                .isWifiEnabled();
                toggle = ToggleRegistry.getToggle(1, context);
                if (toggle != null) {
                    toggle.setState(context, wifiEnabled);
                    toggle.applyTriggers(context);
                }
                toggle = ToggleRegistry.getToggle(23, context);
                if (toggle != null) {
                    toggle.setState(context, wifiEnabled);
                    toggle.applyTriggers(context);
                }

                toggle = ToggleRegistry.getToggle(19, context);
                if (toggle != null) {
                    toggle.setState(context, wifiEnabled);
                    toggle.applyTriggers(context);
                }
            } catch (NullPointerException npe) {}
        }

        // version differs: refresh shortcuts after 10 minutes
        try {
            // Compares scheduleUpdateAlarm's result, as a string, with the version resource; a
            // mismatch posts a ShortcutRefresher 600000 ms (10 minutes) later on this thread's
            // Handler. Debug builds skip this.
            if (!Main.DEBUG && !String.valueOf(ToggleUtils.scheduleUpdateAlarm(context)).equals(context.getString(R.string.version))) {
                new Handler().postDelayed(new ShortcutRefresher(context), 10 * 60 * 1000);
            }
        } catch (Exception e) {
            // version check failed: refresh anyway
            new Handler().postDelayed(new ShortcutRefresher(context), 10 * 60 * 1000);
        }
        // Nested ifs: refreshAll runs for both actions, and its true result starts the toggle
        // services only when the action is boot completed.
        if (ToggleNotification.refreshAll(context))
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
                ToggleReceiverService.startToggleServices(context);
    }
}
