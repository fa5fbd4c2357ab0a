/*
 * Keeps toggle states in step with device settings by running as a sticky background service that
 * watches the system table and, from API 17, the global settings table. On each start it reads the
 * configured toggles from ToggleRegistry and registers a ContentObserver for a table only if some
 * toggle id maps to that table. The observers are kept in static fields so repeated starts do not
 * register them twice. When a watched table changes, its observer re-reads every toggle, updates
 * each through ToggleItem, then calls ToggleNotification.refreshAll once. onDestroy unregisters
 * both observers, and removing the app's task schedules a restart half a second later.
 */
package de.prinomex.notificationToggle;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Surface;

import android.view.WindowManager;
import de.prinomex.notificationToggle.m.GlobalSettingsHelper;

import java.lang.reflect.Method;
import java.util.List;

public class SettingsObserver extends Service {

    /**
     * Static, so they outlive a single Service instance in the process; a non-null value means
     * that observer is registered, which the null checks in onStartCommand rely on.
     */
    private static ContentObserver systemObserver, globalObserver;

    /**
     * Ids handled by the system-table observer's switch; must match its case labels, or
     * containsSystemSettingType decides wrongly whether to register it.
     */
    private static final byte[] systemSettingTypes = new byte[]{5, 6, 30, 7, 46, 47, 29};
    /**
     * Together with radioTypes, these are the ids handled by the global-table observer's switch
     * and decide whether that observer is registered.
     */
    private static final byte[] mobileDataTypes = new byte[]{13, 21};
    private static final byte[] radioTypes = new byte[]{1, 23, 19, 2, 24, 8};

    @Override
    public IBinder onBind(final Intent intent) {
        // Started, not bound, so binding is refused by returning null.
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregistering and clearing both fields lets the next onStartCommand register fresh
        // observers; without the reset the null checks would skip registration while nothing is
        // listening.
        if (systemObserver != null) {
            getContentResolver().unregisterContentObserver(systemObserver);
            systemObserver = null;
        }
        if (globalObserver != null) {
            getContentResolver().unregisterContentObserver(globalObserver);
            globalObserver = null;
        }
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTaskRemoved(final Intent rootIntent) {
        // called when the user removes the app's task - restart the service shortly after
        super.onTaskRemoved(rootIntent);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so the restart may wait until it is awake; request code 0
        // with no flags reuses one PendingIntent, so a later alarm replaces an earlier one.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
                PendingIntent.getService(this, 0, new Intent(this, SettingsObserver.class), 0));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This list is read only to decide which observers are needed; each observer fetches the
        // list again on every change, so it sees toggles added after registration.
        final List<ToggleItem> items = ToggleRegistry.getToggles(this);
        // Registration happens at most once while the static field is set, even though
        // onStartCommand runs on every startService call.
        if (systemObserver == null && containsSystemSettingType(items)) {
            systemObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    for (ToggleItem ti : ToggleRegistry.getToggles(SettingsObserver.this)) {
                        // Each toggle is wrapped separately, so one failing read does not stop the
                        // others, and ToggleNotification still runs after the loop.
                        try {
                            switch (ti.id) {
                                case 5:
                                case 6:
                                case 30:
                                    // The mode is read with manual as default, so a missing
                                    // setting or an API level below Froyo falls through to the
                                    // percentage branch.
                                    boolean auto = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
                                            Settings.System
                                                    .getInt(getContentResolver(),
                                                            Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ==
                                                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
                                    if (auto) {
                                        ti.setStateWithText(SettingsObserver.this, true, "Auto");
                                    } else {
                                        // Scales 0 to 255 to a percentage, e.g. 128 * 100 / 255f =
                                        // 50.196, rounded to 50%. Without a default, a missing
                                        // setting throws Settings.SettingNotFoundException, which
                                        // the catch around this toggle logs.
                                        int b = Math.round(
                                                Settings.System.getInt(getContentResolver(),
                                                        Settings.System.SCREEN_BRIGHTNESS) * 100 /
                                                        255f);
                                        ti.setStateWithText(SettingsObserver.this, false, b + "%");
                                    }
                                    break;
                                case 7:
                                case 46:
                                    boolean autoRotate =
                                            (Settings.System.getInt(getContentResolver(),
                                                    Settings.System.ACCELEROMETER_ROTATION) ==
                                                    1);
                                    if (autoRotate) {
                                        ti.setStateWithText(SettingsObserver.this, true, "Auto");
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        // When auto-rotation is off, ROTATION_0 and ROTATION_180 are
                                        // shown as "0°" and the other rotations as "90°".
                                        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                                        ti.setStateWithText(SettingsObserver.this, false,
                                                rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? "0°" : "90°");
                                    } else {
                                        // Below Honeycomb only the off state is set, with no angle
                                        // text.
                                        ti.setStateWithText(SettingsObserver.this, false, null);
                                    }
                                    break;
                                case 29:
                                    int sTimeout = Settings.System.getInt(getContentResolver(),
                                            Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
                                    // Seconds come from integer division, so any millisecond
                                    // remainder is dropped; whole minutes show as minutes: 120000
                                    // ms gives 120 s and "2 min", 90000 ms gives 90 s and "90
                                    // sec".
                                    String t = sTimeout % 60 == 0 ?
                                            sTimeout / 60 + " min" : sTimeout + " sec";
                                    // The timeout toggle has no on/off state, so it passes its own
                                    // on state to keep the current state.
                                    ti.setStateWithText(SettingsObserver.this, ti.on, t);
                                    break;
                                case 47:
                                    ti.setState(SettingsObserver.this,
                                            Settings.System
                                                    .getInt(getContentResolver(),
                                                            Settings.System.HAPTIC_FEEDBACK_ENABLED) ==
                                                    1);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs once after all toggles, whether or not any read failed, so the
                    // notification reflects every update in one pass.
                    ToggleNotification.refreshAll(SettingsObserver.this);
                }
            };
            // With descendants included, a change to any row under the system table fires
            // onChange, and each such change re-reads all matching toggles, not only the one that
            // changed.
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, systemObserver);
        }

        // Settings.Global exists only from API 17 on. This observer refreshes the mobile data,
        // wifi, bluetooth and airplane toggles, so it is registered when one of them exists.
        if (globalObserver == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (containsMobileDataType(items) || containsRadioType(items))) {
            globalObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    for (ToggleItem ti : ToggleRegistry.getToggles(SettingsObserver.this)) {
                        try {
                            switch (ti.id) {
                                case 13:
                                case 21:
                                    try {
                                        // mobile data state is only available through reflection
                                        final Object cm = getSystemService(Context.CONNECTIVITY_SERVICE);
                                        // A failure in the lookup, the invoke or the Boolean cast
                                        // is swallowed by the inner catch, so the toggle keeps its
                                        // previous state and no triggers run.
                                        Method m = cm.getClass().getMethod("getMobileDataEnabled");
                                        boolean enabled = (Boolean) m.invoke(cm);
                                        // Only this case chains applyTriggers on the result of
                                        // setState; the other global cases only set state.
                                        ti.setState(SettingsObserver.this, enabled).applyTriggers(SettingsObserver.this);
                                    } catch (final Exception e) {
                                    }
                                    break;
                                case 1:
                                case 19:
                                case 23:
                                    // Ids 1, 19 and 23 all read the same setting and count as on
                                    // only when the value is exactly 1.
                                    ti.setState(SettingsObserver.this, GlobalSettingsHelper
                                            .getGlobalInt(getContentResolver(), Settings.Global.WIFI_ON) ==
                                            1);
                                    break;
                                case 2:
                                case 24:
                                    ti.setState(SettingsObserver.this, GlobalSettingsHelper
                                            .getGlobalInt(getContentResolver(),
                                                    Settings.Global.BLUETOOTH_ON) == 1);
                                    break;
                                case 8:
                                    ti.setState(SettingsObserver.this, GlobalSettingsHelper
                                            .getGlobalInt(getContentResolver(),
                                                    Settings.Global.AIRPLANE_MODE_ON) == 1);
                                    break;
                            }
                        } catch (Exception e) {
                            // something crashed - well, we'll just ignore that I guess..
                            e.printStackTrace();
                        }
                    }
                    ToggleNotification.refreshAll(SettingsObserver.this);
                }
            };
            getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true, globalObserver);
        }
        // START_STICKY asks the system to recreate the service after killing it; onStartCommand
        // then runs again, possibly with a null intent, which this method never reads.
        return Service.START_STICKY;
    }

    /**
     * Returns true on the first toggle whose id appears in the array; an empty list gives false,
     * so no observer is registered for that table.
     */
    private static boolean containsSystemSettingType(List<ToggleItem> items) {
        for (ToggleItem ti : items) {
            for (byte b : systemSettingTypes) {
                if (ti.id == b) return true;
            }
        }
        return false;
    }

    private static boolean containsMobileDataType(List<ToggleItem> items) {
        for (ToggleItem ti : items) {
            for (byte b : mobileDataTypes) {
                if (ti.id == b) return true;
            }
        }
        return false;
    }

    private static boolean containsRadioType(List<ToggleItem> items) {
        for (ToggleItem ti : items) {
            for (byte b : radioTypes) {
                if (ti.id == b) return true;
            }
        }
        return false;
    }

    /**
     * Applies the tests onStartCommand uses, including the API 17 gate for the global table, so a
     * caller can tell whether starting the service would register any observer.
     */
    public static boolean needsObserving(Context context) {
        List<ToggleItem> items = ToggleRegistry.getToggles(context);
        return containsSystemSettingType(items) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (containsMobileDataType(items) || containsRadioType(items)))
                || containsExtraType(items);
    }

    private static boolean containsExtraType(List<ToggleItem> items) {
        return false;
    }

}
