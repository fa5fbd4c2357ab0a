/*
 * Checks the watch and phone halves under Robolectric. The watch's Main lists the toggles chosen
 * for Wear in a grid pager, and a tap there runs one on the phone. WearSend and the settings
 * screens make the watch show or drop a persistent notification posted under 1. Activities start
 * through start, which skips the later lifecycle steps when onCreate already finishes. nextStarted
 * pulls from the shadow's queue the intent that hands work on to the next activity.
 */
package de.prinomex.notificationToggle;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.GridViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import de.prinomex.notificationToggle.settings.SectionContainer;

/** The phone (Wear, WearSend) and the watch (Main, Receive) joined by the data layer. */
@RunWith(RobolectricTestRunner.class)
public class WearTest extends TestSupport {

    /** The next activity of this class the app started. */
    private Intent nextStarted(Class<?> c) {
        // Each call removes an intent from the queue, so intents of other classes ahead of the
        // match are dropped. Returns null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    /** Starts it as the host would: one that finishes in onCreate goes no further. */
    private <A extends Activity> A start(Class<A> c, Intent intent) throws Exception {
        ActivityController<A> controller = Robolectric.buildActivity(c, intent);
        settle(() -> {
            if (!controller.create().get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
        });
        return controller.get();
    }

    private static ViewGroup column(Main main, int column) {
        GridViewPager pager = main.findViewById(R.id.pager);
        // Moves to row 0 at the given column. The page shown is then read as the pager's first
        // child, which holds the icon at 0 and the label at 1.
        pager.setCurrentItem(0, column);
        return (ViewGroup) pager.getChildAt(0);
    }

    @Test
    public void wearTogglesShowOnWatchAndTapRunsOneOnPhone() throws Exception {
        // silent (on while the ringer is normal) and rotation chosen for the watch
        prefs.edit().putBoolean("togglewear_4", true)
                .putBoolean("4_status", true).putBoolean("togglewear_7", true).commit();
        // Reloaded after the preferences change, so Main sees both Wear toggles.
        ToggleRegistry.reload(app);
        Main main = start(Main.class, null);

        // Two chosen toggles give two columns in row 0: silent first, rotation second.
        assertEquals(2, main.pagerAdapter.getColumnCount(0));
        assertEquals(app.getString(R.string.sound_silent),
                ((TextView) column(main, 0).getChildAt(1)).getText());
        assertEquals(app.getString(R.string.rotation),
                ((TextView) column(main, 1).getChildAt(1)).getText());
        // Full alpha shows silent as on while the ringer is normal; after the tap, 0.4 shows it
        // off.
        assertEquals(1f, column(main, 0).getChildAt(0).getAlpha(), 0f);

        settle(column(main, 0)::performClick);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
        assertEquals(0.4f, column(main, 0).getChildAt(0).getAlpha(), 0f);
    }

    @Test
    public void noWearToggleShowsConfirmationThenCloses() throws Exception {
        ToggleRegistry.reload(app);
        Main main = start(Main.class, null);

        Intent confirm = nextStarted(ConfirmationActivity.class);
        assertTrue(confirm.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE)
                .startsWith("No Wear toggles"));
        // Handing back the confirmation's result is what makes Main finish.
        shadowOf(main).receiveResult(confirm, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void persistentBoxShowsAndHidesWatchNotification() throws Exception {
        de.prinomex.notificationToggle.settings.Main phone = Robolectric
                .buildActivity(de.prinomex.notificationToggle.settings.Main.class).setup().get();
        // Forgets the services started while the settings screen came up.
        shadowOf(app).clearStartedServices();
        // Section 4 opens in a SectionContainer, whose intent is then taken from the
        // started-activity queue.
        phone.openSection(4);
        Activity section = start(SectionContainer.class, nextStarted(SectionContainer.class));
        CheckBox persistent = section.findViewById(R.id.persistent);

        // Each click of the box starts the watch's Main with an intent. The first click leads to
        // notification 1, and the second removes it.
        settle(persistent::performClick);
        start(Main.class, nextStarted(Main.class));
        assertNotNull(posted(1));

        settle(persistent::performClick);
        start(Main.class, nextStarted(Main.class));
        assertNull(posted(1));
    }

    @Test
    public void showThenHideBothReachTheWatch() throws Exception {
        ServiceController<WearSend> send = Robolectric.buildService(WearSend.class).create();
        // Two commands with start ids 1 and 2: first show, then hide.
        send.withIntent(new Intent(app, WearSend.class).putExtra("line", "show")).startCommand(0, 1);
        send.withIntent(new Intent(app, WearSend.class).putExtra("line", "hide")).startCommand(0, 2);
        // the first start's client connects and sends before the second one's connects
        settle(() -> assertTrue(threadsEnd("Thread-", shadowOf(getMainLooper())::runOneTask)));
        // The hide was handled last, so showNotification ends false.
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("showNotification", true));
    }

    @Test
    public void watchConnectingGetsPersistentNotification() throws Exception {
        prefs.edit().putBoolean("wear_persistent", true).commit();
        start(Main.class, null);
        // The first Main starts a second one, and that one posts the notification.
        start(Main.class, nextStarted(Main.class));
        // Android 8 and later show it only in a channel that exists
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(posted(1).getChannelId()));
    }
}
