/*
 * Robolectric tests of the sections SectionContainer hosts: 4 wear, 5 icons and colours, 6 order,
 * 7 status texts and 8 premium. Before each test, the first notification is enabled with toggles
 * 4, 7 and 8. open builds Main, calls openSection and builds SectionContainer from the very intent
 * Main started, so the section sees the same extras a user would. fragmentView returns the view of
 * the fragment in R.id.fragment. Most tests change a view, then check both the preference and the
 * ToggleRegistry object, which shows that the change reaches memory as well as storage.
 */
package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.TestSupport;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleRegistry;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest extends TestSupport {

    /** Toggles 4, 7 and 8 in the first notification, as the Toggles page leaves them. */
    @Before
    public void chooseToggles() {
        // commit is synchronous, so enable and any reload it does already see main_0.
        prefs.edit().putBoolean("main_0", true).commit();
        enable(4, 7, 8);
    }

    /** SectionContainer as Main.openSection starts it. */
    private SectionContainer open(int section) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.openSection(section);
        SectionContainer container = Robolectric.buildActivity(SectionContainer.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    private static View fragmentView(SectionContainer container) {
        return container.getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    @Test
    public void wearChoosesWearToggles() {
        View wear = fragmentView(open(4));
        // The wear section uses the toggle id as the view id of its entry, so 7 is toggle 7's
        // entry.
        wear.findViewById(7).performClick();
        assertTrue(prefs.getBoolean("togglewear_7", false));
        assertTrue(ToggleRegistry.getToggle(7, app).triggerOne);

        // restored after the process died: the section comes back without Main having run
        Main.prefs = null;
        // Set before the container is built, so the checkbox is expected to show it when the
        // section is created.
        prefs.edit().putBoolean("wear_persistent", true).commit();
        // Only the section extra is given and Main.prefs is null, so the section has to obtain its
        // preferences by itself.
        SectionContainer restored = Robolectric.buildActivity(SectionContainer.class,
                new Intent(app, SectionContainer.class).putExtra("section", 4)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) fragmentView(restored).findViewById(R.id.persistent)).isChecked());
    }

    @Test
    public void iconsAndColoursPickAColourAndAnOwnIcon() throws Exception {
        SectionContainer container = open(5);
        View design = fragmentView(container);
        design.findViewById(R.id.active).performClick();
        pickColour(255, 200, 100, 50);
        // Worked example: alpha 255, red 200 (0xc8), green 100 (0x64) and blue 50 (0x32) pack into
        // 0xffc86432.
        assertEquals(0xffc86432, prefs.getInt("color_on", 0));
        assertNotNull(posted(148));

        // Row 1 of the icons table is toggle 4's row, as the icon_4 and icon_off_4 keys show.
        // Child 0 sets its "on" icon, child 1 its "off" icon and child 2 removes the custom icon.
        TableRow row = (TableRow) ((TableLayout) design.findViewById(R.id.icons)).getChildAt(1);
        row.getChildAt(0).performClick();
        String path = choosePicture(container, 48);
        assertEquals(path, prefs.getString("icon_4", null));
        assertEquals(path, ToggleRegistry.getToggle(4, app).getIconPath(true));

        // Removing must clear both the preference and the registry's icon path, or the
        // notification would keep the old picture.
        row.getChildAt(2).performClick();
        assertFalse(prefs.contains("icon_4"));
        assertNull(ToggleRegistry.getToggle(4, app).getIconPath(true));
    }

    @Test
    public void orderDragMovesAToggleAndSavesTheOrder() {
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        // The custom toggle is expected to get id 49 and to come first, ahead of 4, 7 and 8.
        db.insertCustomToggle("Clock", "com.example.clock", false);
        // Closed before the reload so the registry reads the committed row.
        db.close();
        ToggleRegistry.reload(app);
        assertEquals(List.of((byte) 49, (byte) 4, (byte) 7, (byte) 8), order());

        ListView list = fragmentView(open(6)).findViewById(R.id.togglelist);
        // Dragging from position 0 to position 3 moves 49 to the end: [49, 4, 7, 8] becomes [4, 7,
        // 8, 49].
        drag(list, 0, 3);
        assertEquals(List.of((byte) 4, (byte) 7, (byte) 8, (byte) 49), order());
        assertEquals("Clock", list.getAdapter().getItem(3));
        // Reloading from storage shows the new order was saved, not only changed in memory.
        ToggleRegistry.reload(app);
        assertEquals(List.of((byte) 4, (byte) 7, (byte) 8, (byte) 49), order());
    }

    @Test
    public void statusTextsAreStoredPerToggle() {
        View texts = fragmentView(open(7));
        // Row 0 is toggle 4's row. Child 1 is its text field, and its text is expected to be
        // stored as soon as it changes, with no save button.
        TableRow row = (TableRow) ((TableLayout) texts.findViewById(R.id.toggles)).getChildAt(0);
        ((EditText) row.getChildAt(1)).setText("loud");
        assertEquals("loud", ToggleRegistry.getToggle(4, app).statusText);
        assertEquals("loud", prefs.getString("4_text", null));
        assertNotNull(posted(148));

        // Ticking nostatus is expected to hide the whole table of texts.
        texts.findViewById(R.id.nostatus).performClick();
        assertTrue(prefs.getBoolean("nostatus", false));
        assertEquals(View.GONE, texts.findViewById(R.id.toggles).getVisibility());
    }

    /** Section 8 bound, as on a device, to the store's billing service (the stand-in). */
    private View openPremium() throws Exception {
        // The section is opened inside withRealServices so its billing connection is bound as on a
        // device.
        return withRealServices(() -> fragmentView(open(8)));
    }

    @Test
    public void premiumBuysAndChecksAtTheStoreWhichAnswersUnpaid() throws Exception {
        View premium = openPremium();
        TextView status = premium.findViewById(R.id.billing_status);
        premium.findViewById(R.id.buy_shortcuts).performClick();
        // Buying gets the not-bought status, and no purchase screen is started.
        assertEquals(app.getString(R.string.billing_not_bought), status.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        premium.findViewById(R.id.check_purchases).performClick();
        assertEquals(app.getString(R.string.billing_none),
                ShadowToast.getTextOfLatestToast());
        // Because the store reports nothing, the buy button stays enabled and no purchase row is
        // written.
        assertTrue(premium.findViewById(R.id.buy_shortcuts).isEnabled());
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        assertFalse(db.hasPurchase("com.example.notificationtoggle.billing.shortcuts"));
        db.close();
    }

    @Test
    public void checkDropsPurchasesTheStoreNoLongerReports() throws Exception {
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        // The purchase row exists before the section opens, so the buy button starts disabled.
        db.insertPurchase("test", "com.example.notificationtoggle.billing.shortcuts", 1);
        View premium = openPremium();
        assertFalse(premium.findViewById(R.id.buy_shortcuts).isEnabled());
        premium.findViewById(R.id.check_purchases).performClick();
        // Checking purchases deletes the local row the store no longer reports and enables buying
        // again.
        assertFalse(db.hasPurchase("com.example.notificationtoggle.billing.shortcuts"));
        assertTrue(premium.findViewById(R.id.buy_shortcuts).isEnabled());
        db.close();
    }

    @Test
    public void iconsRefuseBigPicturesAndStoreTintSizeAndNoCustomColour() throws Exception {
        SectionContainer container = open(5);
        View design = fragmentView(container);
        TableRow row = (TableRow) ((TableLayout) design.findViewById(R.id.icons)).getChildAt(1);
        // Child 1 picks toggle 4's "off" icon. A picture of 301 px, one over the 300 px limit,
        // must be refused with a toast and nothing stored.
        row.getChildAt(1).performClick();
        choosePicture(container, 301);
        assertEquals(app.getString(R.string.icon_is_too_big_max_300x300_px_allowed),
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("icon_off_4"));

        design.findViewById(R.id.tintcustomicons).performClick();
        assertTrue(prefs.getBoolean("tint_customicons", false));
        SeekBar size = design.findViewById(R.id.iconsize);
        size.setProgress(4);
        // setProgress alone does not save the size, because it is stored when tracking stops, so
        // that callback is called by hand. Progress 4 is expected to be stored as 2.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(2, prefs.getInt("toggle_size", 0));

        prefs.edit().putInt("color_custom", 0xff00ff00).commit();
        design.findViewById(R.id.custom).performClick();
        // Cancelling the custom colour dialog is expected to remove a previously stored custom
        // colour.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("color_custom"));
    }

    @Test
    public void statusTextsOfTheBatteryAndTheBrightnessToggles() {
        prefs.edit().putBoolean("toggle_28", true).putBoolean("toggle_30", true).commit();
        ToggleRegistry.reload(app);
        View texts = fragmentView(open(7));
        TableLayout table = texts.findViewById(R.id.toggles);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            String label = ((TextView) row.getChildAt(0)).getText().toString();
            EditText text = (EditText) row.getChildAt(1);
            // Rows are matched by their label, since the row order depends on which toggles are
            // enabled.
            if (label.equals(app.getString(R.string.battery))) text.setText("Temp");
            if (label.startsWith(app.getString(R.string.brightness_10_25_50_100_auto))) {
                text.setText("A");
            }
        }
        // The battery row maps the entered "Temp" to the status text "temperature".
        assertEquals("temperature", ToggleRegistry.getToggle(28, app).statusText);
        assertEquals("A", prefs.getString("brightness_auto_text", null));
        // The brightness toggle (30) keeps its text under brightness_auto_text, not under the
        // usual 30_text key.
        assertFalse(prefs.contains("30_text"));

        EditText size = texts.findViewById(R.id.size);
        size.setText("0");
        // Size 0 must not be stored as 0. Reading with default 10 accepts either no entry or an
        // entry of 10.
        assertEquals(10f, prefs.getFloat("statussize", 10f), 0f);
        size.setText("12");
        assertEquals(12f, prefs.getFloat("statussize", 10f), 0f);
    }
}
