/*
 * Checks that toggle states and status texts on notification 148 follow system settings,
 * broadcasts, battery changes and a midnight alarm. Each test ticks toggles with choose, which
 * posts the notification, then starts the observing service the way the app does. It reads the
 * buttons back through shown, which lists each button's description and its status text where that
 * is visible. Destroying a service must end its observing, so a later change leaves the registry's
 * texts as they were.
 */
package de.prinomex.notificationToggle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;

import de.prinomex.notificationToggle.l.ToggleUtils;

/**
 * States and status texts follow the system and refresh the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class StateTrackingTest extends TestSupport {

    /**
     * Safe to set in a field initializer: TestSupport's app field is set first, because superclass
     * initializers run before this class's.
     */
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void settingChangeUpdatesTheNotification() {
        choose(7, 29);
        final ServiceController<ToggleReceiverService> service = startToggleServices();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        // SCREEN_OFF_TIMEOUT is in milliseconds, so 120000 shows as "2 min". The check reads the
        // notification right after the writes, without settle.
        assertEquals("[Screen timeout off: 2 min, Auto rotation on: Auto]", shown(148));

        // a stopped service observes no more
        service.destroy();
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        // After destroy, 30000 ms (30 s) is ignored and the cached text stays "2 min", proving the
        // observer was unregistered.
        assertEquals("2 min", ToggleRegistry.getToggle(29, app).statusText);
    }

    @Test
    public void systemBroadcastsSetTheStates() throws Exception {
        // Sent sticky before the notification is posted, so the first rendering already reads
        // level 10 of scale 100 as 10% while every toggle still shows off.
        app.sendStickyBroadcast(battery(10));
        choose(1, 4, 28);
        assertEquals("[WiFi off, Sound / silent off, Battery off: 10%]", shown(148));
        final ServiceController<ToggleReceiverService> service = startToggleServices();
        // Settle runs the broadcasts, then the looper, any threads they start and any services
        // they start, until nothing is left.
        settle(() -> {
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                    .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        });
        // The WiFi, ringer-mode and battery-okay broadcasts turn the three toggles on, and the
        // battery text keeps the sticky 10%.
        assertEquals("[WiFi on, Sound / silent on, Battery on: 10%]", shown(148));
        service.destroy();
    }

    @Test
    public void batteryLevelChangeRefreshesTheBatteryText() {
        app.sendStickyBroadcast(battery(42));
        choose(28);
        // ticking the battery toggle starts the battery service
        app.startService(new Intent(app, BatteryService.class));
        // Starts the service the app started, taken from the shadow's list of started services.
        final ServiceController<BatteryService> service = Robolectric.buildService(
                BatteryService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // Registering for battery broadcasts delivers the sticky 42% at once. Clearing the started
        // services drops the UpdateService start that caused, so the next lookup finds only the
        // start caused by 43%.
        shadowOf(app).clearStartedServices();

        app.sendStickyBroadcast(battery(43));
        shadowOf(getMainLooper()).idle();
        Robolectric.buildIntentService(UpdateService.class, shadowOf(app).getNextStartedService())
                .handleIntent();
        assertEquals("[Battery on: 43%]", shown(148));
        // other battery news with the same level refresh nothing
        app.sendStickyBroadcast(battery(43).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
        shadowOf(getMainLooper()).idle();
        // A change in temperature alone, with the level still at 43, must start no UpdateService.
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }

    @Test
    public void midnightAlarmRefreshesAndSetsTheNextOne() throws Exception {
        choose(1);
        // as at boot
        ToggleUtils.scheduleUpdateAlarm(app);
        final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals("0:0:1", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE) + ":"
                + at.get(Calendar.SECOND));
        // the next day's, a day and a second ahead when set in the day's first second
        final long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // For example, when the alarm is set at 23:00:00 the wait is 3601000 ms; a wait of 0 or
        // one above 86401000 ms fails.
        assertTrue(wait > 0 && wait <= (24 * 60 * 60 + 1) * 1000);

        // With every notification cancelled first, a non-null post below can only come from the
        // alarm's refresh.
        app.getSystemService(NotificationManager.class).cancelAll();
        // Fires what the alarm holds; the test then runs the UpdateService start that follows from
        // it by hand.
        alarm.operation.send();
        Robolectric.buildIntentService(UpdateService.class, shadowOf(app).getNextStartedService())
                .handleIntent();
        assertNotNull(posted(148));
        final ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        // The refresh must schedule another alarm, no earlier than the one that fired.
        assertTrue(next.getTriggerAtMs() >= alarm.getTriggerAtMs());
    }

    @Test
    public void olderSettingsObserverShowsTheSettings() {
        // WiFi without a mobile data toggle
        choose(30, 7, 1);
        // Builds this observer directly instead of through startToggleServices.
        final ServiceController<SettingsObserver> observer =
                Robolectric.buildService(SettingsObserver.class).create().startCommand(0, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        // the display stands in its natural rotation
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        Settings.Global.putInt(resolver, Settings.Global.WIFI_ON, 1);
        // Brightness 128 of the 0–255 range is 50.2%, shown as 50%; manual mode shows the auto
        // part as off, and rotation locked at 0 shows as 0°.
        assertEquals("[WiFi on, Brightness 10/25/50/100/auto off: 50%, Auto rotation off: 0°]",
                shown(148));
        observer.destroy();
    }

    @Test
    public void quickSuccessiveBroadcastsApplyInTheirOrder() throws Exception {
        choose(1);
        final ServiceController<ToggleReceiverService> service = startToggleServices();
        // the toggles are busy meanwhile: the broadcasts' work waits
        final Field busy = ToggleRegistry.class.getDeclaredField("lock");
        // Holds ToggleRegistry's private static lock through reflection, so the work of each
        // broadcast must wait for it.
        busy.setAccessible(true);
        settle(() -> {
            synchronized (busy.get(null)) {
                for (int state : new int[]{WifiManager.WIFI_STATE_ENABLED,
                        WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_DISABLED}) {
                    app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                            .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
                    // Idles the looper so the receiver takes this broadcast now, and sleeps 50 ms
                    // so its waiting work is queued before the next state is sent.
                    shadowOf(getMainLooper()).idle();
                    Thread.sleep(50);
                }
            }
        });
        // Once the lock is released, the queued states apply in the order they were sent, so the
        // last one, DISABLED, is what the notification shows.
        assertEquals("[WiFi off]", shown(148));
        service.destroy();
    }

    private static Intent battery(final int level) {
        // With scale 100 the level is the percentage itself, so level 43 reads "43%".
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    /**
     * Starts the toggle services as leaving the settings does, running them as the host would.
     */
    private ServiceController<ToggleReceiverService> startToggleServices() {
        // The app's call only records the start; building the recorded intent and calling
        // startCommand with start id 1 plays the host's part.
        ToggleReceiverService.startToggleServices(app);
        return Robolectric.buildService(ToggleReceiverService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }
}
