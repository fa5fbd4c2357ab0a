package de.prinomex.notificationToggle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 8: the toggle notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotificationToggle", 0);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void removeCustomTogglesOfEarlierTests() {
        for (byte id : ToggleRegistry.getToggleMap(app).keySet()) ToggleRegistry.removeToggle(id, app);
    }

    @Test
    public void chosenTogglesShowInTheirNotificationsInOrder() {
        // ticked on the Toggles page: rotation and WiFi for the first, silent for the second
        prefs.edit().putBoolean("main_0", true).putBoolean("toggle_7", true)
                .putBoolean("toggle_1", true).putBoolean("main_-1", true)
                .putBoolean("toggle2_4", true).commit();
        ToggleRegistry.refresh(app);
        ToggleNotification.refreshAll(app);
        // leaving the settings starts the toggle services
        ToggleReceiverService.startToggleServices(app);
        final ServiceController<ToggleReceiverService> service = Robolectric.buildService(
                ToggleReceiverService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        assertEquals(148, shadowOf(service.get()).getLastForegroundNotificationId());
        final Notification first = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("[WiFi off, Auto rotation off]", buttons(first.contentView).toString());
        assertEquals("[Sound / silent off]",
                buttons(shadowOf(manager).getNotification(147).contentView).toString());
        service.destroy();
    }

    @Test
    public void swipedAwayNotificationIsPostedAgain() throws Exception {
        choose(1);
        final Notification posted = shadowOf(manager).getNotification(148);
        manager.cancel(148);
        posted.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNotNull(shadowOf(manager).getNotification(148));
    }

    @Test
    public void nothingChosenOrSwitchedOffShowsNoNotification() {
        ToggleReceiverService.startToggleServices(app);
        final ToggleReceiverService service = Robolectric.buildService(ToggleReceiverService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, manager.getActiveNotifications().length);

        // unticking the last toggle takes the notification away and stops the service
        choose(1);
        prefs.edit().putBoolean("toggle_1", false).commit();
        ToggleRegistry.refresh(app);
        ToggleNotification.updateNotification(0, app);
        assertNull(shadowOf(manager).getNotification(148));
        assertEquals(ToggleReceiverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // a toggle for the second notification shows while it is switched on only
        prefs.edit().putBoolean("toggle2_1", true).commit();
        ToggleRegistry.refresh(app);
        ToggleNotification.updateNotification(-1, app);
        assertNull(shadowOf(manager).getNotification(147));
    }

    @Test
    public void togglesBeyondOneLineShowInTheExpandedNotification() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("togglesPerLine", "2")
                .commit();
        choose(1, 4, 7);
        final Notification n = shadowOf(manager).getNotification(148);
        assertEquals("[WiFi off, Sound / silent off]", buttons(n.contentView).toString());
        assertEquals("[WiFi off, Sound / silent off, Auto rotation off]",
                buttons(n.bigContentView).toString());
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
     * The descriptions of the visible buttons, inflated as the status bar does.
     */
    private List<CharSequence> buttons(final RemoteViews views) {
        final ViewGroup rows = (ViewGroup) views.apply(app, new FrameLayout(app));
        final List<CharSequence> buttons = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            final ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                final View button = row.getChildAt(j);
                if (button.getVisibility() == View.VISIBLE) buttons.add(button.getContentDescription());
            }
        }
        return buttons;
    }
}
