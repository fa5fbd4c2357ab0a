/*
 * Keeps toggle states in step with settings changed outside the app, using content observers on
 * Settings.System and Settings.Global. registerObservers attaches an observer only when none of
 * that kind exists and the current toggle list has a toggle it needs; unregisterObservers detaches
 * both and clears them. On any change under the watched URI, an observer walks every toggle,
 * rereads the matching setting, stores the new state through the ToggleItem setters, then
 * refreshes all notifications. Both observers live in static fields shared by all callers.
 */
package de.prinomex.notificationToggle;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import de.prinomex.notificationToggle.m.DeviceSettings;
import de.prinomex.notificationToggle.m.GlobalSettingsHelper;
import de.prinomex.notificationToggle.l.ToggleUtils;

public class ToggleObservers {

    /**
     * Toggle ids whose state is read from Settings.System; any one of them in the list makes the
     * system observer necessary.
     */
    private static final byte[] systemSettingTypes =
            new byte[]{5, 6, 30, 7, 46, 47, 29};
    /**
     * Toggle ids that need the global observer, which is only registered on API 17 and later.
     */
    private static final byte[] mobileDataTypes = new byte[]{13, 21};

    private static ContentObserver systemObserver;
    private static ContentObserver globalObserver;

    /**
     * True when registerObservers would attach at least one observer for the current list: a
     * system-setting toggle on any version, or a mobile-data toggle on API 17 and later.
     */
    public static boolean needsObservers(Context context) {
        List<ToggleItem> notificationToggles = ToggleRegistry.getToggles(context);
        return hasSystemSettingToggle(notificationToggles) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                        hasMobileDataToggle(notificationToggles)) ||
                hasGlobalToggle(notificationToggles);
    }

    private static boolean hasMobileDataToggle(final List<ToggleItem> notificationToggles) {
        for (ToggleItem toggle : notificationToggles) {
            for (byte type : mobileDataTypes) {
                if (toggle.id == type) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasGlobalToggle(final List<ToggleItem> notificationToggles) {
        return false;
    }

    /**
     * Each field is nulled after unregistering, so a later registerObservers creates a new
     * observer instead of skipping it.
     */
    static void unregisterObservers(final Context context) {
        if (systemObserver != null) {
            context.getContentResolver().unregisterContentObserver(systemObserver);
            systemObserver = null;
        }
        if (globalObserver != null) {
            context.getContentResolver().unregisterContentObserver(globalObserver);
            globalObserver = null;
        }
    }

    private static boolean hasSystemSettingToggle(final List<ToggleItem> notificationToggles) {
        for (ToggleItem toggle : notificationToggles) {
            for (byte type : systemSettingTypes) {
                if (toggle.id == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An observer kind that is already registered is left alone, so repeated calls attach no
     * duplicates.
     */
    static void registerObservers(final Context context) {
        List<ToggleItem> notificationToggles = ToggleRegistry.getToggles(context);
        if (systemObserver == null &&
                hasSystemSettingToggle(notificationToggles)) {
            systemObserver = new ContentObserver(null) {
                @Override
                public void onChange(final boolean selfChange) {
                    super.onChange(selfChange);
                    // The toggle list is read anew on every change, so toggles added after
                    // registration are updated too.
                    for (ToggleItem toggle : ToggleRegistry.getToggles(context)) {
                        // When a setting cannot be read, for example getInt without a default
                        // throws on a missing value, only this toggle is skipped and keeps its
                        // stored state.
                        try {
                            switch (toggle.id) {
                                case 5:
                                case 6:
                                case 30:
                                    // Toggles 5, 6 and 30 show Auto when the brightness mode is
                                    // automatic, otherwise the manual level converted to a
                                    // percent; a missing mode setting counts as manual.
                                    if (Settings.System
                                            .getInt(context.getContentResolver(),
                                                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                                                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ==
                                            Settings.System
                                                    .SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                                        toggle.setStateWithText(context, true, "Auto");
                                    } else {
                                        int brightness = Settings.System
                                                .getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                        int percentage =
                                                ToggleUtils.brightnessToPercent(brightness);
                                        toggle.setStateWithText(context, false, percentage + "%");
                                    }
                                    break;
                                case 7:
                                case 46:
                                    // Toggles 7 and 46 show Auto while accelerometer rotation is
                                    // on; otherwise the text comes from the rotation mode, 0° for
                                    // mode 2 and 90° for any other.
                                    if (Settings.System
                                            .getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) ==
                                            1) {
                                        toggle.setStateWithText(context, true, "Auto");
                                    } else {
                                        int rotationMode = DeviceSettings.getRotationMode(context);
                                        toggle.setStateWithText(context, false, rotationMode == 2 ? "0°" : "90°");
                                    }
                                    break;
                                case 29: {
                                    // The timeout is read in milliseconds and shown in minutes
                                    // when it is a whole number of minutes: 120000 gives 2 min,
                                    // 45000 gives 45 sec, 90000 gives 90 sec. The on state is
                                    // kept; only the text changes.
                                    int sleep = Settings.System.getInt(context.getContentResolver(),
                                            Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
                                    String text = sleep % 60 == 0 ? (sleep / 60) + " min" : sleep + " sec";
                                    toggle.setStateWithText(context, toggle.on, text);
                                }
                                break;
                                case 47:
                                    // Toggle 47 mirrors haptic feedback and is on only when the
                                    // setting equals 1.
                                    toggle.setState(context, Settings.System
                                            .getInt(context.getContentResolver(),
                                                    Settings.System.HAPTIC_FEEDBACK_ENABLED) == 1);
                                    break;
                            }
                        } catch (Exception e) {
                            // just ignore
                        }
                    }
                    // Runs once per change, after all toggles are updated, not once per toggle.
                    ToggleNotification.refreshAll(context);
                }
            };
            context.getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true,
                    systemObserver);
        }
        // Registered only for mobile-data toggles on API 17 and later, but once present it also
        // updates any Wi-Fi, airplane-mode and Bluetooth toggles it finds.
        if (globalObserver == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                hasMobileDataToggle(notificationToggles)) {
            globalObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    for (ToggleItem toggle : ToggleRegistry.getToggles(context)) {
                        try {
                            switch (toggle.id) {
                                case 1:
                                case 19:
                                case 23:
                                    toggle.setState(context,
                                            GlobalSettingsHelper.getGlobalInt(context.getContentResolver(),
                                                    Settings.Global.WIFI_ON) == 1);
                                    break;
                                case 8:
                                    toggle.setState(context, GlobalSettingsHelper
                                            .getGlobalInt(context.getContentResolver(),
                                                    Settings.Global.AIRPLANE_MODE_ON) ==
                                            1);
                                    break;
                                case 13:
                                case 21:
                                    // Mobile data state comes from getMobileDataEnabled, called
                                    // through reflection on the connectivity service; if that
                                    // fails, the catch leaves this toggle unchanged. These toggles
                                    // also refresh the notifications they trigger.
                                    Object cm = context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    boolean state = (Boolean) cm.getClass()
                                            .getMethod("getMobileDataEnabled")
                                            .invoke(cm);
                                    toggle.setState(context, state);
                                    toggle.applyTriggers(context);
                                    break;
                                case 2:
                                case 24:
                                    toggle.setState(context,
                                            GlobalSettingsHelper.getGlobalInt(context.getContentResolver(),
                                                    Settings.Global.BLUETOOTH_ON) == 1);
                                    break;
                            }
                        } catch (Exception e) {
                            // just ignore
                        }
                    }
                    ToggleNotification.refreshAll(context);
                }
            };
            // Passing true also reports changes to descendant URIs, so a change to any single
            // global setting reaches this observer.
            context.getContentResolver().registerContentObserver(
                    Settings.Global.CONTENT_URI, true, globalObserver);
        }
    }
}
