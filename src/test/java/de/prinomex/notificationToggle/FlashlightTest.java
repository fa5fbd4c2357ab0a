/*
 * Tests toggle 9's three ways of giving light. With a camera that has a flash unit, it switches
 * the torch. With no flash, it opens a full-brightness screen activity that stays on until tapped.
 * FlashlightService shows a camera preview window until a second start. Before each test toggle 9
 * is enabled. Each test then checks the toggle's on state in ToggleRegistry along with the torch,
 * the window or the service.
 */
package de.prinomex.notificationToggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Torch, screen light and the older devices' service. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest extends TestSupport {

    @Before
    public void enableFlashlightToggle() {
        enable(9);
    }

    /**
     * Registers a fake camera with Robolectric's CameraManager whose FLASH_INFO_AVAILABLE is the
     * given value.
     */
    private void addCamera(String id, boolean flash) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, cc);
    }

    @Test
    public void toggleSwitchesTheTorch() throws Exception {
        addCamera("0", false);
        // Camera 0 has no flash, so the torch has to be switched on camera 1.
        addCamera("1", true);
        tap(9);
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("1"));
        assertTrue(ToggleRegistry.getToggle(9, app).on);
    }

    @Test
    public void withoutFlashTheScreenLightShinesUntilTapped() throws Exception {
        // With only a flashless camera, tapping starts the Flashlight activity instead.
        addCamera("0", false);
        tap(9);
        Intent light = shadowOf(app).getNextStartedActivity();
        assertEquals(Flashlight.class.getName(), light.getComponent().getClassName());
        // The activity is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((light.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<Flashlight> screen = Robolectric.buildActivity(Flashlight.class, light)
                .setup();
        // A window brightness of 1f is full brightness.
        assertEquals(1f, screen.get().getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(ToggleRegistry.getToggle(9, app).on);
        ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Tapping the content view finishes the screen.
        assertTrue(screen.get().isFinishing());
        // The toggle is checked only after the lifecycle has run to destroy, and it reads off from
        // then on.
        screen.pause().stop().destroy();
        assertFalse(ToggleRegistry.getToggle(9, app).on);
    }

    @Test
    public void serviceOnOlderDevicesLightsTheCameraUntilStoppedAgain() {
        // The first start command, start id 1, switches the light on.
        ServiceController<FlashlightService> service = Robolectric.buildService(
                FlashlightService.class, new Intent(app, FlashlightService.class))
                .create().startCommand(0, 1);
        ShadowWindowManagerImpl wm =
                Shadow.extract(service.get().getSystemService(WindowManager.class));
        assertEquals(1, wm.getViews().size()); // the camera preview
        assertTrue(ToggleRegistry.getToggle(9, app).on);

        // A second start command switches the light off: the service stops itself.
        service.startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service removes its one preview view, and the toggle reads off.
        assertEquals(0, wm.getViews().size());
        assertFalse(ToggleRegistry.getToggle(9, app).on);
    }
}
