/*
 * Robolectric tests of the options page (page 3 of Main). Ticking the haptic or double-tap box
 * opens a dialog with a slider, and the slider value is stored only when the dialog is confirmed.
 * The entries open SectionContainer with sections 4 to 8, or open Preferences. Each test gets a
 * fresh Main from openOptionsPage. tick drives the whole box, dialog, slider and button sequence,
 * then idles the main looper so any posted work runs before the asserts read the preferences.
 */
package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OptionsPageTest extends TestSupport {

    private Main main;
    private View page;

    @Before
    public void openOptionsPage() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Page index 3 is the one whose views the tests below look up; the helper comes from
        // TestSupport.
        page = showPage(main, 3);
    }

    /** Ticks the box, sets the slider of the dialog it opens and presses the button. */
    private void tick(int box, int progress, int button) {
        page.findViewById(box).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is expected to hold exactly one slider, so the first SeekBar found anywhere
        // in its decor view is the one whose value gets stored.
        all(dialog.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(progress);
        dialog.getButton(button).performClick();
        // Button listeners may post work to the paused main looper, and idling runs it before the
        // caller reads preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hapticFeedbackVibratesATapForTheChosenDuration() throws Exception {
        tick(R.id.haptic, 300, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("haptic", false));
        assertEquals(300, prefs.getInt("vibration_duration", 0));

        // After the chosen 300 ms is stored, a tap is expected to drive the vibrator for that same
        // duration.
        tap(7);
        assertEquals(300, ((ShadowVibrator) shadowOf(app.getSystemService(android.os.Vibrator.class)))
                .getMilliseconds());
    }

    @Test
    public void entriesOpenSectionsFourToEightAndPreferences() {
        // Array order matters because index i must open section 4 + i; for example
        // R.id.statustexts at index 3 is expected to give section 7.
        int[] entries = {R.id.wear, R.id.skin, R.id.changeorder, R.id.statustexts, R.id.premium};
        for (int i = 0; i < entries.length; i++) {
            page.findViewById(entries[i]).performClick();
            // getNextStartedActivity consumes the intent, so each pass reads only the activity its
            // own click started.
            Intent section = shadowOf(main).getNextStartedActivity();
            assertEquals(SectionContainer.class.getName(), section.getComponent().getClassName());
            assertEquals(4 + i, section.getIntExtra("section", 0));
        }
        page.findViewById(R.id.preferences).performClick();
        assertEquals(Preferences.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelStoresNothingAndUntickingKeepsTheDelay() {
        // Cancelling with slider value 400 must leave the box unticked and write no delay key.
        tick(R.id.double_tab, 400, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) page.findViewById(R.id.double_tab)).isChecked());
        assertFalse(prefs.contains("double_tab_delay"));

        tick(R.id.double_tab, 400, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("double_tab", false));
        // Unticking is expected to store false at once, while the 400 saved by the confirmed
        // dialog stays.
        page.findViewById(R.id.double_tab).performClick();
        assertFalse(prefs.getBoolean("double_tab", true));
        assertEquals(400, prefs.getInt("double_tab_delay", 0));
    }
}
