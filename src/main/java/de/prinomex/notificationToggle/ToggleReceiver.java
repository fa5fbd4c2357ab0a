/*
 * Mirrors system state changes into toggle items. onReceive checks each broadcast's action and
 * reads the new state from the intent extras or from a system service. It then calls setState and
 * applyTriggers on every toggle id that follows that setting, skipping ids for which
 * ToggleRegistry.getToggle returns null. The work runs off the main thread, on one new thread per
 * broadcast, and the static lastThread chains these threads so updates apply in arrival order.
 * applyToggleState holds the ringer logic and is public and static, so a ringer update can run
 * without a broadcast.
 */
package de.prinomex.notificationToggle;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import de.prinomex.notificationToggle.m.LollipopHelper;

public class ToggleReceiver extends BroadcastReceiver {

    /**
     * Sets the four ringer-dependent toggles on only for RINGER_MODE_NORMAL; vibrate and silent
     * both turn them off. From Lollipop up to but excluding Oreo, an active zen mode forces the
     * silent result, so a reported normal mode with zen on still gives off. Each toggle is set and
     * its triggers applied before the next one is fetched.
     */
    public static void applyToggleState(final Context context, final int ringermode) {
        int effectiveRingerMode = ringermode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && LollipopHelper.isZenModeOn(context)) {
            effectiveRingerMode = AudioManager.RINGER_MODE_SILENT;
        }
        ToggleItem toggle = ToggleRegistry.getToggle(4, context);
        if (toggle != null) {
            toggle.setState(context, effectiveRingerMode == AudioManager.RINGER_MODE_NORMAL);
            toggle.applyTriggers(context);
        }
        toggle = ToggleRegistry.getToggle(3, context);
        if (toggle != null) {
            toggle.setState(context, effectiveRingerMode == AudioManager.RINGER_MODE_NORMAL);
            toggle.applyTriggers(context);
        }
        toggle = ToggleRegistry.getToggle(16, context);
        if (toggle != null) {
            toggle.setState(context, effectiveRingerMode == AudioManager.RINGER_MODE_NORMAL);
            toggle.applyTriggers(context);
        }
        toggle = ToggleRegistry.getToggle(39, context);
        if (toggle != null) {
            toggle.setState(context, effectiveRingerMode == AudioManager.RINGER_MODE_NORMAL);
            toggle.applyTriggers(context);
        }
    }

    /**
     * The thread of the last broadcast; onReceive runs on the main thread only.
     */
    private static Thread lastThread;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action is read here, but the work runs on a new thread per broadcast. Each thread
        // waits for the one before it, so quick successive broadcasts apply in their order.
        final String action = intent.getAction();
        // This is read before lastThread is replaced, so the new thread joins exactly the thread
        // started by the preceding broadcast. That thread joined its own predecessor in turn, so
        // the update bodies run one after another unless a join is interrupted.
        final Thread previous = lastThread;
        lastThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt ends the wait early, and this update then runs anyway, possibly
                    // alongside the previous one.
                    if (previous != null) previous.join();
                } catch (InterruptedException e) {
                }
                // Wi-Fi counts as on while enabling as well as when enabled. Disabling, disabled
                // and unknown (the default when the extra is missing) all count as off. The same
                // value goes to toggles 1, 23 and 19.
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    ToggleItem toggle = ToggleRegistry.getToggle(1, context);
                    if (toggle != null) {
                        toggle.setState(context, wifiState == WifiManager.WIFI_STATE_ENABLED ||
                                wifiState == WifiManager.WIFI_STATE_ENABLING);
                        toggle.applyTriggers(context);
                    }
                    toggle = ToggleRegistry.getToggle(23, context);
                    if (toggle != null) {
                        toggle.setState(context, wifiState == WifiManager.WIFI_STATE_ENABLED ||
                                wifiState == WifiManager.WIFI_STATE_ENABLING);
                        toggle.applyTriggers(context);
                    }
                    toggle = ToggleRegistry.getToggle(19, context);
                    if (toggle != null) {
                        toggle.setState(context, wifiState == WifiManager.WIFI_STATE_ENABLED ||
                                wifiState == WifiManager.WIFI_STATE_ENABLING);
                        toggle.applyTriggers(context);
                    }
                } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
                    // A missing extra defaults to normal, which switches the ringer toggles on.
                    final int ringermode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE,
                            AudioManager.RINGER_MODE_NORMAL);
                    applyToggleState(context, ringermode);
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) &&
                        intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE) ==
                                ConnectivityManager.TYPE_MOBILE) {
                    // Reached only when the network type extra is mobile, or is absent, because
                    // the default is TYPE_MOBILE. Returning early when neither toggle is
                    // registered skips the reflective lookup.
                    ToggleItem toggle = ToggleRegistry.getToggle(13, context);
                    ToggleItem toggle2 = ToggleRegistry.getToggle(21, context);
                    if (toggle == null && toggle2 == null) return;
                    try {
                        ConnectivityManager cm =
                                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // getMobileDataEnabled is found by reflection. If the method is absent or
                        // the call throws, the catch below leaves both toggles unchanged.
                        Method getMobileDataEnabledMethod =
                                cm.getClass().getMethod("getMobileDataEnabled");
                        boolean mobileDataEnabled =
                                (Boolean) getMobileDataEnabledMethod.invoke(cm);
                        if (toggle != null) {
                            toggle.setState(context, mobileDataEnabled);
                            toggle.applyTriggers(context);
                        }
                        if (toggle2 != null) {
                            toggle2.setState(context, mobileDataEnabled);
                            toggle2.applyTriggers(context);
                        }
                    } catch (Exception e) {
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Only STATE_ON counts as on; unlike Wi-Fi, the turning-on state reads as off.
                    final int state =
                            intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                    ToggleItem toggle = ToggleRegistry.getToggle(2, context);
                    if (toggle != null) {
                        toggle.setState(context, state == BluetoothAdapter.STATE_ON);
                        toggle.applyTriggers(context);
                    }
                    toggle = ToggleRegistry.getToggle(24, context);
                    if (toggle != null) {
                        toggle.setState(context, state == BluetoothAdapter.STATE_ON);
                        toggle.applyTriggers(context);
                    }
                } else if (action.equals("de.prinomex.delayedlock.intent.action.WIDGET_UPDATE") &&
                        intent.getExtras() != null) {
                    // The "enabled" extra reads as false when absent, so a widget update without
                    // it turns toggles 15 and 41 off.
                    ToggleItem toggle = ToggleRegistry.getToggle(15, context);
                    if (toggle != null) {
                        toggle.setState(context, intent.getExtras().getBoolean("enabled"));
                        toggle.applyTriggers(context);
                    }
                    toggle = ToggleRegistry.getToggle(41, context);
                    if (toggle != null) {
                        toggle.setState(context, intent.getExtras().getBoolean("enabled"));
                        toggle.applyTriggers(context);
                    }
                } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                    final ToggleItem toggle = ToggleRegistry.getToggle(8, context);
                    if (toggle != null && intent.getExtras() != null) {
                        toggle.setState(context, intent.getExtras().getBoolean("state"));
                        toggle.applyTriggers(context);
                    }
                } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                    // Battery low and okay carry no state of their own, so toggle 28 gets a fixed
                    // value: off on low, on again when okay.
                    final ToggleItem toggle = ToggleRegistry.getToggle(28, context);
                    if (toggle != null) {
                        toggle.setState(context, false);
                        toggle.applyTriggers(context);
                    }
                } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                    final ToggleItem toggle = ToggleRegistry.getToggle(28, context);
                    if (toggle != null) {
                        toggle.setState(context, true);
                        toggle.applyTriggers(context);
                    }
                } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action) ||
                        LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                    // The state is read back from LocationManager instead of from the intent, and
                    // only the GPS provider counts, so other providers alone leave the toggle off.
                    // Any exception leaves the toggle unchanged.
                    final ToggleItem toggle = ToggleRegistry.getToggle(11, context);
                    if (toggle != null) {
                        try {
                            LocationManager locationManager =
                                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            toggle.setState(context, gpsEnabled);
                            toggle.applyTriggers(context);
                        } catch (Exception e) {
                        }
                    }
                } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                    final ToggleItem toggle = ToggleRegistry.getToggle(33, context);
                    if (toggle != null) {
                        int scanMode = intent.getExtras().getInt(BluetoothAdapter.EXTRA_SCAN_MODE);
                        // Only the connectable-and-discoverable scan mode counts as on;
                        // connectable alone, or none, is off.
                        toggle.setState(context, scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                        toggle.applyTriggers(context);
                    }
                } else if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                    final ToggleItem toggle = ToggleRegistry.getToggle(36, context);
                    if (toggle != null && intent.getExtras() != null) {
                        int nfcState = intent.getExtras().getInt(NfcAdapter.EXTRA_ADAPTER_STATE);
                        // Turning on counts as on, as it does for Wi-Fi.
                        toggle.setState(context, nfcState == NfcAdapter.STATE_ON ||
                                nfcState == NfcAdapter.STATE_TURNING_ON);
                        toggle.applyTriggers(context);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED.equals(action)) {
                    // An alarm time that is not after the current moment sets the toggle off with
                    // empty text. Otherwise the text is the abbreviated weekday plus the time. The
                    // pattern follows the device's 24-hour setting: HH gives hours 0 to 23, while
                    // hh with aa gives hours 1 to 12 plus an AM or PM marker.
                    final long time = LollipopHelper.getNextAlarmTime(
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
                    ToggleItem toggle = ToggleRegistry.getToggle(43, context);
                    if (toggle != null) {
                        toggle.setStateWithText(context, time > System.currentTimeMillis(),
                                time > System.currentTimeMillis() ?
                                        new SimpleDateFormat(
                                                DateFormat.is24HourFormat(context) ?
                                                        "EE HH:mm" :
                                                        "EE hh:mm aa").format(new Date(time))
                                        : "");
                        toggle.applyTriggers(context);
                    }
                } else if ("android.intent.action.ALARM_CHANGED".equals(action)) {
                    // This broadcast gives only a boolean "alarmSet". The shown text comes from
                    // the formatted next-alarm system setting, which is read after the pause
                    // below.
                    final ToggleItem toggle = ToggleRegistry.getToggle(43, context);
                    if (toggle != null && intent.getExtras() != null) {
                        try {
                            Thread.sleep(500); // wait for the alarm to be updated
                        } catch (InterruptedException e) {
                        }
                        toggle.setStateWithText(context, intent.getExtras().getBoolean("alarmSet"),
                                Settings.System.getString(context.getContentResolver(),
                                        Settings.System.NEXT_ALARM_FORMATTED));
                        toggle.applyTriggers(context);
                    }
                } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    final ToggleItem toggle = ToggleRegistry.getToggle(12, context);
                    if (toggle != null && intent.getExtras() != null) {
                        // A missing extra yields 14, which is neither 12 nor 13 and so reads as
                        // off. On Gingerbread MR1 and older, the reported value is shifted so both
                        // cases compare against 12 and 13. For example, a reported 3 becomes 13
                        // and turns the toggle on.
                        int wifiApState = intent.getIntExtra("wifi_state", 14);
                        // older versions report the access point states 10 lower
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            wifiApState += 10;
                        }
                        toggle.setState(context, wifiApState == 12 ||
                                wifiApState == 13);
                        toggle.applyTriggers(context);
                    }
                }
            }
        });
        // Started only after lastThread points at it, so the next broadcast joins this thread.
        lastThread.start();
    }
}
