package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.Toggler;

@RunWith(RobolectricTestRunner.class)
public class OptionsPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotificationToggle", 0);
    private Main main;
    private View page;

    @Before
    public void openOptionsPage() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        ((SwipeableViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        page = main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":3").getView();
    }

    /** Ticks the box, sets the slider of the dialog it opens and presses the button. */
    private void tick(int box, int progress, int button) {
        page.findViewById(box).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        slider(dialog.getWindow().getDecorView()).setProgress(progress);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SeekBar slider(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = slider(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void hapticFeedbackVibratesATapForTheChosenDuration() {
        tick(R.id.haptic, 300, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("haptic", false));
        assertEquals(300, prefs.getInt("vibration_duration", 0));

        app.sendBroadcast(new Intent(app, Toggler.class).putExtra("what", (byte) 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, ((ShadowVibrator) shadowOf(app.getSystemService(android.os.Vibrator.class)))
                .getMilliseconds());
    }

    @Test
    public void entriesOpenSectionsFourToEightAndPreferences() {
        int[] entries = {R.id.wear, R.id.skin, R.id.changeorder, R.id.statustexts, R.id.premium};
        for (int i = 0; i < entries.length; i++) {
            page.findViewById(entries[i]).performClick();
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
        tick(R.id.double_tab, 400, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) page.findViewById(R.id.double_tab)).isChecked());
        assertFalse(prefs.contains("double_tab_delay"));

        tick(R.id.double_tab, 400, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("double_tab", false));
        page.findViewById(R.id.double_tab).performClick();
        assertFalse(prefs.getBoolean("double_tab", true));
        assertEquals(400, prefs.getInt("double_tab_delay", 0));
    }
}
