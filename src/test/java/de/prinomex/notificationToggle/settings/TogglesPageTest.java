/*
 * Robolectric tests of Main's toggles page (page 1). Each toggle's checkbox for the first
 * notification has the toggle id as its view id, and its box for the second notification has 100 +
 * id. openTogglesPage marks six hardware features present before Main is built, so the page is
 * laid out with those features available. The tests check that ticking stores the preference,
 * updates the registry, posts notification 148 or 147 and registers the Toggler broadcast. They
 * also check that the backup agent hears of changes, that each built-in toggle has exactly one
 * row, and that the second box needs the first notification.
 */
package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.TestSupport;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.notificationToggle.Toggler;

@RunWith(RobolectricTestRunner.class)
public class TogglesPageTest extends TestSupport {

    private View openTogglesPage() {
        for (String feature : new String[]{PackageManager.FEATURE_WIFI,
                PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_SENSOR_LIGHT,
                PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_CAMERA,
                PackageManager.FEATURE_NFC}) {
            // Set before Main is built so the page sees the features when it lays out its rows.
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        return showPage(Robolectric.buildActivity(Main.class).setup().get(), 1);
    }

    @Test
    public void tickingABoxPlacesTheToggleInItsNotification() {
        View page = openTogglesPage();
        ((CheckBox) page.findViewById(7)).performClick();
        assertTrue(prefs.getBoolean("toggle_7", false));
        assertTrue(ToggleRegistry.getToggle(7, app).triggerZero);
        assertNotNull(posted(148));
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // proves the tick registered Toggler's broadcast with request code 7.
        assertNotNull(PendingIntent.getBroadcast(app, 7, new Intent(app, Toggler.class),
                PendingIntent.FLAG_NO_CREATE));

        ((CheckBox) page.findViewById(107)).performClick();
        // Box 107 is toggle 7's box for the second notification, and that notification is expected
        // under 147.
        assertTrue(prefs.getBoolean("toggle2_7", false));
        assertTrue(ToggleRegistry.getToggle(7, app).triggerMinusOne);
        assertNotNull(posted(147));
    }

    @Test
    public void changedSettingsAreHandedToTheManifestsBackupAgent() throws Exception {
        // The agent class is read from the manifest and created the way the host would, so the
        // test covers the agent the app actually declares.
        String agent = app.getApplicationInfo().backupAgentName;
        assertEquals(BackupAgent.class.getName(), agent);
        // as the host creates it
        Robolectric.buildBackupAgent(Class.forName(agent).asSubclass(
                android.app.backup.BackupAgent.class)).create();
        ((CheckBox) openTogglesPage().findViewById(7)).performClick();
        // isDataChanged is true only if the click told the BackupManager that data changed.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
    }

    @Test
    public void everyBuiltInToggleHasOneRowInItsCategory() {
        View page = openTogglesPage();
        int[] categories = {R.id.wifilayout, R.id.bluetoothlayout, R.id.connectivitylayout,
                R.id.soundlayout, R.id.displaylayout, R.id.systemlayout, R.id.otherlayout};
        List<Integer> rows = new ArrayList<Integer>();
        for (int category : categories) {
            ViewGroup layout = page.findViewById(category);
            for (int i = 0; i < layout.getChildCount(); i++) {
                // Child 1 of each category row is its checkbox, and its id is the toggle id.
                rows.add(((ViewGroup) layout.getChildAt(i)).getChildAt(1).getId());
            }
        }
        TreeSet<Integer> builtIn = new TreeSet<Integer>();
        // Ids up to 48 count as built-in, and custom toggles start at 49.
        for (byte id : ToggleRegistry.getToggleMap(app).keySet()) if (id <= 48) builtIn.add((int) id);
        // Comparing sizes catches a toggle listed twice, which the set comparison alone would
        // hide.
        assertEquals(builtIn.size(), rows.size());
        assertEquals(builtIn, new TreeSet<Integer>(rows));
        assertNotNull(((View) page.findViewById(R.id.wifilayout)).findViewById(1));
        assertNotNull(((View) page.findViewById(R.id.bluetoothlayout)).findViewById(2));
    }

    @Test
    public void secondBoxNeedsTheFirstNotificationAndDividersRepost() {
        View page = openTogglesPage();
        // Box 104 is toggle 4's second-notification box. The click is refused: it stays unchecked,
        // toggle2_4 stays false and the first box keeps its tick.
        CheckBox second = page.findViewById(104);
        second.performClick();
        assertFalse(second.isChecked());
        assertTrue(((CheckBox) page.findViewById(4)).isChecked());
        assertFalse(prefs.getBoolean("toggle2_4", false));
        assertEquals(View.INVISIBLE, page.findViewById(138).getVisibility());

        ViewGroup row = (ViewGroup) ((View) page.findViewById(7)).getParent();
        // Clicking the row's text label is expected to tick the box as well.
        row.findViewById(R.id.text).performClick();
        assertTrue(prefs.getBoolean("toggle_7", false));

        Notification before = posted(148);
        page.findViewWithTag(1337).performClick();
        assertTrue(prefs.getBoolean("divider0", false));
        // Comparing references shows that ticking the divider (tag 1337) posted a new Notification
        // object.
        assertTrue(before != posted(148));
    }
}
