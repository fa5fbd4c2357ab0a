/*
 * Builds and caches the list of toggles that are shown in the notifications, on wear and in tiles.
 * Built-in toggles with ids 1 to 48 come from a switch that checks device features and Android
 * versions. Custom toggles come from ToggleDatabase rows, with their ids shifted past 48.
 * Per-toggle settings are read from the "NotificationToggle" shared preferences: placement flags,
 * icon paths, order, last status and status text. loadToggles either fills a fresh complete list,
 * or rebuilds the shared cachedToggles list in place with only the toggles enabled somewhere and
 * sorts it. Every public method that touches cachedToggles does so inside synchronized(lock),
 * while getToggleMap works on its own list and never reads the cache.
 */
package de.prinomex.notificationToggle;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import de.prinomex.notificationToggle.m.DeviceSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ToggleRegistry {

    /**
     * Returns every built-in toggle this device supports, keyed by id, whether or not it is
     * enabled anywhere. It also adds every custom row unless the purchase check in loadToggles
     * returns early. The items are newly created, so changing them does not affect cachedToggles.
     */
    public static HashMap<Byte, ToggleItem> getToggleMap(final Context c) {
        final HashMap<Byte, ToggleItem> hashMap = new HashMap<Byte, ToggleItem>(53);
        for (ToggleItem toggle : loadToggles(c, true)) hashMap.put(toggle.id, toggle);
        return hashMap;
    }

    /**
     * Loads the cache lazily on first use; with a null context and an empty cache, the result is
     * simply an empty list. The returned ArrayList is a shallow copy, so callers can iterate it
     * without holding lock, but its items are the cached instances themselves.
     */
    public static List<ToggleItem> getToggles(final Context c) {
        synchronized (lock) {
            if (cachedToggles.isEmpty() && c != null) loadToggles(c, false);
            return new ArrayList<ToggleItem>(cachedToggles);
        }

    }

    /**
     * Does a linear search of the cache, comparing the int id with each item's byte id. A custom
     * toggle is found by its shifted id, which is its database id plus 48. Returns null for ids
     * not cached, such as a built-in that is unsupported or disabled in every place.
     */
    public static ToggleItem getToggle(final int id, final Context c) {
        synchronized (lock) {
            if (cachedToggles.isEmpty() && c != null) loadToggles(c, false);
            for (ToggleItem toggle : cachedToggles) if (toggle.id == id) return toggle;
            return null;
        }
    }

    public static void removeToggle(final int id, final Context c) {
        // Custom toggles are numbered 48 above their database id, so toggle id 50 maps to database
        // row 2. Any id of 48 or below is a built-in and returns here without any change.
        final int customId = id - 48;
        if (customId <= 0) return;
        // The database delete runs outside lock; only the cache rebuild below is synchronized.
        ToggleDatabase db = ToggleDatabase.getInstance(c);
        db.deleteCustomToggle(customId);
        db.close();
        synchronized (lock) {
            // Rebuilds the cache so it no longer holds the deleted toggle by the time
            // ToggleNotification.refreshAll runs.
            loadToggles(c, false);
        }
        ToggleNotification.refreshAll(c);
        // The custom icon is stored as "<database id>.png" in the app's external files directory.
        // It is deleted only while external storage is mounted; otherwise the file stays behind.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            new File(c.getExternalFilesDir(null), customId + ".png").delete();
        }
    }

    /**
     * Clears and refills cachedToggles in place, so lists already handed out by getToggles keep
     * their old contents.
     */
    public static void reload(Context c) {
        synchronized (lock) {
            loadToggles(c, false);
        }
    }

    /**
     * Has the same effect as reload: a non-complete load returns cachedToggles itself, so this
     * assignment stores the same list object again.
     */
    public static void refresh(Context c) {
        synchronized (lock) {
            cachedToggles = loadToggles(c, false);
        }
    }

    /**
     * With complete true, builds a new list of every supported built-in toggle and every custom
     * row. With complete false, empties cachedToggles, refills it with only the toggles enabled in
     * some place, and sorts it. Callers must hold lock when complete is false, because the shared
     * list is mutated.
     */
    private static List<ToggleItem> loadToggles(Context c, final boolean complete) {
        List<ToggleItem> toggles =
                complete ? new ArrayList<ToggleItem>(58) : cachedToggles;
        // The shared list is emptied and refilled rather than replaced, so cachedToggles keeps
        // pointing at the same object.
        if (!complete) toggles.clear();
        ToggleItem t;
        final SharedPreferences sp = c.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
        // Ids 1 to 48 are exactly the cases createToggle knows; the byte loop variable also
        // indexes defaultOrder.
        for (byte id = 1; id <= 48; id++) {
            // A built-in toggle is cached if it is enabled in at least one place: the first
            // notification, the second one, wear or a tile.
            if (complete || sp.getBoolean("toggle_" + id, false) ||
                    sp.getBoolean("toggle2_" + id, false) ||
                    sp.getBoolean("togglewear_" + id, false) ||
                    c.getSharedPreferences("qsTiles", Context.MODE_PRIVATE).getAll().containsValue((int) id)) {
                // The stored order falls back to defaultOrder[id]: for example, id 2 defaults to 4
                // and id 38 to 99. The icon paths are null when no custom icon was saved.
                t = createToggle(c, id, sp.getBoolean("toggle_" + id, false)
                        , sp.getBoolean("toggle2_" + id, false),
                        sp.getBoolean("togglewear_" + id, false),
                        sp.getString("icon_" + id, null),
                        sp.getString("icon_off_" + id, null),
                        (byte) sp.getInt("order_" + id, defaultOrder[id]));
                // A null result means the device or Android version does not support this toggle,
                // so it is skipped even in a complete load.
                if (t != null) {
                    // Only items whose labelOnly flag is false restore their on state from
                    // "<id>_status", which defaults to off.
                    if (!t.labelOnly)
                        t.on = sp.getBoolean(id + "_status", false);
                    // The status text is read from "<id>_text". Only id 28, the battery toggle,
                    // defaults to "level" when nothing is saved; every other id defaults to null.
                    t.statusText = sp.getString(id + "_text", id == 28 ? "level" : null);
                    toggles.add(t);
                }
            }
        }
        final ToggleDatabase db = ToggleDatabase.getInstance(c);
        // When the database reports a purchase for "48", the method returns here: no custom
        // toggles are added and the list is not sorted.
        if (db.hasPurchase(String.valueOf(48))) return toggles;
        // Columns are read by position below: 0 id, 1 aio1, 2 aio2, 3 shortcut, 4 name, 5 package,
        // 6 icon, 7 ord, 8 status, 9 wear. A complete load passes no selection and gets every row.
        // A cache load keeps only rows enabled in the first or second notification, on wear or as
        // a tile.
        final Cursor cursor = db.queryCustom(
                new String[]{"id", "aio1", "aio2", "shortcut",
                        "name", "package", "icon", "ord",
                        "status", "wear"}, complete ? null :
                        "aio1 = '1' OR aio2 = '1' OR wear = '1' OR tile = '1'");
        // moveToFirst is false for an empty result, so no custom toggles are added in that case.
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // A shortcut value of 1 builds a UriToggle, and any other value builds an
                // AppToggle. Both receive the same name, package, aio1, aio2, wear, icon, ord and
                // status values.
                if (cursor.getInt(3) == 1) {
                    // Database id 1 becomes toggle id 49. The byte cast wraps for database ids
                    // above 79: for example, 80 + 48 = 128 becomes -128. The ord value is narrowed
                    // to a byte in the same way.
                    t = new UriToggle(c, (byte) (cursor.getInt(0) + 48),
                            cursor.getString(4), cursor.getString(5), cursor.getInt(1) == 1,
                            cursor.getInt(2) == 1, cursor.getInt(9) == 1, cursor.getString(6),
                            (byte) cursor.getInt(7), cursor.getString(8));
                } else {
                    t = new AppToggle(c, (byte) (cursor.getInt(0) + 48),
                            cursor.getString(4), cursor.getString(5), cursor.getInt(1) == 1,
                            cursor.getInt(2) == 1, cursor.getInt(9) == 1, cursor.getString(6),
                            (byte) cursor.getInt(7), cursor.getString(8));
                }
                // Custom toggles get no device-support check, unlike the built-ins, so every
                // returned row is added.
                toggles.add(t);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        // Only the cache is sorted, using ToggleItem's natural ordering. A complete list keeps the
        // built-ins in id order, followed by the custom rows in the order the query returned them.
        if (!complete) Collections.sort(cachedToggles);
        return toggles;
    }

    /**
     * Guards cachedToggles. Each public method that reads or rebuilds the cache does so inside
     * synchronized(lock).
     */
    private static final Object lock = new Object();
    /**
     * Holds only the toggles enabled somewhere, sorted. loadToggles clears and reuses this same
     * list object rather than replacing it.
     */
    private static List<ToggleItem> cachedToggles = new ArrayList<ToggleItem>(12);
    // default order position, indexed by toggle id
    private static final byte[] defaultOrder = new byte[]
            {
                    0, 1, 4, 6, 7, 9, 10, 14, 15, 16,
                    24, 17, 23, 18, 25, 26, 8, 13, 27, 2,
                    28, 19, 20, 3, 5, 29, 30, 31, 22, 12,
                    11, 19, 21, 5, 32, 33, 22, 34, 99, 7,
                    35, 26, 21, 43, 24, 35, 14, 8, 25};

    /**
     * Get an instance of a toggle for the specified id and state and the setting defined in the
     * preferences
     *
     * @param c       the context, for checking the device features
     * @return an instance of the toggle or null if the id is unknown / device does not support
     */
    private static ToggleItem createToggle(final Context c, final byte id,
                                           final boolean aio,
                                           final boolean aio2, final boolean wear,
                                           String iconOn, String iconOff, final byte order) {
        // Each case either returns null, when the device lacks a feature or the Android version is
        // out of range, or builds the item. The shared tail after the switch then applies the
        // saved icon paths.
        PackageManager pm = c.getPackageManager();
        ToggleItem t;
        // Ids outside 1 to 48 fall to the default case and return null.
        switch (id) {
            case 1:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) return null;
                t = new ToggleItem(id, R.string.wifi, R.drawable.wifi, R.drawable.wifi, false,
                        aio, aio2, wear, order);
                break;
            case 2:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return null;
                t = new ToggleItem(id, R.string.bluetooth, R.drawable.bt, R.drawable.bt, false
                        , aio, aio2, wear, order);
                break;
            case 3:
                // Before Honeycomb the vibrator check is skipped and the toggle is always offered.
                // From Honeycomb on, DeviceSettings.hasVibrator must return true. Cases 39 and 47
                // use the same rule.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                        || DeviceSettings.hasVibrator(c)) {
                    t = new ToggleItem(id, R.string.sound_vibration,
                            R.drawable.sound, R.drawable.vibrate, false, aio, aio2, wear, order);
                } else
                    return null;
                break;
            case 4:
                t = new ToggleItem(id, R.string.sound_silent, R.drawable.sound,
                        R.drawable.sound_off, false, aio, aio2, wear, order);
                break;
            case 5:
                t = new ToggleItem(id, R.string.brightness_menu, R.drawable.brightness,
                        R.drawable.brightness, false, aio, aio2, wear, order);
                break;
            case 6:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) return null;
                t = new ToggleItem(id, R.string.brightness_mode, R.drawable.brightness,
                        R.drawable.brightness, false, aio, aio2, wear, order);
                break;
            case 7:
                t = new ToggleItem(id, R.string.rotation, R.drawable.rotation,
                        R.drawable.rotation, false, aio, aio2, wear, order);
                break;
            case 8:
                t = new ToggleItem(id, R.string.flight_mode, R.drawable.airplane,
                        R.drawable.airplane, false, aio, aio2, wear, order);
                break;
            case 9:
                t = new ToggleItem(id, R.string.flashlight, R.drawable.flashlight,
                        R.drawable.flashlight, false, aio, aio2, wear, order);
                break;
            case 10:
                t = new ToggleItem(id, R.string.usb_tethering, R.drawable.usb,
                        R.drawable.usb, false, aio, aio2, wear, order);
                break;
            case 11:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) return null;
                t = new ToggleItem(id, R.string.gps, R.drawable.gps, R.drawable.gps, false,
                        aio, aio2, wear, order);
                break;
            case 12:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) return null;
                t = new ToggleItem(id, R.string.wifi_tethering, R.drawable.wifi_tether,
                        R.drawable.wifi_tether, false, aio, aio2, wear, order);
                break;
            case 13:
                t = new ToggleItem(id, R.string.mobile_data, R.drawable.mobile_data,
                        R.drawable.mobile_data, false, aio, aio2, wear, order);
                break;
            case 14:
                t = new ToggleItem(id, R.string.radioinfo, R.drawable.fourg,
                        R.drawable.fourg, true, aio, aio2, wear, order);
                break;
            case 15:
                // This toggle is offered only up to Android M; case 41 uses the same limit.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    t = new ToggleItem(id, R.string.lockscreen, R.drawable.lock,
                            R.drawable.lock_off, false, aio, aio2, wear, order);
                } else return null;
                break;
            case 16:
                t = new ToggleItem(id, R.string.sound_menu, R.drawable.sound, R.drawable.sound_off,
                        false, aio, aio2, wear, order);
                break;
            case 17:
                t = new ToggleItem(id, R.string.wake_lock, R.drawable.wakelock,
                        R.drawable.wakelock, false, aio, aio2, wear, order);
                break;
            case 18:
                // Either a camera or any-camera feature is enough for this toggle.
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                        pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    t = new ToggleItem(id, R.string.camera, R.drawable.camera,
                            R.drawable.camera, true, aio, aio2, wear, order);
                } else return null;
                break;
            case 19:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) return null;
                t = new ToggleItem(id, R.string.wifi_networks, R.drawable.wifisettings,
                        R.drawable.wifisettings, false, aio, aio2, wear, order);
                break;
            case 20:
                t = new ToggleItem(id, R.string.wallpaper, R.drawable.wallpaper,
                        R.drawable.wallpaper, true, aio, aio2, wear, order);
                break;
            case 21:
                t = new ToggleItem(id, R.string.mobile_data_settings,
                        R.drawable.mobile_data_settings, R.drawable.mobile_data_settings,
                        false, aio, aio2, wear, order);
                break;
            case 22:
                t = new ToggleItem(id, R.string.sync, R.drawable.sync,
                        R.drawable.sync, false, aio, aio2, wear, order);
                break;
            case 23:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) return null;
                t = new ToggleItem(id, R.string.wifi_advanced_settings,
                        R.drawable.wifisettings, R.drawable.wifisettings,
                        false, aio, aio2, wear, order);
                break;
            case 24:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return null;
                t = new ToggleItem(id, R.string.bluetooth_settings, R.drawable.btsettings,
                        R.drawable.btsettings, false, aio, aio2, wear, order);
                break;
            case 25:
                t = new ToggleItem(id, R.string.music_previous, R.drawable.music_prev,
                        R.drawable.music_prev, true, aio, aio2, wear, order);
                break;
            case 26:
                t = new ToggleItem(id, R.string.music_start_pause, R.drawable.music_pause,
                        R.drawable.music_pause, true, aio, aio2, wear, order);
                break;
            case 27:
                t = new ToggleItem(id, R.string.music_next, R.drawable.music_next,
                        R.drawable.music_next, true, aio, aio2, wear, order);
                break;
            case 28:
                t = new ToggleItem(id, R.string.battery, R.drawable.battery,
                        R.drawable.battery_low, false, aio, aio2, wear, order);
                // Calling registerReceiver with a null receiver returns the last sticky
                // ACTION_BATTERY_CHANGED intent without registering anything, so the level is read
                // only once, here.
                Intent batteryStatus = c.getApplicationContext().registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryStatus != null) {
                    // The level is scaled to a percentage capped at 100, and the state is true
                    // above 15 percent. For example, 50 of scale 200 gives 25, which is true,
                    // while 30 of 200 gives exactly 15, which is false. If both extras are
                    // missing, -1 * 100 / -1 gives 100, which is true.
                    t.setState(c, Math.min(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) *
                            100 / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1), 100) >
                            15);
                }
                break;
            case 29:
                t = new ToggleItem(id, R.string.screen_timeout, R.drawable.wakelock,
                        R.drawable.wakelock, false, aio, aio2, wear, order);
                break;
            case 30:
                t = new ToggleItem(id, R.string.brightness_10_25_50_100_auto, R.drawable.brightness,
                        R.drawable.brightness, false, aio, aio2, wear, order);
                break;
            case 31:
                // The data usage toggle needs Ice Cream Sandwich or later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    return null;
                } else {
                    t = new ToggleItem(id, R.string.data_usage, R.drawable.datausage,
                            R.drawable.datausage, true, aio, aio2, wear, order);
                }
                break;
            case 32:
                t = new ToggleItem(id, R.string.sync_now, R.drawable.sync,
                        R.drawable.sync, false, aio, aio2, wear, order);
                break;
            case 33:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return null;
                t = new ToggleItem(id, R.string.bluetooth_visibility, R.drawable.btvisibility,
                        R.drawable.btvisibility, false, aio, aio2, wear, order);
                break;
            case 34:
                t = new ToggleItem(id, R.string.reboot_root_, R.drawable.reboot, R.drawable.reboot,
                        true, aio, aio2, wear, order);
                break;
            case 35:
                t = new ToggleItem(id, R.string.shutdown_root_, R.drawable.shutdown,
                        R.drawable.shutdown,
                        true, aio, aio2, wear, order);
                break;
            case 36:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_NFC)) return null;
                t = new ToggleItem(id, R.string.nfc, R.drawable.nfc,
                        R.drawable.nfc, false, aio, aio2, wear, order);
                break;
            case 37:
                t = new ToggleItem(id, R.string.shutdown_menu_root_, R.drawable.shutdown,
                        R.drawable.shutdown,
                        true, aio, aio2, wear, order);
                break;
            case 38:
                // This toggle is always built with aio2 false, ignoring the saved toggle2_38
                // value.
                t = new ToggleItem(id, R.string._2nd_notification, R.drawable.secondtoggle,
                        R.drawable.secondtoggle, false, aio, false, wear, order);
                break;
            case 39:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                        || DeviceSettings.hasVibrator(c)) {
                    t = new ToggleItem(id, R.string.sound_vibrate_silent,
                            R.drawable.sound, R.drawable.sound_off, false, aio, aio2, wear, order);
                } else return null;
                break;
            case 40:
                // Recent apps is offered only from Ice Cream Sandwich up to, but not including, N.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return null;
                t = new ToggleItem(id, R.string.recent_apps, R.drawable.recent, R.drawable.recent,
                        true, aio, aio2, wear, order);
                break;
            case 41:
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    t = new ToggleItem(id, R.string.lock_now, R.drawable.lock, R.drawable.lock,
                            true, aio, aio2, wear, order);
                } else
                    return null;
                break;
            case 42:
                // systemApp stays false if the package lookup fails.
                boolean systemApp = false;
                try {
                    // Checks whether this app's own package carries FLAG_SYSTEM. A missing package
                    // leaves systemApp false.
                    systemApp = (c.getPackageManager().getApplicationInfo("de.prinomex.notificationToggle", 0)
                            .flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
                } catch (PackageManager.NameNotFoundException ignore) {
                }

                // Below Ice Cream Sandwich the name is background_data; from Ice Cream Sandwich on
                // it is sync_shortcut. The sync icons and a false fifth argument are used only
                // below Ice Cream Sandwich for a system app. Every other combination uses the
                // sync_settings icons and passes true.
                t = new ToggleItem(id,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? R.string.background_data :
                        R.string.sync_shortcut, // name
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && systemApp ? R.drawable.sync :
                                R.drawable.sync_settings,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && systemApp ? R.drawable.sync :
                                R.drawable.sync_settings,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH || !systemApp, aio, aio2, wear, order);
                break;
            case 43:
                t = new ToggleItem(id, R.string.alarm, R.drawable.alarm, R.drawable.alarm,
                        false, aio, aio2, wear, order);
                break;
            case 44:
                if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) return null;
                t = new ToggleItem(id, R.string.bluetooth_tether, R.drawable.bt_tether,
                        R.drawable.bt_tether, false, aio, aio2, wear, order);
                break;
            case 45:
                t = new ToggleItem(id, R.string.home, R.drawable.home, R.drawable.home,
                        true, aio, aio2, wear, order);
                break;
            case 46:
                // The rotation modes toggle needs Honeycomb or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    t = new ToggleItem(id, R.string.rotation_modes, R.drawable.rotation,
                            R.drawable.rotation, false, aio, aio2, wear, order);
                } else return null;
                break;
            case 47:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                        || DeviceSettings.hasVibrator(c)) {
                    t = new ToggleItem(id, R.string.haptic_toggle,
                            R.drawable.vibrate, R.drawable.vibrate, false, aio, aio2, wear, order);
                } else return null;
                break;
            case 48:
                t = new ToggleItem(id, R.string.vpn, R.drawable.vpn, R.drawable.vpn,
                        true, aio, aio2, wear, order);
                break;
            default:
                return null;
        }
        // Both paths are applied to every built-in toggle, even when they are null: the true flag
        // sets the on icon path and the false flag sets the off icon path.
        t.setIconPath(iconOn, true);
        t.setIconPath(iconOff, false);
        return t;
    }
}
