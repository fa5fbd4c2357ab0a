/*
 * Checks the actions behind toggle codes by firing them the ways a user can: through the buttons
 * of the notification posted under 148, through the menu opened by its content intent, and by
 * direct taps by code. Each test first sets preferences or Robolectric shadows, then runs the
 * code. It then reads back the system service, setting, started activity or wake lock the action
 * should have changed. The helpers choose, buttons, posted, tap, send and settle are inherited
 * from TestSupport.
 */
package de.prinomex.notificationToggle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

import de.prinomex.notificationToggle.l.ToggleUtils;

/**
 * A toggle's broadcast reaches Toggler and runs the action of its code.
 */
@RunWith(RobolectricTestRunner.class)
public class TogglerTest extends TestSupport {

    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void notificationButtonRunsItsToggle() throws Exception {
        // Makes the package manager report Bluetooth hardware before the toggles are chosen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        choose(1, 2);
        // The buttons keep the order given to choose: index 0 acts on WiFi and index 1 on
        // Bluetooth.
        final List<View> buttons = buttons(148);
        final WifiManager wifi = app.getSystemService(WifiManager.class);
        // Records the state first, so the check holds whichever way WiFi starts.
        final boolean wifiOn = wifi.isWifiEnabled();
        settle(buttons.get(0)::performClick);
        assertEquals(!wifiOn, wifi.isWifiEnabled());

        assertEquals("Bluetooth off", buttons.get(1).getContentDescription());
        settle(buttons.get(1)::performClick);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Fetches the buttons again, because the new description is read from the notification as
        // posted after the tap.
        assertEquals("Bluetooth on", buttons(148).get(1).getContentDescription());
    }

    @Test
    public void tapBesideTheButtonsListsTheTogglesWhoseTapReachesToggler() throws Exception {
        final ToggleDatabase db = ToggleDatabase.getInstance(app);
        // The package is not installed, yet the toggle is flagged for aio1 and must still appear
        // in the menu.
        db.setToggleFlag("aio1", db.insertCustomToggle("Gone", "com.example.gone", false), true);
        db.close();
        choose(1);
        settle(posted(148).contentIntent::send);
        final Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(AllMenue.class.getName(), menu.getComponent().getClassName());
        final AllMenue allMenue = Robolectric.buildActivity(AllMenue.class, menu).setup().get();
        final LinearLayout list = allMenue.findViewById(R.id.ll);
        // The custom toggle's row comes before the WiFi row.
        assertEquals(2, list.getChildCount());
        final TextView gone = (TextView) list.getChildAt(0), wifiRow = (TextView) list.getChildAt(1);
        // an app that is no longer installed still gets an icon
        assertEquals("Gone", gone.getText().toString());
        assertNotNull(gone.getCompoundDrawables()[0]);

        final WifiManager wifi = app.getSystemService(WifiManager.class);
        final boolean wifiOn = wifi.isWifiEnabled();
        settle(wifiRow::performClick);
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        // Choosing a row also closes the menu.
        assertTrue(allMenue.isFinishing());
        // only a broadcast with a target reaches a manifest receiver on Android 8 and later
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void doubleTapRunsTheRelatedAction() throws Exception {
        prefs.edit().putBoolean("double_tab", true).commit();
        // Both presses and the wait run inside one settle, so the second press lands within the
        // delay.
        settle(() -> {
            send(17);
            send(17);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250)); // the delay
        });
        // the wake lock's double tap opens the screen timeout dialog instead
        assertEquals(ScreenTimeout.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The single-press action of 17 did not run, so no wake lock was created.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // once the delay (here 0) has passed, a press is one of its own again
        prefs.edit().putBoolean("double_tab", false).putInt("double_tab_delay", 0).commit();
        tap(17);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void refusedSwitchOpensTheSettingsScreen() throws Exception {
        // With Bluetooth unsupported the switch is refused, and the toggle opens the system's
        // Bluetooth settings instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        tap(2);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void menuCodesOpenTheirScreens() throws Exception {
        // Each pair holds a code and the activity its tap must start.
        final Object[][] screens = {{5, BrigthnessChanger.class}, {16, SoundMenu.class},
                {29, ScreenTimeout.class}, {37, ShutdownMenu.class}};
        for (Object[] screen : screens) {
            tap((Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Code 28 starts a system screen by action rather than one of the app's classes.
        tap(28);
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void ringerCodesCycleTheModeAndShowIt() throws Exception {
        choose(39);
        final AudioManager audio = app.getSystemService(AudioManager.class);
        final int[] cycle = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT,
                AudioManager.RINGER_MODE_NORMAL};
        // Starting from the ringer's initial mode, each tap of 39 moves one step along this cycle.
        for (int mode : cycle) {
            tap(39);
            assertEquals(mode, audio.getRingerMode());
        }
        tap(4);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Button 0 of the notification belongs to toggle 39, and its description reads off once
        // the mode is silent.
        assertEquals("Sound / vibrate / silent off", buttons(148).get(0).getContentDescription());
        // vibrate is set from normal only: any other mode goes back to normal
        tap(3);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        tap(3);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void brightnessStepsSetTheNextStepAndHandOnTheRawLevel() throws Exception {
        // Worked case: 25 percent steps to 50 percent, and the started activity receives that same
        // raw 0–255 value as newBrightness.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
                ToggleUtils.percentToBrightness(25));
        tap(30);
        final int level = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        assertEquals(ToggleUtils.percentToBrightness(50), level);
        assertEquals(level, shadowOf(app).getNextStartedActivity().getIntExtra("newBrightness", -1));
        // after the highest step comes 200: automatic
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
        tap(30);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void rotationCodesSwitchAutoRotationAndCycleTheModes() throws Exception {
        // Auto-rotation starts off, and code 7 switches it on.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        tap(7);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        // auto -> portrait -> landscape -> auto
        final int[][] modes = {{0, 0}, {0, 1}, {1, 1}};
        for (int[] mode : modes) {
            tap(46);
            assertEquals(mode[0],
                    Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
            assertEquals(mode[1], Settings.System.getInt(resolver, Settings.System.USER_ROTATION));
        }
    }

    @Test
    public void secondNotificationCodeShowsAndHidesIt() throws Exception {
        // toggle2_1 puts WiFi into the second notification, which is posted under 147.
        prefs.edit().putBoolean("toggle2_1", true).commit();
        choose(38);
        tap(38);
        assertEquals("WiFi off", buttons(147).get(0).getContentDescription());
        assertEquals("2nd notification on", buttons(148).get(0).getContentDescription());
        tap(38);
        // A second tap removes the second notification again.
        assertNull(posted(147));
    }

    @Test
    public void appToggleStartsItsApp() throws Exception {
        final ComponentName launcher = new ComponentName("com.example.app", "com.example.app.Main");
        // The package manager resolves the app's launch intent only after an activity with a
        // MAIN/LAUNCHER filter is registered for it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        final IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        final ToggleDatabase db = ToggleDatabase.getInstance(app);
        final int id = db.insertCustomToggle("Example", "com.example.app", false);
        db.close();
        // The registry is refreshed so it knows the new database row before the tap.
        ToggleRegistry.refresh(app);

        // The app toggle's code is 48 plus its row id.
        tap(48 + id);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
