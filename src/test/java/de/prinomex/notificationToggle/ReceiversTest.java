/*
 * Tests the app's broadcast receivers by sending each broadcast through the application and idling
 * the main looper to deliver it. It covers boot completion, shutdown and the CHANGE_ICON action.
 * It also covers a check that boot starts and that rewrites stored shortcuts ten minutes later.
 * Lastly it tests ToggleUtils.setRingerModeSafely when the ringer change is refused. prefs and app
 * come from TestSupport.
 */
package de.prinomex.notificationToggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.prinomex.notificationToggle.l.ToggleUtils;

/** Boot, shutdown and icon change broadcasts; ToggleUtils' ringer fallback. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest extends TestSupport {

    private void broadcast(Intent intent) {
        // sendBroadcast only queues the intent; idling delivers it to the receivers before the
        // asserts run.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains Robolectric's queue of started services and returns their class names in start order.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void bootCreatesChannelsSetsStatesAndStartsServices() {
        // WiFi is on, toggle 1 is on the first notification and togglewear_17 is set. After boot,
        // both channels exist, toggle 1 reads on, and both services were started.
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        prefs.edit().putBoolean("main_0", true).putBoolean("toggle_1", true)
                .putBoolean("togglewear_17", true).commit();
        ToggleRegistry.refresh(app); // a fresh process after boot
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("toggles"));
        assertNotNull(nm.getNotificationChannel("wakelock"));
        assertTrue(ToggleRegistry.getToggle(1, app).on);
        List<String> services = startedServices();
        assertTrue(services.toString(), services.contains(WakelockService.class.getName()));
        assertTrue(services.toString(), services.contains(ToggleReceiverService.class.getName()));
    }

    private String shortcutIntent() {
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        // Reads the package column of the first custom row with shortcut = '1', which holds the
        // shortcut's intent URI. Without such a row, getString fails.
        Cursor c = db.queryCustom(new String[]{"package"}, "shortcut = '1'");
        c.moveToFirst();
        String intent = c.getString(0);
        c.close();
        db.close();
        return intent;
    }

    /** The apk check fails on this build, so shortcuts lead to InfoScreen 7. */
    @Test
    public void tamperCheckPointsShortcutsAtInfoScreenTenMinutesAfterBoot() throws Exception {
        // The shortcut stores the WiFi settings intent in its URI form.
        String shortcut = new Intent(Settings.ACTION_WIFI_SETTINGS).toUri(0);
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        db.insertCustomToggle("Wifi", shortcut, true);
        db.close();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // After 9 minutes the stored intent is still the same. One more minute, 10 in all,
        // replaces it with an intent for InfoScreen 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(shortcut, shortcutIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent now = Intent.parseUri(shortcutIntent(), 0);
        assertEquals(InfoScreen.class.getName(), now.getComponent().getClassName());
        assertEquals(7, now.getIntExtra("screen", 0));
    }

    @Test
    public void shutdownSwitchesTogglesOffAndHidesTheSecondNotification() {
        // Toggles 9 and 38 start on through their _status keys, and the second notification is
        // enabled with hide2ndOnShutdown set.
        prefs.edit().putBoolean("toggle_9", true).putBoolean("9_status", true)
                .putBoolean("toggle_38", true).putBoolean("38_status", true)
                .putBoolean("hide2ndOnShutdown", true).putBoolean("main_-1", true).commit();
        ToggleRegistry.refresh(app);
        // This string is the value of Intent.ACTION_SHUTDOWN.
        broadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertFalse(ToggleRegistry.getToggle(9, app).on);
        assertFalse(ToggleRegistry.getToggle(38, app).on);
        // main_-1 is read with the default true, so only an explicit false written by the receiver
        // passes.
        assertFalse(prefs.getBoolean("main_-1", true));
    }

    @Test
    public void iconChangeSetsTheToggleIcons() {
        prefs.edit().putBoolean("toggle_1", true).commit();
        String action = "de.prinomex.notificationToggle.intent.action.CHANGE_ICON";
        // Id 1 sets toggle 1's on icon, and 1001, the id plus 1000, sets its off icon. These are
        // the same request codes ToggleIconView uses.
        broadcast(new Intent(action).putExtra("id", 1).putExtra("url", "/icons/on.png"));
        broadcast(new Intent(action).putExtra("id", 1001).putExtra("url", "/icons/off.png"));
        assertEquals("/icons/on.png", ToggleRegistry.getToggle(1, app).getIconPath(true));
        assertEquals("/icons/off.png", ToggleRegistry.getToggle(1, app).getIconPath(false));
    }

    /** Do-not-disturb needs policy access: a receiver's context opens its settings page. */
    @Test
    public void refusedRingerChangeOpensPolicyAccessInANewTask() {
        // An AudioManager whose setRingerMode always throws, as a refused Do Not Disturb change
        // does.
        AudioManager refusing = new AudioManager(app) {
            @Override
            public void setRingerMode(int ringerMode) {
                throw new SecurityException("Not allowed to change Do Not Disturb state");
            }
        };
        // The refusal comes back as false instead of an exception.
        assertFalse(ToggleUtils.setRingerModeSafely(app, refusing,
                AudioManager.RINGER_MODE_SILENT));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        // The policy access page starts with FLAG_ACTIVITY_NEW_TASK, which Android needs for
        // starting an activity from a context that is not an activity.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
