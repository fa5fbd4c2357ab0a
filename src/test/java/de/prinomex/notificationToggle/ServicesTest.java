/*
 * Checks three services under Robolectric. The keep-awake service holds a wake lock and a
 * foreground notification until a tap on that notification starts it again. The Bluetooth
 * tethering service turns on the adapter and PAN tethering through a fake profile proxy. The
 * accessibility observer starts UpdateService only for other apps' notifications, and its settings
 * screen sends the user to the system accessibility settings and closes once the service is listed
 * as enabled.
 */
package de.prinomex.notificationToggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.List;

/** The keep-awake, accessibility and Bluetooth tethering services. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends TestSupport {

    @Test
    public void wakelockServiceHoldsTheLockUntilStartedAgain() throws Exception {
        // Ticks toggles 17 and 29 in the preferences; the checks below expect both to read on
        // while the lock is held and off again after destroy.
        enable(17, 29);
        ServiceController<WakelockService> service = Robolectric.buildService(
                WakelockService.class, new Intent(app, WakelockService.class))
                .create().startCommand(0, 1);
        // The shadow power manager remembers the last wake lock created, so this is the lock the
        // service made while being created and started.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertTrue(ToggleRegistry.getToggle(17, app).on && ToggleRegistry.getToggle(29, app).on);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.wake_lock),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("wakelock", n.getChannelId());

        // a tap on the notification
        Intent again = shadowOf(n.contentIntent).getSavedIntent();
        // The saved intent of the notification's PendingIntent comes back as start id 2. The
        // service must answer it by stopping itself, and the controller then runs destroy so the
        // release checks follow onDestroy.
        service.withIntent(again).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(lock.isHeld());
        assertFalse(ToggleRegistry.getToggle(17, app).on || ToggleRegistry.getToggle(29, app).on);
    }

    /** Bluetooth PAN as the framework's hidden BluetoothPan offers it. */
    public static class Pan implements BluetoothProfile {
        /**
         * Holds the only state of the fake: setBluetoothTethering writes it, and the tethering
         * test reads it directly.
         */
        boolean tethering;

        public boolean isTetheringOn() {
            return tethering;
        }

        public void setBluetoothTethering(boolean on) {
            tethering = on;
        }

        /**
         * The BluetoothProfile methods report no devices and a disconnected state, so nothing in
         * the fake depends on connections.
         */
        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return Collections.emptyList();
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return Collections.emptyList();
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return STATE_DISCONNECTED;
        }

        public BluetoothAdapter getAdapter() {
            return null;
        }

        public void onServiceConnected(android.os.IBinder service) {
        }

        public void onServiceDisconnected() {
        }
    }

    @Test
    public void btTetherServiceSwitchesTethering() {
        // Declares Bluetooth hardware on the shadow package manager before the service runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        enable(44);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        Pan pan = new Pan();
        // Registers the fake so that a PAN profile proxy request on this adapter receives this
        // object.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.PAN, pan);
        Robolectric.buildIntentService(BtTetherService.class,
                new Intent(app, BtTetherService.class)).handleIntent();
        // Runs whatever the service left queued on the main looper, such as the proxy callback,
        // before the checks read the adapter and the fake.
        shadowOf(Looper.getMainLooper()).idle();
        // The service must enable the adapter itself as well as switch tethering on.
        assertTrue(adapter.isEnabled());
        assertTrue(pan.tethering);
        assertTrue(ToggleRegistry.getToggle(44, app).on);
    }

    /**
     * Builds an event of the one type the observer is fed here, carrying only the sending package.
     */
    private static AccessibilityEvent notificationFrom(String pkg) {
        AccessibilityEvent event =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(pkg);
        return event;
    }

    @Test
    public void notificationObserverRefreshesAfterOtherAppsNotify() {
        // Only notification 1 (key main_0) is marked as shown. The last check expects no second
        // UpdateService start, because main_-1 stays off.
        prefs.edit().putBoolean("main_0", true).commit();
        NotificationObserver observer = Robolectric.setupService(NotificationObserver.class);
        // An event from the app's own package must start no service at all.
        observer.onAccessibilityEvent(notificationFrom(app.getPackageName()));
        assertNull(shadowOf(app).getNextStartedService());

        observer.onAccessibilityEvent(notificationFrom("com.example.other"));
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        // The default of 9 makes a missing extra fail the check instead of passing as 0; the id
        // must be byte 0, matching main_0.
        assertEquals(0, update.getByteExtra("id", (byte) 9));
        assertNull(shadowOf(app).getNextStartedService()); // main_-1 is off
    }

    @Test
    public void notificationObserverSettingsOpensAccessibilityAndClosesOnceOn() throws Exception {
        // the system's accessibility settings offer the service's settings activity
        ResolveInfo service = app.getPackageManager().resolveService(new Intent(
                "android.accessibilityservice.AccessibilityService").setPackage(
                app.getPackageName()), PackageManager.GET_META_DATA);
        // Resolves the app's own service for the AccessibilityService action with its meta data.
        // AccessibilityServiceInfo reads the settings activity from that meta data, so the test
        // also proves the manifest names NotificationObserverSettings.
        String settings = new AccessibilityServiceInfo(service, app).getSettingsActivityName();
        ActivityController<NotificationObserverSettings> screen = Robolectric.buildActivity(
                NotificationObserverSettings.class, new Intent().setClassName(app, settings))
                .setup();
        // While the service is not enabled, the button opens the system accessibility settings and
        // the screen stays open.
        screen.get().findViewById(R.id.access).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(screen.get()).getNextStartedActivity().getAction());
        assertFalse(screen.get().isFinishing());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED,
                "1");
        // Uses the package/class form the system uses in this list, with accessibility switched on
        // just before.
        Settings.Secure.putString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + NotificationObserver.class.getName());
        // Pausing and resuming makes the screen look at the settings again; now that it finds its
        // service listed, it must finish.
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
    }
}
