/*
 * Reads and changes device settings: screen rotation via Settings.System, Bluetooth PAN tethering
 * via reflection on the profile proxy, and a vibrator check. Rotation is modelled as mode 1 auto,
 * 2 portrait and 3 landscape; getRotationMode derives the mode from ACCELEROMETER_ROTATION and
 * USER_ROTATION, and cycleRotationMode uses it to step 1 to 2 to 3 and back to 1. Tethering works
 * asynchronously: toggleBluetoothTethering only requests the PAN proxy, and its listener later
 * flips the state and updates the ToggleItem.
 */
package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import de.prinomex.notificationToggle.ToggleItem;

import java.lang.reflect.Method;

/**
 * Methods using APIs only available with certain api levels.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DeviceSettings {

    /**
     * @return 1 for auto rotation, 2 for portrait, 3 for landscape
     */
    public static int getRotationMode(final Context c) throws Settings.SettingNotFoundException {
        ContentResolver cr = c.getContentResolver();
        // getInt without a default throws SettingNotFoundException when ACCELEROMETER_ROTATION, or
        // in manual mode USER_ROTATION, is absent.
        boolean auto =
                Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION) != 0;
        if (auto) {
            return 1;
        } else {
            int rotation =
                    Settings.System.getInt(cr, Settings.System.USER_ROTATION);

            // ROTATION_0 and ROTATION_180 count as portrait (2); ROTATION_90, ROTATION_270 and any
            // other stored value count as landscape (3).
            return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ?
                    2 : 3;
        }
    }

    public static void setActionBarTitle(Activity act, String title) {
        act.setTitle(title);
    }

    /**
     * Returns false without a default adapter; otherwise the result of getProfileProxy, which only
     * says whether the proxy request started, not whether tethering changed.
     */
    public static boolean toggleBluetoothTethering(final Context c, final ToggleItem item) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        else {
            if (!adapter.isEnabled()) adapter.enable();
            BluetoothProfile.ServiceListener sl = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(final int profileId) {
                }

                @Override
                public void onServiceConnected(final int profileId, final BluetoothProfile proxy) {
                    try {
                        Method getCurrentState =
                                proxy.getClass().getMethod("isTetheringOn");
                        Boolean tetheringOn = (Boolean) getCurrentState
                                .invoke(proxy);
                        Method setState = proxy.getClass().getMethod(
                                "setBluetoothTethering", boolean.class);
                        // Flips tethering, mirrors the new state into the item, then releases the
                        // proxy. Switching tethering off also turns Bluetooth off. A reflection
                        // failure leaves the item unchanged and still releases the proxy.
                        setState.invoke(proxy, !tetheringOn);
                        item.setState(c, !tetheringOn);
                        item.applyTriggers(c);
                        adapter.closeProfileProxy(profileId, proxy);
                        if (tetheringOn) adapter.disable();
                    } catch (final Exception ignored) {
                        adapter.closeProfileProxy(profileId, proxy);
                    }
                }
            };
            return adapter.getProfileProxy(c, sl, BluetoothProfile.PAN);
        }
    }


    public static boolean hasVibrator(Context c) {
        return ((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
    }

    /**
     * Copies the display's current rotation into USER_ROTATION, so a later switch to manual mode
     * has the present orientation stored.
     */
    public static void saveCurrentRotation(final Context c) {
        Settings.System
                .putInt(c.getContentResolver(), Settings.System.USER_ROTATION,
                        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay().getRotation());
    }

    public static void cycleRotationMode(final Context c)
            throws Settings.SettingNotFoundException {
        // A missing setting throws here, before anything is written, so a failed cycle leaves both
        // settings as they were.
        int mode = getRotationMode(c);
        ContentResolver cr = c.getContentResolver();
        if (mode == 1) {
            // to manual & portrait
            Settings.System.putInt(cr,
                    Settings.System.USER_ROTATION,
                    Surface.ROTATION_0);
            Settings.System.putInt(cr,
                    Settings.System.ACCELEROMETER_ROTATION, 0);
        } else if (mode == 2) {
            // to landscape
            Settings.System.putInt(cr,
                    Settings.System.USER_ROTATION,
                    Surface.ROTATION_90);
            // Both manual branches switch auto-rotation off; the mode 3 branch only turns it back
            // on and leaves USER_ROTATION at the landscape value.
            Settings.System.putInt(cr,
                    Settings.System.ACCELEROMETER_ROTATION, 0);
        } else if (mode == 3) {
            // to auto
            Settings.System.putInt(cr,
                    Settings.System.ACCELEROMETER_ROTATION, 1);
        }
    }
}
