package de.prinomex.notificationToggle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.prinomex.notificationToggle.l.ToggleUtils;

/**
 * Job 9: a toggle's broadcast reaches Toggler and runs the action of its code.
 */
@RunWith(RobolectricTestRunner.class)
public class TogglerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotificationToggle", 0);
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void removeCustomTogglesOfEarlierTests() {
        for (byte id : ToggleRegistry.getToggleMap(app).keySet()) ToggleRegistry.removeToggle(id, app);
    }

    @Test
    public void notificationButtonRunsItsToggle() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        choose(1, 2);
        final List<View> buttons = buttons(148);
        final WifiManager wifi = app.getSystemService(WifiManager.class);
        final boolean wifiOn = wifi.isWifiEnabled();
        settle(buttons.get(0)::performClick);
        assertEquals(!wifiOn, wifi.isWifiEnabled());

        assertEquals("Bluetooth off", buttons.get(1).getContentDescription());
        settle(buttons.get(1)::performClick);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Bluetooth on", buttons(148).get(1).getContentDescription());
    }

    @Test
    public void tapBesideTheButtonsListsTheTogglesWhoseTapReachesToggler() throws Exception {
        choose(1);
        settle(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(148)
                .contentIntent::send);
        final Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(AllMenue.class.getName(), menu.getComponent().getClassName());
        final AllMenue allMenue = Robolectric.buildActivity(AllMenue.class, menu).setup().get();
        final LinearLayout list = allMenue.findViewById(R.id.ll);
        assertEquals(1, list.getChildCount());

        final WifiManager wifi = app.getSystemService(WifiManager.class);
        final boolean wifiOn = wifi.isWifiEnabled();
        settle(list.getChildAt(0)::performClick);
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        assertTrue(allMenue.isFinishing());
        // only a broadcast with a target reaches a manifest receiver on Android 8 and later
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void doubleTapRunsTheRelatedActionAfterHapticFeedback() throws Exception {
        prefs.edit().putBoolean("double_tab", true).putBoolean("haptic", true)
                .putInt("vibration_duration", 40).commit();
        settle(() -> {
            send(17);
            send(17);
        });
        // the wake lock's double tap opens the screen timeout dialog instead
        assertEquals(ScreenTimeout.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(40, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        // after the delay a press is one of its own again (Toggler keeps the time of the first
        // press for later tests as well)
        Thread.sleep(250);
        prefs.edit().putBoolean("double_tab", false).commit();
        tap(17);
        assertEquals(WakelockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedSwitchOpensTheSettingsScreen() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        tap(2);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void menuCodesOpenTheirScreens() throws Exception {
        final Object[][] screens = {{5, BrigthnessChanger.class}, {16, SoundMenu.class},
                {29, ScreenTimeout.class}, {37, ShutdownMenu.class}};
        for (Object[] screen : screens) {
            tap((Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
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
        for (int mode : cycle) {
            tap(39);
            assertEquals(mode, audio.getRingerMode());
        }
        tap(4);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals("Sound / vibrate / silent off", buttons(148).get(0).getContentDescription());
        // vibrate is set from normal only: any other mode goes back to normal
        tap(3);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        tap(3);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void brightnessStepsSetTheNextStepAndHandOnTheRawLevel() throws Exception {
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
        prefs.edit().putBoolean("toggle2_1", true).commit();
        choose(38);
        tap(38);
        assertEquals("WiFi off", buttons(147).get(0).getContentDescription());
        assertEquals("2nd notification on", buttons(148).get(0).getContentDescription());
        tap(38);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(147));
    }

    @Test
    public void appToggleStartsItsApp() throws Exception {
        final ComponentName launcher = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        final IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        final ToggleDatabase db = ToggleDatabase.getInstance(app);
        final int id = db.insertCustomToggle("Example", "com.example.app", false);
        db.close();
        ToggleRegistry.refresh(app);

        tap(48 + id);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        ToggleRegistry.removeToggle(48 + id, app);
    }

    /**
     * Puts toggles into notification 1 as the Toggles page does, which posts it.
     */
    private void choose(final int... ids) {
        final SharedPreferences.Editor editor = prefs.edit().putBoolean("main_0", true);
        for (int id : ids) editor.putBoolean("toggle_" + id, true);
        editor.commit();
        ToggleRegistry.refresh(app);
        ToggleNotification.updateNotification(0, app);
    }

    /**
     * The buttons of a posted notification, inflated as the status bar does.
     */
    private List<View> buttons(final int notification) {
        final ViewGroup rows = (ViewGroup) shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(notification).contentView.apply(app, new FrameLayout(app));
        final List<View> buttons = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            final ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j).getVisibility() == View.VISIBLE) buttons.add(row.getChildAt(j));
            }
        }
        return buttons;
    }

    private void send(final int code) {
        app.sendBroadcast(new Intent(app, Toggler.class).putExtra("what", (byte) code));
    }

    private void tap(final int code) throws Exception {
        settle(() -> send(code));
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action and the main looper past the double tap delay, then waits for the threads
     * they start (Toggler runs each action on a thread of its own).
     */
    private static void settle(final Action action) throws Exception {
        final Set<Thread> seen = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        boolean started;
        do {
            shadowOf(getMainLooper()).idle();
            started = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (seen.add(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join();
                    started = true;
                }
            }
        } while (started);
    }
}
