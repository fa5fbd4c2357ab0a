/*
 * Tests how chosen toggles become notifications. main_0 with toggle_<id> keys fills the first
 * notification, id 148, which is the service's foreground notification. main_-1 with toggle2_<id>
 * keys fills the second, id 147. Further tests cover an app toggle read from a version 3 database,
 * reposting after a swipe, and no notification when nothing is chosen or the second one is off.
 * They also check how togglesPerLine splits toggles between the normal and expanded view. prefs,
 * choose, shown and posted come from TestSupport.
 */
package de.prinomex.notificationToggle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The toggle notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends TestSupport {

    /**
     * The system service whose posted and active notifications the tests inspect.
     */
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void chosenTogglesShowInTheirNotificationsInOrder() {
        // ticked on the Toggles page: rotation and WiFi for the first, silent for the second
        prefs.edit().putBoolean("main_0", true).putBoolean("toggle_7", true)
                .putBoolean("toggle_1", true).putBoolean("main_-1", true)
                .putBoolean("toggle2_4", true).commit();
        // The registry is refreshed first, so the rebuilt notifications read the new preferences.
        ToggleRegistry.refresh(app);
        ToggleNotification.refreshAll(app);
        // leaving the settings starts the toggle services
        ToggleReceiverService.startToggleServices(app);
        // Robolectric does not run started services, so the service is built from the intent that
        // startToggleServices sent.
        final ServiceController<ToggleReceiverService> service = Robolectric.buildService(
                ToggleReceiverService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        assertEquals(148, shadowOf(service.get()).getLastForegroundNotificationId());
        final Notification first = shadowOf(service.get()).getLastForegroundNotification();
        // toggle_7 was put before toggle_1, yet WiFi comes first. The order follows the toggles,
        // not the order in which the keys were written.
        assertEquals("[WiFi off, Auto rotation off]", shown(first.contentView));
        // The second notification is posted on its own under 147.
        assertEquals("[Sound / silent off]", shown(147));
        service.destroy();
    }

    @Test
    public void appToggleOfAnOlderDatabaseShows() {
        // the database of version 3 has the status column, but not yet wear and tile
        app.deleteDatabase("toggle");
        // The old schema is built by hand, with the custom and kaeufe tables, and given version 3.
        SQLiteDatabase old = app.openOrCreateDatabase("toggle", 0, null);
        old.execSQL("CREATE TABLE custom (id INTEGER AUTO_INCREMENT, aio1 BOOL, aio2 BOOL, "
                + "shortcut BOOL, name TEXT, package TEXT, icon TEXT, ord INTEGER, status TEXT);");
        old.execSQL("CREATE TABLE kaeufe (id INTEGER, state INTEGER, productId TEXT, time INTEGER);");
        // The one row is ticked in aio1 and points at this app's own package, which is installed,
        // and it shows in notification 148.
        old.execSQL("INSERT INTO custom (id, aio1, aio2, shortcut, name, package, ord) "
                + "VALUES (1, 1, 0, 0, 'Own app', ?, 0)", new Object[]{app.getPackageName()});
        old.setVersion(3);
        old.close();
        choose();
        assertEquals("[Own app]", shown(148));
    }

    @Test
    public void swipedAwayNotificationIsPostedAgain() throws Exception {
        choose(1);
        final Notification posted = posted(148);
        // Cancelling 148 and then sending its deleteIntent does what a swipe does. Once the main
        // looper runs, the notification is posted again.
        manager.cancel(148);
        posted.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNotNull(posted(148));
    }

    @Test
    public void nothingChosenOrSwitchedOffShowsNoNotification() {
        ToggleReceiverService.startToggleServices(app);
        final ToggleReceiverService service = Robolectric.buildService(ToggleReceiverService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // With nothing chosen, the started service stops itself and posts nothing.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, manager.getActiveNotifications().length);

        // unticking the last toggle takes the notification away and stops the service
        choose(1);
        // Unticking the last toggle and updating notification 0 removes 148 and stops
        // ToggleReceiverService.
        prefs.edit().putBoolean("toggle_1", false).commit();
        ToggleRegistry.refresh(app);
        ToggleNotification.updateNotification(0, app);
        assertNull(posted(148));
        assertEquals(ToggleReceiverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a toggle for the second notification shows while it is switched on only
        prefs.edit().putBoolean("toggle2_1", true).commit();
        ToggleRegistry.refresh(app);
        ToggleNotification.updateNotification(-1, app);
        assertNull(posted(147));
    }

    @Test
    public void togglesBeyondOneLineShowInTheExpandedNotification() {
        // With two toggles per line, the normal view holds the first two of the three chosen
        // toggles and the expanded view holds all three.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("togglesPerLine", "2")
                .commit();
        choose(1, 4, 7);
        final Notification n = posted(148);
        assertEquals("[WiFi off, Sound / silent off]", shown(n.contentView));
        assertEquals("[WiFi off, Sound / silent off, Auto rotation off]", shown(n.bigContentView));
    }
}
