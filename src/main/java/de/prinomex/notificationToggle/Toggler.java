/*
 * Receives toggle-press broadcasts, detects double taps and maps each press code to one action. An
 * action either switches a radio or system setting directly, through reflection on hidden APIs or
 * through root shell commands, or opens the matching settings screen when that is not possible.
 * onReceive keeps the last code and time in static fields and posts a ToggleLauncher; codes with a
 * double-tap action are delayed by the double-tap window. A second press of the same code inside
 * the window sets doubleTapped and is dropped, so the delayed run sees the flag. runAction then
 * executes on a worker thread, shows toasts through the given handler and decides whether to
 * collapse the status bar.
 */
package de.prinomex.notificationToggle;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import de.prinomex.notificationToggle.m.DeviceSettings;
import de.prinomex.notificationToggle.m.FlashlightHelper;
import de.prinomex.notificationToggle.m.GlobalSettingsHelper;
import de.prinomex.notificationToggle.m.LollipopHelper;
import de.prinomex.notificationToggle.m.NfcToggle;
import de.prinomex.notificationToggle.settings.Main;
import de.prinomex.notificationToggle.l.ToggleUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Receives toggle clicks and runs the selected action
 */
public class Toggler extends BroadcastReceiver {

    /**
     * Performs the action for code what. Codes 1 to 48 have fixed cases, codes above 48 are looked
     * up as app toggles, and any other code reaches the AllMenue branch of the default case. Cases
     * that changed a setting directly set collapse to alwaysCollapse, so the panel closes only
     * when the "alwayscollapse" preference asks for it. Cases that open a screen leave collapse
     * true, so the panel closes in front of the new screen. Exceptions that a case does not catch
     * leave this method and are reported by ToggleTask.
     */
    @SuppressLint("DefaultLocale")
    static void runAction(final byte what, final Context context,
                          boolean alwaysCollapse,
                          final SharedPreferences prefs,
                          final Handler handler) throws Exception {
        // the status bar is collapsed afterwards unless a case changes this
        boolean collapse = true;
        switch (what) {
            case 1: // WiFi
                // A double tap on WiFi is redirected to case 19, which opens the WiFi settings.
                // The recursive call reaches its own collapse check at the end, which is why this
                // branch returns instead of breaking; the other double-tap redirects below work
                // the same way.
                if (doubleTapped) {
                    runAction((byte) 19, context, alwaysCollapse, prefs,
                            handler);
                    return;
                } else {
                    final WifiManager wifiManager =
                            (WifiManager) context.getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                    // The state is flipped by requesting the opposite of isWifiEnabled. A missing
                    // manager or a false result, meaning the request was not accepted, falls back
                    // to a Wi-Fi screen: the settings panel on Android 10 and later, and the full
                    // Wi-Fi settings before that.
                    if (wifiManager == null || !wifiManager
                            .setWifiEnabled(!wifiManager.isWifiEnabled())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startActivitySafely(context, new Intent(
                                    Settings.Panel.ACTION_WIFI));
                        } else {
                            startActivitySafely(context,
                                    new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    } else {
                        // Only a direct change that was accepted leaves the panel decision to the
                        // alwayscollapse preference; both fallbacks to a settings screen keep
                        // collapse true.
                        collapse = alwaysCollapse;
                    }
                }
                break;
            case 2: // Bluetooth
                if (doubleTapped) {
                    runAction((byte) 24, context, alwaysCollapse,
                            prefs, handler);
                    return;
                } else {
                    // getDefaultAdapter returns null on a device without Bluetooth. In that case
                    // success stays false and the Bluetooth settings screen is opened below.
                    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    boolean success = false;
                    if (btAdapter != null) {
                        try {
                            if (btAdapter.isEnabled()) {
                                success = btAdapter.disable();
                                if (success) {
                                    try {
                                        // After a successful disable, the toggle icon is set to
                                        // off straight away and its triggers are applied. Any
                                        // failure in this update is ignored because the radio
                                        // change has already been requested.
                                        ToggleItem toggle = ToggleRegistry
                                                .getToggle(2, context);
                                        if (toggle != null) {
                                            toggle.setState(context, false);
                                            toggle.applyTriggers(context);
                                        }
                                    } catch (Exception e) {
                                        // the toggle state is only cosmetic
                                    }
                                }
                            } else {
                                // The enable path mirrors the disable path: the adapter call
                                // decides success, and the toggle is set to on only when that call
                                // returned true.
                                success = btAdapter.enable();
                                if (success) {
                                    try {
                                        ToggleItem toggle = ToggleRegistry
                                                .getToggle(2, context);
                                        if (toggle != null) {
                                            toggle.setState(context, true);
                                            toggle.applyTriggers(context);
                                        }
                                    } catch (Exception e) {
                                        // the toggle state is only cosmetic
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from the adapter calls is treated like a false result
                            // and leads to the settings screen.
                            success = false;
                        }
                    }
                    // The settings intent gets FLAG_ACTIVITY_NEW_TASK here and again inside
                    // startActivitySafely; setting the flag twice has no further effect.
                    if (!success) {
                        // command did not work, starting bluetooth settings
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivitySafely(context, intent);
                    } else {
                        collapse = alwaysCollapse;
                    }
                }
                break;
            case 3: // vibrate
                if (doubleTapped) {
                    runAction((byte) 16, context, alwaysCollapse, prefs,
                            handler);
                    return;
                } else {
                    final AudioManager audioManager =
                            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Vibrate is chosen only from normal mode while Do Not Disturb is off; that
                    // check runs on Lollipop and later. Any other state, whether vibrate, silent
                    // or an active zen mode, returns to normal, so repeated presses alternate
                    // between normal and vibrate.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                                    !LollipopHelper.isZenModeOn(context))) {
                        ToggleUtils.setRingerModeSafely(context, audioManager,
                                AudioManager.RINGER_MODE_VIBRATE);
                    } else {
                        ToggleUtils.setRingerModeSafely(context, audioManager,
                                AudioManager.RINGER_MODE_NORMAL);
                    }
                    collapse = alwaysCollapse;
                }
                break;
            case 4: // silent
                if (doubleTapped) {
                    runAction((byte) 16, context, alwaysCollapse, prefs,
                            handler);
                    return;
                } else {
                    final AudioManager audioManager =
                            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Follows the same pattern as case 3, but alternates between normal and
                    // silent; the resulting ringer mode is then passed on to the Lollipop toggles.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                                    !LollipopHelper.isZenModeOn(context))) {
                        ToggleUtils.setRingerModeSafely(context, audioManager,
                                AudioManager.RINGER_MODE_SILENT);
                    } else {
                        ToggleUtils.setRingerModeSafely(context, audioManager,
                                AudioManager.RINGER_MODE_NORMAL);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // updating the Lollipop toggles as well
                        ToggleReceiver.applyToggleState(context, audioManager.getRingerMode());
                    }
                    collapse = alwaysCollapse;
                }
                break;
            case 5: // brightness dialog
                // Opens BrigthnessChanger without a "newBrightness" extra; cases 6 and 30 pass
                // one.
                startActivitySafely(context, new Intent(context, BrigthnessChanger.class));
                break;
            case 6: // brightness mode
                if (doubleTapped) {
                    runAction((byte) 5, context, alwaysCollapse, prefs,
                            handler);
                    return;
                } else {
                    try {
                        // If the setting is absent, reading the mode throws
                        // SettingNotFoundException. The catch below handles it by opening the
                        // display settings instead.
                        boolean wasAutomatic = Settings.System
                                .getInt(context.getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS_MODE)
                                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                        // Before leaving manual mode, the current manual level is saved under
                        // "brightness" so that a later switch back can restore it.
                        if (!wasAutomatic) {
                            prefs.edit().putInt("brightness", Settings.System.getInt(context
                                    .getContentResolver(), Settings.System.SCREEN_BRIGHTNESS))
                                    .apply();
                        }
                        // The mode is inverted: automatic becomes manual and manual becomes
                        // automatic.
                        Settings.System.putInt(
                                context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                wasAutomatic ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL :
                                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        // When the mode returns to manual, the saved level, if there is one, is
                        // written back and BrigthnessChanger is started with it as
                        // "newBrightness". The default of 100 is never used because contains() is
                        // checked first.
                        if (wasAutomatic && prefs.contains("brightness")) {
                            int brightnessFormerManualSetting = prefs.getInt("brightness", 100);
                            // restores the former manual setting
                            Settings.System.putInt(context.getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS,
                                    brightnessFormerManualSetting);
                            startActivitySafely(context, new Intent(context,
                                    BrigthnessChanger.class).putExtra("newBrightness",
                                    brightnessFormerManualSetting));
                        }
                        collapse = alwaysCollapse;
                    } catch (Settings.SettingNotFoundException e) {
                        // Also reached when the saved brightness itself cannot be read while
                        // leaving manual mode; the mode has not been written at that point.
                        startActivitySafely(context, new Intent(Settings.ACTION_DISPLAY_SETTINGS)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
                break;
            case 7: // rotation
                DeviceSettings.saveCurrentRotation(context);
                // (value + 1) % 2 flips ACCELEROMETER_ROTATION: 0 becomes 1 and 1 becomes 0. A
                // missing setting throws SettingNotFoundException out of runAction.
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION,
                        (Settings.System.getInt(context.getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION) + 1) %
                                2);
                collapse = alwaysCollapse;
                break;
            case 8: { // airplane mode
                boolean wasSuccessful = false;
                try {
                    // Before Android 4.2 the airplane flag lives in Settings.System, where the app
                    // writes it itself and then sends the AIRPLANE_MODE_CHANGED broadcast with the
                    // new state. From 4.2 the flag is in Settings.Global, which normal apps cannot
                    // write, so this code changes it only through root shell commands.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        int newValue = (Settings.System
                                .getInt(context.getContentResolver(),
                                        Settings.System.AIRPLANE_MODE_ON) + 1) % 2;
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.AIRPLANE_MODE_ON, newValue);
                        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                        intent.putExtra("state", newValue == 1);
                        context.sendBroadcast(intent);
                        wasSuccessful = true;
                    } else {
                        // Example: a current value of 0 gives newValue 1, so su runs "settings put
                        // global airplane_mode_on 1" and then broadcasts the change with "--ez
                        // state true".
                        int newValue = (GlobalSettingsHelper
                                .getGlobalInt(context.getContentResolver(),
                                        Settings.Global.AIRPLANE_MODE_ON) + 1)
                                % 2;
                        wasSuccessful = runRootCommands(new String[]{
                                "settings put global " + Settings.Global.AIRPLANE_MODE_ON + " " +
                                        newValue, "am broadcast -a " +
                                Intent.ACTION_AIRPLANE_MODE_CHANGED +
                                " --ez state " +
                                (newValue == 1 ? "true" : "false")});
                    }
                } catch (Exception e) {
                    wasSuccessful = false;
                }
                // A device without root, a failed su start or any exception ends up here. It opens
                // the connectivity panel on Android 10 and later, or the airplane mode settings
                // before that.
                if (!wasSuccessful) {
                    // command did not work
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent = new Intent(
                                Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                    } else {
                        intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    }
                    startActivitySafely(context, intent);
                } else {
                    collapse = alwaysCollapse;
                }
                break;
            }
            case 9: { // flashlight
                // The new flashlight state is the opposite of the toggle's on flag. On Android 6
                // and later the torch is set directly and the toggle is updated; older versions
                // hand the whole job to FlashlightService.
                ToggleItem toggle = ToggleRegistry.getToggle(9,
                        context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FlashlightHelper.setFlashlight(context, !toggle.on);
                    toggle.setState(context, !toggle.on);
                    toggle.applyTriggers(context);
                } else {
                    context.startService(new Intent(context, FlashlightService.class));
                }
                collapse = alwaysCollapse;
                break;
            }
            case 10: { // USB tethering
                ToggleItem toggle = ToggleRegistry.getToggle(10, context);
                // Without a registered toggle there is no known state to flip, so the press is
                // ignored, and the status bar is not collapsed either.
                if (toggle == null) return;
                boolean success = false;
                try {
                    // A double tap throws on purpose so that the catch below opens the tethering
                    // settings, the same path a failed attempt takes. Cases 12, 13, 21 and 22 use
                    // the same trick.
                    if (doubleTapped) {
                        throw new IllegalStateException("double tabbed"); //goto catch
                    } else {
                        final Object connectivityManager = context.getSystemService(
                                Context.CONNECTIVITY_SERVICE);
                        // ConnectivityManager's tether methods are not part of the public SDK, so
                        // they are reached by reflection. When the toggle is on, the tethered
                        // interfaces are searched and the first one whose lower-cased name starts
                        // with "usb" is untethered. When it is off, the tetherable interfaces are
                        // searched and that interface is tethered. For example, {"wlan0",
                        // "rndis0", "usb0"} selects "usb0".
                        String[] interfaces = (String[]) (toggle.on ? connectivityManager
                                .getClass().getMethod("getTetheredIfaces").invoke(connectivityManager)
                                : connectivityManager.getClass().getMethod("getTetherableIfaces")
                                        .invoke(connectivityManager));
                        for (String s : interfaces) {
                            if (s.toLowerCase().startsWith("usb")) {
                                (toggle.on ? connectivityManager.getClass()
                                        .getMethod("untether", String.class)
                                        : connectivityManager.getClass()
                                                .getMethod("tether", String.class))
                                        .invoke(connectivityManager, s);
                                success = true;
                                // The toggle is flipped only after the reflective call returned
                                // without throwing; the break stops at the first matching
                                // interface.
                                toggle.setState(context, !toggle.on);
                                toggle.applyTriggers(context);
                                break;
                            }
                        }
                        // If no USB interface was found, nothing changed. That case is treated
                        // like any other failure and sends the user to the tethering settings.
                        if (!success) {
                            throw new IllegalStateException("No USB interface found for tethering");
                        }
                        collapse = alwaysCollapse;
                    }
                } catch (Exception e) {
                    // The tethering settings are reached through an explicit settings component.
                    // If no activity matches, the user gets a toast instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(
                                new ComponentName("com.android.settings",
                                        "com.android.settings.TetherSettings"));
                        startActivitySafely(context, intent);
                    } catch (ActivityNotFoundException anf) {
                        // Toasts must be shown on the main thread, so they are posted through the
                        // handler created in onReceive; runAction itself runs on ToggleTask's
                        // worker thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "USB-Tethering settings not found. Does " +
                                                "your device support this feature?",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            case 11: { // GPS
                boolean success = false;
                // A double tap skips the toggle attempt entirely, leaving success false, so the
                // settings fallback below runs.
                if (!doubleTapped) {
                    // From Android 6 on, this action only opens the location settings and breaks,
                    // so collapse stays true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivitySafely(context,
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        break;
                    }
                    final LocationManager locationManager = (LocationManager)
                            context.getSystemService(Context.LOCATION_SERVICE);
                    // gps is the desired new state: true when the GPS provider is currently off.
                    final boolean gps = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // From KitKat on, location is switched through root. On means
                        // high-accuracy mode with the "network,gps" providers allowed; off means
                        // battery-saving mode with only the network provider. Before KitKat, the
                        // app can change the provider directly only when it is installed as a
                        // system app.
                        success = runRootCommands(new String[]{
                                "settings put secure location_mode " +
                                        (gps ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY :
                                                Settings.Secure.LOCATION_MODE_BATTERY_SAVING),
                                "settings put secure location_providers_allowed " +
                                        (gps ? LocationManager.NETWORK_PROVIDER + "," +
                                                LocationManager.GPS_PROVIDER :
                                                LocationManager.NETWORK_PROVIDER)});
                    } else if ((context.getPackageManager().getApplicationInfo(
                            "de.prinomex.notificationToggle",
                            0).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                        // only possible as a system app
                        Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
                                LocationManager.GPS_PROVIDER, gps);
                        success = true;
                    }
                }
                if (success) {
                    collapse = alwaysCollapse;
                } else {
                    // Each settings screen is tried in turn: location source settings, then an
                    // explicit location component, then security settings. Any failure moves on to
                    // the next one, and a toast is posted only when the last one finds no
                    // activity.
                    try {
                        startActivitySafely(context, new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .setComponent(
                                            new ComponentName("com.android.settings",
                                                    "com.android.settings" +
                                                            ".UeVersionLocationSettings"));
                            startActivitySafely(context, intent);
                        } catch (Exception e0) {
                            try {
                                startActivitySafely(context,
                                        new Intent(Settings.ACTION_SECURITY_SETTINGS)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (final ActivityNotFoundException anf) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "GPS settings not found. Does your" +
                                                        " device support this feature?",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 12: { // WiFi tethering
                ToggleItem toggle = ToggleRegistry
                        .getToggle(12, context);
                if (toggle == null) return;
                try {
                    if (doubleTapped) {
                        throw new IllegalStateException("double tabbed"); //goto catch
                    } else {
                        final WifiManager wifiManager =
                                (WifiManager) context
                                        .getApplicationContext()
                                        .getSystemService(
                                                Context.WIFI_SERVICE);
                        // Switching the hotspot on first stores whether Wi-Fi was enabled and
                        // turns Wi-Fi off. Switching it off later turns Wi-Fi back on only if that
                        // stored flag is true, and then removes the flag.
                        if (!toggle.on) {
                            prefs.edit().putBoolean("wifitether_wifiwasenabledbefore",
                                    wifiManager.isWifiEnabled()).apply();
                            wifiManager.setWifiEnabled(false);
                        }
                        // The current access point configuration is read through the hidden
                        // getWifiApConfiguration and passed back unchanged to setWifiApEnabled, so
                        // only the on/off state changes. The new state is the opposite of the
                        // toggle's on flag.
                        final WifiConfiguration wifiConfiguration =
                                (WifiConfiguration) wifiManager.getClass()
                                        .getMethod("getWifiApConfiguration")
                                        .invoke(wifiManager);
                        wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                                boolean.class).invoke
                                (wifiManager, wifiConfiguration, !toggle.on);
                        if (toggle.on && prefs.getBoolean("wifitether_wifiwasenabledbefore", false)) {
                            wifiManager.setWifiEnabled(true);
                            prefs.edit().remove("wifitether_wifiwasenabledbefore").apply();
                        }
                        toggle.setState(context, !toggle.on);
                        toggle.applyTriggers(context);
                        collapse = alwaysCollapse;
                    }
                } catch (Exception e) {
                    // Every failure, including a double tap and any reflection error, opens the
                    // tethering settings component. A toast is shown only when that component is
                    // missing.
                    try {
                        String comp = "com.android.settings.TetherSettings";
                        Intent intent = new Intent(Intent.ACTION_MAIN)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setComponent(new ComponentName("com.android.settings",
                                        comp));
                        startActivitySafely(context, intent);
                    } catch (ActivityNotFoundException anf) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "WiFi-Tethering settings not found. Does " +
                                                "your device support this feature?",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            case 13: { // mobile data
                ToggleItem toggle = ToggleRegistry
                        .getToggle(13, context);
                if (toggle == null) return;
                try {
                    if (doubleTapped) {
                        throw new IllegalStateException("double tabbed"); //goto catch
                    } else {
                        // Lollipop and later use TelephonyManager's getDataEnabled/setDataEnabled,
                        // looked up with getDeclaredMethod, so only methods declared by the
                        // runtime class itself match. Earlier versions use ConnectivityManager's
                        // public-method lookup for get/setMobileDataEnabled.
                        Object dataService = null;
                        Method getMobileDataEnabledMethod = null, setMobileDataEnabledMethod = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dataService = context.getSystemService(Context.TELEPHONY_SERVICE);
                            getMobileDataEnabledMethod = dataService.getClass()
                                    .getDeclaredMethod("getDataEnabled");
                            setMobileDataEnabledMethod = dataService.getClass()
                                    .getDeclaredMethod("setDataEnabled", boolean.class);
                        } else {
                            dataService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            getMobileDataEnabledMethod = dataService.getClass()
                                    .getMethod("getMobileDataEnabled");
                            setMobileDataEnabledMethod = dataService.getClass()
                                    .getMethod("setMobileDataEnabled", boolean.class);
                        }
                        // The new data state is the negation of the current one. The same value is
                        // passed to the setter and to the toggle, so the icon follows the
                        // requested state.
                        final boolean newDataValue =
                                !((Boolean) getMobileDataEnabledMethod
                                        .invoke(dataService)).booleanValue();
                        setMobileDataEnabledMethod.invoke(dataService, newDataValue);
                        toggle.setState(context, newDataValue);
                        toggle.applyTriggers(context);
                        collapse = alwaysCollapse;
                    }
                } catch (Exception e) {
                    // The fallback is chosen by Android version: the internet connectivity panel
                    // on Android 10 and later, the data usage activity on Lollipop, and data
                    // roaming settings before that. If none of these starts, the phone app's
                    // settings are tried, and only then a toast.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startActivitySafely(context, new Intent(
                                    Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(
                                        new ComponentName("com.android.settings",
                                                "com.android.settings"
                                                        + ".Settings$DataUsageSummaryActivity"));
                                startActivitySafely(context, intent);
                            } else {
                                startActivitySafely(context, new Intent(
                                        Settings.ACTION_DATA_ROAMING_SETTINGS));
                            }
                        }
                    } catch (Exception e0) {
                        try {
                            startActivitySafely(context, new Intent(Intent.ACTION_MAIN).setComponent(
                                    new ComponentName("com.android.phone",
                                            "com.android.phone.Settings")));
                        } catch (ActivityNotFoundException anf) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Mobile data settings not found.",
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                break;
            }
            case 14: { // 4G settings
                Intent intent = new Intent(Intent.ACTION_MAIN)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.RadioInfo"));
                startActivitySafely(context, intent);
                // The radio info screen is opened every time, but the risk warning on InfoScreen
                // (screen 6) appears only on the first press. The "4GwarningShown" flag is stored
                // right afterwards, and only its presence is checked.
                if (!prefs.contains("4GwarningShown")) {
                    startActivitySafely(context, new Intent(context, InfoScreen.class)
                            .putExtra("screen", 6).putExtra
                                    ("msg",
                                            "Changing these settings may make your radio not " +
                                                    "working any more! Use at your own risk!"));
                    prefs.edit().putBoolean("4GwarningShown", true).apply();
                }
                break;
            }
            case 15: // Delayed Lock: toggle lock
                // isPackageInstalled checks intent actions, so the lock app counts as present when
                // an activity answers either of the two PREFERENCES actions. If neither is
                // answered, InfoScreen with screen 1 is opened and nothing is sent.
                if (!isPackageInstalled("de.prinomex.delayedlock.PREFERENCES", context) &&
                        !isPackageInstalled(
                                "de.prinomex.delayedlock.trial.PREFERENCES", context)) {
                    startActivitySafely(context, new Intent(context, InfoScreen.class)
                            .putExtra("screen", 1));
                } else {
                    // This app must hold the LOCK_UNLOCK permission. Without it a plain Exception
                    // is thrown, and ToggleTask shows it on InfoScreen with its message.
                    if (context.getPackageManager().checkPermission(
                            "de.prinomex.delayedlock.permission.LOCK_UNLOCK",
                            context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        throw new Exception(
                                "No permission to lock. Please install Delayed Lock first and " +
                                        "then Notification Toggle");
                    }
                    // The broadcast is limited to the de.prinomex.delayedlock2 package and carries
                    // the event "NotificationToggle".
                    context.sendBroadcast(new Intent("de.prinomex.delayedlock.intent.action.TOGGLELOCK")
                            .setPackage("de.prinomex.delayedlock2")
                            .putExtra("event", "NotificationToggle"));
                    collapse = alwaysCollapse;
                }
                break;
            case 16: // sound menu
                startActivitySafely(context, new Intent(context, SoundMenu.class));
                break;
            case 17: // wakelock
                // A double tap redirects to the screen timeout dialog in case 29; a single press
                // leaves the work to WakelockService.
                if (doubleTapped) {
                    runAction((byte) 29, context, alwaysCollapse, prefs, handler);
                    return;
                }
                context.startService(new Intent(context, WakelockService.class));
                collapse = alwaysCollapse;
                break;
            case 18: // camera
                // The standard still-image camera action is tried first. Each
                // ActivityNotFoundException, whether thrown by startActivitySafely while locked or
                // by startActivity, moves on to the next fixed camera component, and the chain
                // ends in a toast.
                try {
                    Intent cameraIntent =
                            new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivitySafely(context, cameraIntent);
                } catch (ActivityNotFoundException anf0) {
                    try {
                        Intent cameraIntent = new Intent(Intent.ACTION_MAIN)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setComponent(new ComponentName("com.google.android.camera",
                                        "com.android.camera.Camera"));
                        startActivitySafely(context, cameraIntent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            // HTC Sense
                            Intent cameraIntent =
                                    new Intent(Intent.ACTION_VIEW).setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .setComponent(
                                                    new ComponentName("com.htc.Camera",
                                                            "com.htc.Camera.Camera"));
                            startActivitySafely(context, cameraIntent);
                        } catch (ActivityNotFoundException e0) {
                            try {
                                // Motorola Blur
                                Intent cameraIntent =
                                        new Intent(Intent.ACTION_VIEW).setFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK)
                                                .setComponent(
                                                        new ComponentName("com.motorola.Camera",
                                                                "com.motorola.Camera.Camera"));
                                startActivitySafely(context, cameraIntent);
                            } catch (ActivityNotFoundException e2) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Camera activity not found!",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 19: // WiFi settings
                // The explicit WifiSettings component is tried first. If it fails for any reason,
                // the public Wi-Fi settings action is used, and a toast follows only if that also
                // finds no activity.
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK).setComponent(
                            new ComponentName("com.android.settings",
                                    "com.android.settings.wifi.WifiSettings"));
                    startActivitySafely(context, intent);
                } catch (Exception e) {
                    try {
                        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivitySafely(context, intent);
                    } catch (final ActivityNotFoundException anf) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "WiFi settings not found. Does your " +
                                                "device support this feature?", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            case 20: { // next wallpaper
                ToggleItem toggle;
                // The toggle is set back to off in both branches, so it works as a push button and
                // never stays on. When the action is not answered, InfoScreen with screen 2 is
                // opened instead of sending the broadcast.
                if (isPackageInstalled("de.prinomex.wallpaperChanger.SETTINGS", context)) {
                    context.sendBroadcast(new Intent("de.prinomex.wallpaperChanger.intent.NEXT")
                            .setPackage("de.prinomex.wallpaperChanger")
                            .putExtra("event", "NotificationToggle"));
                    toggle = ToggleRegistry
                            .getToggle(20, context);
                    toggle.setState(context, false);
                    toggle.applyTriggers(context);
                    collapse = alwaysCollapse;
                } else {
                    startActivitySafely(context, new Intent(context, InfoScreen.class)
                            .putExtra("screen", 2));
                    toggle = ToggleRegistry
                            .getToggle(20, context);
                    toggle.setState(context, false);
                    toggle.applyTriggers(context);
                }
                break;
            }
            case 21: // data roaming settings
                try {
                    if (doubleTapped) {
                        throw new IllegalStateException("double tabbed"); //goto catch
                    } else {
                        // A single press opens the data roaming settings. A double tap, or a
                        // failure to open them, goes to the phone app's settings component
                        // instead.
                        startActivitySafely(context,
                                new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception e0) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setComponent(new ComponentName("com.android.phone",
                                        "com.android.phone.Settings"));
                        startActivitySafely(context, intent);
                    } catch (ActivityNotFoundException anf) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Mobile data settings not found.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case 22: { // auto sync
                ToggleItem toggle = ToggleRegistry
                        .getToggle(22, context);
                if (toggle == null) return;
                boolean enabled;
                try {
                    if (doubleTapped) {
                        throw new IllegalStateException("double tabbed"); //goto catch
                    } else {
                        // The assignment inside the call stores the new master sync state in
                        // enabled, so the toggle receives the same value that was applied.
                        ContentResolver.setMasterSyncAutomatically(enabled = !toggle.on);
                        toggle.setState(context, enabled);
                        toggle.applyTriggers(context);
                        collapse = alwaysCollapse;
                    }
                } catch (Exception e) {
                    try {
                        startActivitySafely(context, new Intent(Settings.ACTION_SYNC_SETTINGS)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException anf) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Sync settings not found.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            case 23: // advanced WiFi settings
                try {
                    final Intent intent =
                            new Intent(Settings.ACTION_WIFI_IP_SETTINGS)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivitySafely(context, intent);
                } catch (final ActivityNotFoundException anf) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "WiFi advanced settings not found.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case 24: // Bluetooth settings
                try {
                    final Intent intent =
                            new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivitySafely(context, intent);
                } catch (ActivityNotFoundException anf) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Bluetooth settings not found.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case 25: // previous track
            case 26: // play / pause
            case 27: { // next track
                // Example: what 27 maps to KEYCODE_MEDIA_NEXT, 25 to KEYCODE_MEDIA_PREVIOUS, and
                // 26, the remaining case, to KEYCODE_MEDIA_PLAY_PAUSE.
                int keyCode = what == 27 ? KeyEvent.KEYCODE_MEDIA_NEXT :
                        what == 25 ? KeyEvent.KEYCODE_MEDIA_PREVIOUS :
                                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                // A key press is simulated as an ACTION_DOWN media button broadcast followed by an
                // ACTION_UP one. When "musicAppPackage" is unset, setPackage(null) leaves the
                // broadcasts unrestricted, so any receiver for media buttons can get them.
                String packageName = prefs.getString("musicAppPackage",
                        null);
                final Intent buttonDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonDownIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                buttonDownIntent.setPackage(packageName);
                context.sendOrderedBroadcast(buttonDownIntent, null);
                final Intent buttonUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonUpIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                buttonUpIntent.setPackage(packageName);
                context.sendOrderedBroadcast(buttonUpIntent, null);
                collapse = alwaysCollapse;
                break;
            }
            case 28: { // battery usage
                String settingsActivity = "com.android.settings.fuelgauge.PowerUsageSummary";
                // The public power usage action is tried first. On any failure the fuel gauge
                // settings component is started directly, and a toast follows only if that is
                // missing as well.
                try {
                    startActivitySafely(context, new Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    try {
                        Intent powerUseIntent = new Intent(Intent.ACTION_MAIN)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setComponent(new ComponentName("com.android.settings",
                                        settingsActivity));
                        startActivitySafely(context, powerUseIntent);
                    } catch (ActivityNotFoundException anf) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Battery usage activity not found.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            case 29: // screen timeout
                startActivitySafely(context, new Intent(context, ScreenTimeout.class));
                break;
            case 30: // brightness steps
                if (doubleTapped) {
                    runAction((byte) 5, context, alwaysCollapse, prefs,
                            handler);
                    return;
                } else {
                    // currentPercent is the current level converted to percent, plus one. The
                    // default shared preferences, not the prefs argument, supply the step list.
                    // After sorting, the step that follows currentPercent is taken, wrapping to
                    // the smallest value at the end of the list or whenever automatic mode is on.
                    // Example with the default "10,25,50,100,200" and a currentPercent of 30: the
                    // sorted list is [10,25,30,50,100,200], 30 sits at index 2, so newPercent is
                    // 50.
                    int currentPercent =
                            ToggleUtils.brightnessToPercent(
                                    Settings.System.getInt(context.getContentResolver(),
                                            Settings.System.SCREEN_BRIGHTNESS)) + 1;
                    boolean automatic = Settings.System.getInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ==
                            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                    List<Integer> valueList = new ArrayList<Integer>();
                    String[] settingsValues = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .getString("brightness_values", "10,25,50,100,200")
                            .split(",");
                    valueList.add(currentPercent);
                    // Entries that are not integers are skipped after their stack trace is
                    // printed, so a malformed list still works with its valid numbers.
                    for (String s : settingsValues) {
                        try {
                            valueList.add(Integer.valueOf(s));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    Collections.sort(valueList);
                    int newIndex = valueList.indexOf(currentPercent) + 1;
                    int newPercent =
                            automatic || newIndex >= valueList.size() ? valueList.get(0)
                                    : valueList.get(newIndex);
                    // A step of 200 means switching to automatic mode. newPercent becomes -1 so
                    // that the manual write below is skipped; if the mode cannot be written, the
                    // smallest step is used instead.
                    if (newPercent == 200) {
                        // setting the brightness mode to auto
                        try {
                            Settings.System.putInt(context.getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            newPercent = -1;
                        } catch (Exception e) {
                            newPercent = valueList.get(0);
                        }
                    }
                    // A manual level is converted back to a raw brightness value, written, and the
                    // mode forced to manual. BrigthnessChanger then receives the same raw value as
                    // "newBrightness".
                    if (newPercent > 0) {
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS,
                                ToggleUtils.percentToBrightness(newPercent));
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        startActivitySafely(context, new Intent(context,
                                BrigthnessChanger.class).putExtra("newBrightness",
                                ToggleUtils.percentToBrightness(newPercent)));
                    }
                    // collapse is false here, so the panel stays open after each step and the next
                    // press moves on to the following step.
                    collapse = false;
                }
                break;
            case 31: // data usage
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(
                            new ComponentName("com.android.settings",
                                    "com.android.settings" +
                                            ".Settings$DataUsageSummaryActivity"))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivitySafely(context, intent);
                } catch (ActivityNotFoundException anfe) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Data usage activity not found.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case 32: { // sync now
                // A double tap also opens the sync settings and forces the panel to collapse. In
                // both cases an expedited sync that ignores backoff is requested through startSync
                // with a null URI.
                if (doubleTapped) {
                    try {
                        startActivitySafely(context, new Intent(Settings.ACTION_SYNC_SETTINGS)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException anf) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Sync settings not found.",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    alwaysCollapse = true;
                }
                Bundle extras = new Bundle();
                extras.putBoolean("expedited", true);
                extras.putBoolean("ignore_backoff", true);
                context.getContentResolver().startSync(null, extras);
                collapse = alwaysCollapse;
                break;
            }
            case 33: // Bluetooth visibility
                if (doubleTapped) {
                    runAction((byte) 24, context, alwaysCollapse, prefs, handler);
                    return;
                }
                try {
                    startActivitySafely(context,
                            new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException anf) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    "Your device seems not to support toggling Bluetooth visibility",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case 34:
            case 35:
                // Codes 34 and 35 share one path: AreYouSureActivity receives the code as
                // "action". A double tap opens the shutdown menu in case 37 instead.
                if (doubleTapped) {
                    runAction((byte) 37, context, alwaysCollapse, prefs, handler);
                    return;
                }
                startActivitySafely(context,
                        new Intent(context, AreYouSureActivity.class).putExtra("action", what));
                break;
            case 36: // NFC
                // A double tap opens the NFC settings, collapses the panel directly and returns. A
                // single press tries NfcToggle.toggleNfc and falls back to the same screen. The
                // screen depends on the Android version: the NFC panel on Android 10 and later,
                // NFC settings from Jelly Bean, and wireless settings before that.
                if (doubleTapped) {
                    startActivitySafely(context, new Intent(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                    Settings.Panel.ACTION_NFC :
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                                            Settings.ACTION_NFC_SETTINGS :
                                            Settings.ACTION_WIRELESS_SETTINGS));
                    collapseStatusBar(context);
                    return;
                } else if (!NfcToggle.toggleNfc(context)) {
                    // command did not work, starting nfc settings
                    startActivitySafely(context, new Intent(
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                    Settings.Panel.ACTION_NFC :
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                                            Settings.ACTION_NFC_SETTINGS :
                                            Settings.ACTION_WIRELESS_SETTINGS));
                } else {
                    collapse = alwaysCollapse;
                }
                break;
            case 37: // shutdown menu
                startActivitySafely(context, new Intent(context, ShutdownMenu.class));
                break;
            case 38: // main toggle
                if (doubleTapped) {
                    // The return skips the final collapse check, so the panel is collapsed
                    // explicitly before returning.
                    startActivitySafely(context, new Intent(context, Main.class));
                    collapseStatusBar(context);
                    return;
                }
                // "main_-1" holds the main toggle's state; it is inverted here, and the panel
                // stays open afterwards.
                setMainEnabled(!prefs.getBoolean("main_-1", false), prefs, context);
                collapse = false;
                break;
            case 39: // cycles normal -> vibrate -> silent
                if (doubleTapped) {
                    runAction((byte) 16, context, alwaysCollapse, prefs,
                            handler);
                    return;
                } else {
                    final AudioManager audioManager =
                            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // The cycle runs normal (with zen off) to vibrate, vibrate to silent, and
                    // anything else back to normal. From Lollipop MR1 on, the step from vibrate to
                    // silent sets normal first and then silent.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                                    !LollipopHelper.isZenModeOn(context))) {
                        ToggleUtils.setRingerModeSafely(context, audioManager,
                                AudioManager.RINGER_MODE_VIBRATE);
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            ToggleUtils.setRingerModeSafely(context, audioManager,
                                    AudioManager.RINGER_MODE_NORMAL);
                        }
                        ToggleUtils.setRingerModeSafely(context, audioManager,
                                AudioManager.RINGER_MODE_SILENT);
                    } else {
                        ToggleUtils.setRingerModeSafely(context, audioManager,
                                AudioManager.RINGER_MODE_NORMAL);
                    }
                    // The Lollipop toggles receive the ringer mode read back after the change, not
                    // the mode that was requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // updating the Lollipop toggles as well
                        ToggleReceiver.applyToggleState(context, audioManager.getRingerMode());
                    }
                    collapse = false;
                }
                break;
            case 40: { // recent apps
                // Recent apps are toggled through the status bar service. The binder comes from
                // the hidden ServiceManager and is converted with asInterface of the first nested
                // class of IStatusBarService; toggleRecentApps is then invoked on the result. Any
                // reflection failure propagates to ToggleTask, and collapse stays true.
                Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                IBinder binder = (IBinder) serviceManagerClass.getMethod("getService", String.class)
                        .invoke(serviceManagerClass, "statusbar");
                Class<?> serviceClass = Class
                        .forName("com.android.internal.statusbar.IStatusBarService").getClasses()[0];
                Method asInterface = serviceClass.getMethod("asInterface", IBinder.class);
                serviceClass.getMethod("toggleRecentApps").invoke(asInterface.invoke(null, binder));
                break;
            }
            case 41: // Delayed Lock: lock now
                // Runs the same install and permission checks as case 15 but sends the LOCKNOW
                // action.
                if (!isPackageInstalled("de.prinomex.delayedlock.PREFERENCES", context) &&
                        !isPackageInstalled(
                                "de.prinomex.delayedlock.trial.PREFERENCES", context)) {
                    startActivitySafely(context, new Intent(context, InfoScreen.class)
                            .putExtra("screen", 1));
                } else {
                    if (context.getPackageManager().checkPermission(
                            "de.prinomex.delayedlock.permission.LOCK_UNLOCK",
                            context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        throw new Exception(
                                "No permission to lock. Please install Delayed Lock first and " +
                                        "then Notification Toggle");
                    }
                    context.sendBroadcast(new Intent("de.prinomex.delayedlock.intent.action.LOCKNOW")
                            .setPackage("de.prinomex.delayedlock2")
                            .putExtra("event", "NotificationToggle"));
                    collapse = alwaysCollapse;
                }
                break;
            case 42: // sync settings
                startActivitySafely(context, new Intent(Settings.ACTION_SYNC_SETTINGS)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case 43: { // alarm app
                // A stored alarm app, saved as an intent URI under "alarmApp", is launched first.
                // If no activity handles it, the fixed list below is tried in order until one
                // component starts.
                if (prefs.contains("alarmApp")) {
                    try {
                        startActivitySafely(context,
                                Intent.parseUri(prefs.getString("alarmApp", null), 0)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    } catch (ActivityNotFoundException anf) {
                        // fall back to the known alarm apps
                    }
                }
                String[][] alarmApps = {
                        {"com.google.android.deskclock", "com.android.deskclock.AlarmClock"},
                        {"com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                        {"com.android.deskclock", "com.android.deskclock.AlarmClock"},
                        {"com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                        {"com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"},
                        {"com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"},
                        {"com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer"}};
                boolean alarmAppStarted = false;
                // Each entry is a package and activity pair. The first pair that starts ends the
                // loop; if none starts, alarmAppStarted stays false and a short toast is posted.
                for (String[] alarmApp : alarmApps) {
                    try {
                        startActivitySafely(context, new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setComponent(new ComponentName(alarmApp[0], alarmApp[1])));
                        alarmAppStarted = true;
                        break;
                    } catch (ActivityNotFoundException anf) {
                        // try the next one
                    }
                }
                if (!alarmAppStarted) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Alarm app not found",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            }
            case 44: // Bluetooth tethering
                // A double tap opens the tethering settings and breaks, leaving collapse true; a
                // single press leaves the work to BtTetherService.
                if (doubleTapped) {
                    try {
                        startActivitySafely(context, new Intent(Intent.ACTION_MAIN)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setComponent(new ComponentName("com.android.settings",
                                        "com.android.settings.TetherSettings")));
                    } catch (ActivityNotFoundException anf) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Bluetooth-Tethering settings not found. " +
                                                "Does your device support this feature?",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }
                context.startService(new Intent(context, BtTetherService.class));
                collapse = alwaysCollapse;
                break;
            case 45: // home
                startActivitySafely(context, new Intent(Intent.ACTION_MAIN).addCategory(
                        Intent.CATEGORY_HOME));
                break;
            case 46: // rotation mode
                // Cycling the rotation mode is done by DeviceSettings, and the panel stays open
                // for the next press.
                DeviceSettings.cycleRotationMode(context);
                collapse = false;
                break;
            case 47: { // haptic feedback
                final ContentResolver cr = context.getContentResolver();
                // HAPTIC_FEEDBACK_ENABLED is flipped with (value + 1) % 2, and the toggle is set
                // on when the new value is 1.
                int newValue = (Settings.System.getInt(context.getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED) + 1)
                        % 2;
                Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED,
                        newValue);
                ToggleItem toggle = ToggleRegistry
                        .getToggle(47, context);
                toggle.setState(context, newValue == 1);
                toggle.applyTriggers(context);
                collapse = alwaysCollapse;
                break;
            }
            case 48: // VPN settings
                try {
                    final Intent intent =
                            new Intent("android.net.vpn.SETTINGS")
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // "android.net.vpn.SETTINGS" is a literal action string; if no activity
                    // answers it, the user sees a toast.
                    startActivitySafely(context, intent);
                } catch (final ActivityNotFoundException anf) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "VPN settings not found.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                // Codes above 48 are looked up in ToggleRegistry, and an AppToggle is launched and
                // always collapses the panel. Lower unmatched codes, such as the -99 used for a
                // missing extra, open AllMenue with the code as "ID" unless an earlier broadcast
                // with "all" set showAllMenu. Nothing in this class clears showAllMenu.
                if (what > 48) {
                    ToggleItem toggle = ToggleRegistry.getToggle(what, context);
                    if (toggle instanceof AppToggle) {
                        ((AppToggle) toggle).launch(context);
                        alwaysCollapse = true;
                    }
                    collapse = alwaysCollapse;
                } else if (!showAllMenu) {
                    startActivitySafely(context, new Intent(context, AllMenue.class)
                            .putExtra("ID", what));
                } else {
                    collapse = alwaysCollapse;
                }
                break;
        }
        if (collapse) {
            // This line is reached only through break. Cases that return early either collapse
            // themselves, delegate to a recursive runAction that ends here, or return on a missing
            // toggle without collapsing; exceptions skip it as well.
            collapseStatusBar(context);
        }
    }

    /**
     * Starts intent with FLAG_ACTIVITY_NEW_TASK so that it can be called from a non-activity
     * context. While the keyguard blocks input, it first checks that some activity resolves the
     * intent, then starts KeyguardDisabler with the target under "startintent". With no match it
     * throws ActivityNotFoundException, the same exception startActivity throws when unlocked, so
     * the callers' fallback chains work in both states.
     */
    static void startActivitySafely(final Context context, final Intent intent) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            // while locked, the activity is started through the KeyguardDisabler
            PackageManager manager = context.getPackageManager();
            List<ResolveInfo> apps = manager
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (apps.size() > 0) {
                context.startActivity(
                        new Intent(context, KeyguardDisabler.class).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("startintent", intent));
            } else {
                throw new ActivityNotFoundException();
            }
        } else {
            // addFlags changes the caller's intent object as well as starting it.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The device counts as rooted when a file named su exists in one of these directories; the
     * file is not run here.
     */
    private static boolean isRooted() {
        // looks for an su binary in the usual locations
        for (String path : new String[]{"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/"}) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * action is an intent action, not a package name. The result is true when at least one
     * activity handles that action.
     */
    private static boolean isPackageInstalled(String action, Context context) {
        Intent intent = new Intent(action);
        PackageManager manager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY restricts the result to activities that declare the default category,
        // the same ones an implicit startActivity could reach.
        List<ResolveInfo> apps = manager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (apps.size() > 0);
    }

    /**
     * Runs all commands in one su shell, one per line followed by "exit", and waits for the shell
     * to end. It returns false when no su file is found or any exception occurs while starting the
     * shell or writing to it; otherwise it returns true without reading the exit value. The
     * finally block closes the stream and destroys the process on every path.
     */
    private static boolean runRootCommands(String[] cmds) {
        if (isRooted()) {
            Process process = null;
            DataOutputStream os = null;
            try {
                process = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(process.getOutputStream());
                for (String tmpCmd : cmds) {
                    os.writeBytes(tmpCmd + "\n");
                    os.flush();
                }
                os.writeBytes("exit\n");
                os.flush();
                try {
                    // An interrupt while waiting is ignored, and the method still returns true.
                    process.waitFor();
                } catch (InterruptedException e) {
                }
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Time of the last press that was delayed for double-tap detection; it is set only on that
     * path and compared in onReceive.
     */
    private static long lastToggleTime = 0;
    /**
     * Written in onReceive when a second press arrives inside the window, and read later by
     * runAction on the worker thread. Each press that is not a double tap resets it to false.
     */
    private static boolean doubleTapped = false;
    /**
     * Code of the last press that was not dropped as a double tap; -1 before any press.
     */
    private static byte lastWhat = -1;
    /**
     * Codes whose first press is delayed by "double_tab_delay" so that a second press can turn it
     * into the double-tap action. Other codes run at once.
     */
    private static final List<Byte> DOUBLE_TAP_CODES = Arrays.asList((byte) 1, (byte) 2, (byte) 3,
            (byte) 6, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 17, (byte) 22, (byte) 30,
            (byte) 32, (byte) 33, (byte) 35, (byte) 34, (byte) 36, (byte) 38, (byte) 39, (byte) 44,
            (byte) 4, (byte) 21);
    /**
     * Set once a broadcast carries "all" = true; it only changes how unmatched codes up to 48 are
     * handled in runAction.
     */
    private static boolean showAllMenu = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras carries no code and is ignored entirely, with no vibration or
        // action.
        if (intent.getExtras() != null) {
            SharedPreferences prefs = context.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
            // The double-tap window in milliseconds, 250 unless configured; it serves both as the
            // comparison threshold and as the posting delay.
            int delay = prefs.getInt("double_tab_delay", 250);

            // Example with the 250 ms default: a first press of code 1 at t=0 is posted to run at
            // t=250. A second press of code 1 at t=100 sets doubleTapped and returns, so the
            // delayed run at t=250 performs the double-tap action. A press at t=300 is past the
            // window and counts as a new press.
            boolean samePressWithinThreshold =
                    System.currentTimeMillis() - lastToggleTime < delay &&
                            lastWhat == intent.getByteExtra("what", (byte) -99);
            if (doubleTapped = samePressWithinThreshold) {
                return;
            }

            lastWhat = intent.getByteExtra("what", (byte) -99);
            // Haptic feedback runs before the action is posted, so the user feels the press even
            // when the action is delayed.
            if (prefs.getBoolean("haptic", false)) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(prefs.getInt("vibration_duration", 100));
            }
            if (intent.getBooleanExtra("all", false)) {
                showAllMenu = true;
            }
            // The Handler is bound to the thread running onReceive; both the launcher and the
            // toasts from runAction are posted through it.
            final Handler handler = new Handler();
            final ToggleLauncher toggleLauncher =
                    new ToggleLauncher(this, intent, context, prefs, handler);
            // Only codes with a double-tap action are delayed, and only when the "double_tab"
            // preference is on. The time is recorded so that a second press can be compared
            // against it.
            if (prefs.getBoolean("double_tab", false) &&
                    DOUBLE_TAP_CODES.contains(intent.getByteExtra("what", (byte) -99))) {
                lastToggleTime = System.currentTimeMillis();
                handler.postDelayed(toggleLauncher, delay);
            } else {
                handler.post(toggleLauncher);
            }
        }
    }

    /**
     * StatusBarManager is hidden, so collapsing is done by reflection: collapsePanels from Android
     * 4.2, collapse before that. Any failure leaves the panel open without notice.
     */
    static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusBarManager.getMethod("collapsePanels");
            } else {
                collapse = statusBarManager.getMethod("collapse");
            }
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            // collapsing is not possible on this device
        }
    }

    /**
     * Stores the main toggle state with commit, which writes synchronously before the following
     * steps run. Enabling reloads ToggleRegistry and refreshes all notifications. Disabling
     * cancels the notification with id 147 and applies only the main toggle's triggers.
     */
    static void setMainEnabled(boolean mainEnabled, SharedPreferences prefs, Context context) {
        prefs.edit().putBoolean("main_-1", mainEnabled).commit();
        ToggleItem mainToggle = ToggleRegistry.getToggle(38, context);
        if (mainToggle != null) {
            mainToggle.setState(context, mainEnabled);
        }
        if (mainEnabled) {
            ToggleRegistry.reload(context);
            ToggleNotification.refreshAll(context);
        } else {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(147);
            if (mainToggle != null) {
                mainToggle.applyTriggers(context);
            }
        }
    }
}
