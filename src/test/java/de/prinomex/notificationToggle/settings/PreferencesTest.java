/*
 * Robolectric tests of the Preferences activity covering backup and restore, the status bar icon
 * design, the alarm and music app pickers, and input checks. Setup stores a sticky battery
 * broadcast at level 80 of 100, enables main_0 and toggle_7, and reloads the registry. It also
 * makes AsyncTasks run inline, and only then builds the activity, so its background work is
 * finished when setup returns. tap finds a preference by key in the list and clicks its row. press
 * clicks a dialog button. Both idle the main looper afterwards. pickThisApp clicks this app's Main
 * entry in the app picker dialog.
 */
package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.TestSupport;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.notificationToggle.l.ToggleIconIds;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends TestSupport {
    private ActivityController<Preferences> controller;
    private Preferences screen;

    @Before
    public void openPreferences() {
        // the system's sticky battery broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // commit writes synchronously, so the reload on the next line already sees both keys.
        prefs.edit().putBoolean("main_0", true).putBoolean("toggle_7", true).commit();
        ToggleRegistry.reload(app);
        // Runnable::run executes each task on the calling thread. It has to be set before the
        // activity is built, because only then do the tasks the activity starts finish in setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(Preferences.class).setup();
        screen = controller.get();
        // Runs whatever the activity or the finished tasks posted to the main looper, such as
        // result callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the screen's list. */
    private void tap(String key) {
        ListView list = screen.getListView();
        // The adapter can hold rows other than the wanted one, such as categories, so the row is
        // searched by key and clicked at its adapter position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that is not listed fails the test outright instead of leaving it to assert on an
        // untouched screen.
        throw new AssertionError(key + " not listed");
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry of this app in the app picker. */
    private void pickThisApp() {
        // Each child of the picker's R.id.apps group carries its ResolveInfo as its tag, and the
        // match is made by activity class name.
        ViewGroup apps = ShadowDialog.getLatestDialog().findViewById(R.id.apps);
        for (int i = 0; i < apps.getChildCount(); i++) {
            ResolveInfo app = (ResolveInfo) apps.getChildAt(i).getTag();
            if (app.activityInfo.name.equals(Main.class.getName())) {
                apps.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("not offered");
    }

    @Test
    public void backupSavesTheSettingsAndRestoreBringsThemBack() {
        // Backup is expected to need mounted external storage, so the state is set before the
        // dialog is opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap("backup");
        // The positive button saves the backup, taken while toggle_7 is on and color_on is unset.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // These changes happen after the backup, so a correct restore must undo every one of them.
        prefs.edit().putBoolean("toggle_7", false).putBoolean("toggle_4", true)
                .putInt("color_on", 5).commit();
        ToggleRegistry.reload(app);
        // The notification is refreshed with the changed toggles, so the assertion after restore
        // can only pass if restore reposts it.
        ToggleNotification.refreshAll(app);

        tap("backup");
        // The neutral button restores the backup.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("toggle_7", false));
        // color_on did not exist when the backup was made, so restore must remove it rather than
        // only overwrite the saved keys.
        assertFalse(prefs.contains("color_on"));
        // the notification shows the restored toggles at once
        assertEquals("[Auto rotation off]", shown(148));
    }

    @Test
    public void statusBarIconDesignIsShownByTheNotification() {
        tap("icon");
        AlertDialog designs = ShadowAlertDialog.getLatestAlertDialog();
        // Position 3 in the design list picks design 3. That opens a second list, where position 0
        // is expected to be stored as icon_info 0.
        designs.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Advances the looper clock by 500 ms, so work posted with a delay of up to that length
        // runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, prefs.getInt("icon_design", 0));
        assertEquals(0, prefs.getInt("icon_info", -1));
        // Design index 3 is expected to select the small icon at index 3 of
        // ToggleIconIds.smallIcons for notification 148.
        assertEquals(ToggleIconIds.smallIcons[3], posted(148).getSmallIcon().getResId());
    }

    @Test
    public void alarmAppMusicAppAndAlwaysCollapseAreStoredForTheToggles() throws Exception {
        tap("alarmapp");
        pickThisApp();
        // The alarm app is stored as an intent URI, which is parsed back with flags 0 to read its
        // component, while the music app is stored as just a package name.
        assertEquals(Main.class.getName(),
                Intent.parseUri(prefs.getString("alarmApp", null), 0).getComponent().getClassName());
        tap("musicapp");
        pickThisApp();
        assertEquals(app.getPackageName(), prefs.getString("musicAppPackage", null));

        tap("alwayscollapse");
        // The value is read only after the activity is paused, so storing it on the click or on
        // pause both satisfy the check.
        controller.pause();
        assertTrue(prefs.getBoolean("alwayscollapse", false));
    }

    @Test
    public void invalidEntriesAreCorrectedOrRefused() {
        EditTextPreference levels = (EditTextPreference) screen.findPreference("brightness_values");
        tap("brightness_values");
        // Worked example: 0 is raised to 1, 150 is lowered to 100, abc is dropped and 50 is kept,
        // giving "1,100,50".
        levels.getEditText().setText("0,150,abc,50");
        press((AlertDialog) levels.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1,100,50", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("brightness_values", null));

        EditTextPreference perLine = (EditTextPreference) screen.findPreference("togglesPerLine");
        tap("togglesPerLine");
        // Zero toggles per line is expected to be stored as "-1".
        perLine.getEditText().setText("0");
        press((AlertDialog) perLine.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("togglesPerLine", null));

        // This preference is refused with the no_2nd message, and the flag stays false under the
        // key hide2ndOnClick.
        tap("hide2ndonclick");
        assertEquals(app.getString(R.string.no_2nd),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.getBoolean("hide2ndOnClick", false));
    }
}
