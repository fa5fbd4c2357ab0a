/*
 * Starts the older standalone settings screens and services by explicit intent, each first checked
 * to resolve through the manifest. The tests verify what they write: preferences, registry
 * toggles, the custom order, purchase rows and overlay windows. The setup enables toggles 4, 7 and
 * 8 in the first notification, and the tests act on those codes. The last test follows the battery
 * receiver as ViewService takes it over from BatteryService and then releases it on its own
 * destroy.
 */
package de.prinomex.notificationToggle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import de.prinomex.notificationToggle.BatteryReceiver;
import de.prinomex.notificationToggle.BatteryService;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.TestSupport;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.notificationToggle.ViewService;
import de.prinomex.notificationToggle.inapp.BillingActivity;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest extends TestSupport {

    /** Toggles 4, 7 and 8 in the first notification; a new process, where Main never ran. */
    @Before
    public void chooseToggles() {
        // The test without a notification sets main_0 back to false.
        prefs.edit().putBoolean("main_0", true).commit();
        enable(4, 7, 8);
    }

    /** Starts the screen by its explicit intent, as the manifest declares it. */
    private <T extends Activity> T start(Class<T> screen) {
        Intent intent = new Intent(app, screen);
        // Fails here, before building, if the manifest does not declare the screen.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void designPicksAColourAndAnOwnIcon() throws Exception {
        Design design = start(Design.class);
        design.findViewById(R.id.inactive).performClick();
        // Alpha 255 with red 1, green 2 and blue 3 packs into 0xff010203: alpha in the top byte,
        // then red, green and blue.
        pickColour(255, 1, 2, 3);
        assertEquals(0xff010203, prefs.getInt("color_off", 0));

        // Row 1, cell 1 of the icon table is the off icon of toggle 4, as the stored key
        // icon_off_4 shows.
        TableRow row = (TableRow) ((TableLayout) design.findViewById(R.id.icons)).getChildAt(1);
        row.getChildAt(1).performClick();
        // The chosen picture's path goes into both the preferences and the registry's toggle.
        String path = choosePicture(design, 48);
        assertEquals(path, prefs.getString("icon_off_4", null));
        assertEquals(path, ToggleRegistry.getToggle(4, app).getIconPath(false));
    }

    @Test
    public void statusTextsStoresTheTextOfAToggle() {
        StatusTexts texts = start(StatusTexts.class);
        TableRow row = (TableRow) ((TableLayout) texts.findViewById(R.id.toggles)).getChildAt(0);
        ((EditText) row.getChildAt(1)).setText("loud");
        assertEquals("loud", ToggleRegistry.getToggle(4, app).statusText);
        assertEquals("loud", prefs.getString("4_text", null));
    }

    @Test
    public void orderDragMovesAToggleAndSavesTheOrder() {
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        db.insertCustomToggle("Clock", "com.example.clock", false);
        db.close();
        // Reloaded so the new custom toggle, code 49, is part of the order list.
        ToggleRegistry.reload(app);
        ListView list = start(Order.class).findViewById(R.id.togglelist);
        // Dragging row 0 to row 3 leaves the custom toggle last, after 4, 7 and 8.
        drag(list, 0, 3);
        assertEquals(List.of((byte) 4, (byte) 7, (byte) 8, (byte) 49), order());
        assertEquals("Clock", list.getAdapter().getItem(3));
    }

    @Test
    public void wearSettingsChoosesWearToggles() {
        WearSettings wear = start(WearSettings.class);
        // The checkbox's view id is the toggle code itself.
        wear.findViewById(7).performClick();
        assertTrue(prefs.getBoolean("togglewear_7", false));
        // Choosing toggle 7 for Wear also sets its triggerOne.
        assertTrue(ToggleRegistry.getToggle(7, app).triggerOne);
    }

    @Test
    public void wearSettingsWithoutANotificationExplainsAndCloses() {
        // Overrides the setup so there is no first notification.
        prefs.edit().putBoolean("main_0", false).commit();
        WearSettings wear = start(WearSettings.class);
        View message = ((ViewGroup) wear.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(message instanceof TextView);
        // The toggle list is never inflated; the content holds only the message.
        assertNull(wear.findViewById(R.id.weartoggles));
        message.performClick();
        assertTrue(wear.isFinishing());
    }

    @Test
    public void billingActivityBuysAndChecksAtTheStoreWhichAnswersUnpaid() throws Exception {
        BillingActivity billing = start(BillingActivity.class);
        Intent started = shadowOf(app).getNextStartedService();
        // Resolves the service the activity started to its class name through the manifest, then
        // builds that class.
        String service = app.getPackageManager().resolveService(started, 0).serviceInfo.name;
        withRealServices(() -> Robolectric.buildService(
                Class.forName(service).asSubclass(Service.class), started).create());
        shadowOf(Looper.getMainLooper()).idle();
        // The spinner holds two items, and the summary shows the shortcuts item's text.
        assertEquals(2, ((Spinner) billing.findViewById(R.id.items)).getCount());
        assertEquals(app.getString(R.string.billing_shortcuts),
                ((TextView) billing.findViewById(R.id.summary)).getText().toString());
        billing.findViewById(R.id.buy).performClick();
        assertEquals(app.getString(R.string.billing_not_bought), ShadowToast.getTextOfLatestToast());
        billing.findViewById(R.id.check).performClick();
        assertEquals(app.getString(R.string.billing_checking), ShadowToast.getTextOfLatestToast());
        ToggleDatabase db = ToggleDatabase.getInstance(app);
        // The check found no payment, so no purchase row is stored.
        assertFalse(db.hasPurchase("de.prinomex.notificationtoggle.billing.shortcuts"));
        db.close();
    }

    @Test
    public void viewServiceAddsItsOverlayAndShowsTheNotification() {
        // with a battery icon chosen, it takes the battery monitor over from BatteryService
        prefs.edit().putInt("icon_info", 0).commit();
        ServiceController<BatteryService> battery =
                Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        Intent intent = new Intent(app, ViewService.class);
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        ServiceController<ViewService> view =
                Robolectric.buildService(ViewService.class, intent).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The overlay is the newest window added.
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        assertNotNull(shadowOf(view.get()).getLastForegroundNotification());

        // Starting ViewService stopped BatteryService.
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        battery.destroy();
        // The receiver outlives BatteryService's destroy, so ViewService now holds it, and
        // destroying ViewService unregisters it.
        assertTrue(batteryReceiverRegistered());
        view.destroy();
        assertFalse(batteryReceiverRegistered());
    }

    private boolean batteryReceiverRegistered() {
        // Looks for any registered receiver of type BatteryReceiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof BatteryReceiver) return true;
        }
        return false;
    }
}
