/*
 * A foreground service that, while running, keeps the shared ToggleReceiver registered for the
 * broadcasts in toggleFilters. It also registers content observers when ToggleObservers asks for
 * them, and the battery receiver when the battery icon is enabled. startToggleServices chooses
 * what to start by platform version. onStartCommand registers everything after going to the
 * foreground, and onDestroy unregisters it again.
 */
package de.prinomex.notificationToggle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.prinomex.notificationToggle.m.NotificationChannelHelper;

public class ToggleReceiverService extends Service {

    /**
     * Static, so every instance of the service registers and unregisters the same receiver object,
     * and one receiver serves all fourteen filters.
     */
    private static final BroadcastReceiver toggleReceiver = new ToggleReceiver();

    private static final IntentFilter[] toggleFilters = new IntentFilter[]{
            new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
            new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            new IntentFilter("de.prinomex.delayedlock.intent.action.WIDGET_UPDATE"),
            new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED),
            new IntentFilter(Intent.ACTION_BATTERY_LOW),
            new IntentFilter(Intent.ACTION_BATTERY_OKAY),
            new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED),
            new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED),
            new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            new IntentFilter("android.intent.action.ALARM_CHANGED"),
            new IntentFilter(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED),
            new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"),
            new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
    };


    private static final BroadcastReceiver batteryReceiver = new BatteryReceiver();

    /**
     * From Oreo on, only this service is started, as a foreground service, and it does all
     * registering itself. Before Oreo, this service is not started here. Instead, BatteryService
     * and SettingsObserverService are each started only when their own preference or observer
     * check passes.
     */
    public static void startToggleServices(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper
                    .startForegroundServiceCompat(new Intent(context, ToggleReceiverService.class), context);
        } else {
            final SharedPreferences prefs = context.getSharedPreferences("NotificationToggle",
                    MODE_PRIVATE);
            if (BatteryService.shouldShowIcon(context, prefs)) {
                context.startService(new Intent(context, BatteryService.class));
            }
            if (ToggleObservers.needsObservers(context)) {
                context.startService(new Intent(context, SettingsObserverService.class));
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ToggleObservers.unregisterObservers(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as after the placeholder path below or when the battery icon is off. Each
        // call is therefore wrapped on its own, so the second still runs if the first fails.
        try {
            unregisterReceiver(toggleReceiver);
        } catch (Throwable e) {
        }
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final Notification notification = ToggleNotification.buildNotification(this, 0);

        if (notification == null) {
            // no notification to show: go to the foreground with a placeholder, then stop again
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "toggles");
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle("");
            builder.setContentText("");
            startForeground(42, builder.build());
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        startForeground(148, notification);

        // Runs on every start command. START_STICKY below lets the system recreate the service
        // after a kill, and this method then runs again with a null intent, which it never reads.
        for (IntentFilter filter : toggleFilters) {
            registerReceiver(toggleReceiver, filter);
        }
        if (ToggleObservers.needsObservers(this)) {
            ToggleObservers.registerObservers(this);
        }

        final SharedPreferences prefs = getSharedPreferences("NotificationToggle", MODE_PRIVATE);
        if (BatteryService.shouldShowIcon(this, prefs)) {
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        return START_STICKY;
    }
}
