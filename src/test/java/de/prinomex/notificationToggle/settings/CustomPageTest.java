/*
 * Exercises the Custom settings page, page 2 of the settings Main. It covers adding an app toggle,
 * placing it in the second notification and removing it, and adding a shortcut toggle that needs a
 * recorded purchase. Each test opens the picker with add, then clicks an entry in the apps or
 * shortcuts list, whose rows carry their ResolveInfo as tag. An added toggle gets code 49 and
 * shows as a row under customtoggles. Its changes reach the notifications posted under 148 and
 * 147.
 */
package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.TestSupport;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.notificationToggle.UriToggle;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest extends TestSupport {

    private Main main;
    private View page;

    @Before
    public void openCustomPage() {
        // An exported activity answering ACTION_CREATE_SHORTCUT, so the shortcuts list has an
        // entry for com.example.maker.
        ComponentName maker = new ComponentName("com.example.maker", "com.example.maker.Create");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maker).exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maker,
                new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        // Runs AsyncTask work on the calling thread, so the picker's lists are filled by the time
        // the dialog is searched.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(Main.class).setup().get();
        page = showPage(main, 2);
    }

    /** Taps "add" and in the picker's list (R.id.apps or R.id.shortcuts) the entry of the package. */
    private void pick(int list, String pack) {
        page.findViewById(R.id.add).performClick();
        // Idles the main looper so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup entries = ShadowDialog.getLatestDialog().findViewById(list);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Matches by package name only; the first matching row is clicked.
            if (((ResolveInfo) entries.getChildAt(i).getTag()).activityInfo.packageName.equals(pack)) {
                entries.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row of the list has that package.
        throw new AssertionError(pack + " not offered");
    }

    @Test
    public void addAnAppTogglePlaceItAndRemoveIt() {
        // Picks this app itself, which is installed and has a launcher activity.
        pick(R.id.apps, app.getPackageName());
        ToggleItem added = ToggleRegistry.getToggle(49, app);
        assertTrue(added instanceof AppToggle);
        // A new app toggle is placed in the first notification (triggerZero), so 148 is posted.
        assertTrue(added.triggerZero);
        assertNotNull(posted(148));
        ViewGroup rows = page.findViewById(R.id.customtoggles);
        assertEquals(1, rows.getChildCount());

        // c2 sets triggerMinusOne and posts the second notification, 147.
        rows.getChildAt(0).findViewById(R.id.c2).performClick();
        assertTrue(ToggleRegistry.getToggle(49, app).triggerMinusOne);
        assertNotNull(posted(147));

        // Tapping the label asks first; only the dialog's positive button deletes the toggle.
        rows.getChildAt(0).findViewById(R.id.text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ToggleRegistry.getToggle(49, app));
        assertEquals(0, rows.getChildCount());
        // With its only toggle gone, notification 148 is removed.
        assertNull(posted(148));
    }

    @Test
    public void shortcutWithoutThePurchaseIsRefusedAndOffersPremium() {
        pick(R.id.shortcuts, "com.example.maker");
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.shortcuts_premium),
                shadowOf(refusal).getMessage().toString());
        // Refused before the creator is launched: nothing was started for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent premium = shadowOf(main).getNextStartedActivity();
        assertEquals(SectionContainer.class.getName(), premium.getComponent().getClassName());
        // Section 8 is the same target the donate menu item opens.
        assertEquals(8, premium.getIntExtra("section", 0));
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.customtoggles)).getChildCount());
    }

    @Test
    public void boughtShortcutIsAddedFromTheCreatorsResult() {
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        // A purchase row for the shortcuts item lifts the refusal.
        db.insertPurchase("test", "com.example.notificationtoggle.billing.shortcuts", 1);
        db.close();
        pick(R.id.shortcuts, "com.example.maker");
        Intent create = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.getAction());

        // A cancelled result adds nothing.
        shadowOf(main).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertNull(ToggleRegistry.getToggle(49, app));
        Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.maker", "Target");
        // The result carries the target intent and the name, and the toggle takes the name as both
        // label and status text.
        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Inbox"));
        ToggleItem shortcut = ToggleRegistry.getToggle(49, app);
        assertTrue(shortcut instanceof UriToggle);
        assertEquals("Inbox", shortcut.getLabel(app));
        assertEquals("Inbox", shortcut.statusText);
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.customtoggles)).getChildCount());
    }
}
