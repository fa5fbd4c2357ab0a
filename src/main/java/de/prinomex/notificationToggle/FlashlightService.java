/*
 * Turns the flashlight on when started and off when started again or destroyed, and keeps torch
 * toggle 9 in step. On three listed device or board names it switches the flash through the hidden
 * "hardware" system service found by reflection. On every other device it opens the camera, sets a
 * torch or "on" flash mode and starts a preview on a 1 by 1 pixel overlay surface; if there is no
 * camera or no usable flash mode it opens the Flashlight activity instead. onDestroy undoes
 * whichever path ran and sets toggle 9 back to off.
 */
package de.prinomex.notificationToggle;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class FlashlightService extends Service implements SurfaceHolder.Callback {

	/**
	 * Used as surface to draw preview
	 */
	private static SurfaceView preview;
	/**
	 * Static like preview, so it is shared across service instances; surfaceCreated and
	 * surfaceDestroyed update it.
	 */
	private static SurfaceHolder previewHolder;

	private Camera camera;
	/** The hardware service of the devices that switch the flash through it */
	private Object hardware;
	/**
	 * Set once either path has switched the flash on; a later start seeing it true stops the
	 * service, and onDestroy turns the flash off.
	 */
	private boolean torchOn = false;

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Each release step has its own try, so a failure in one still lets the next run.
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				camera.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera = null;
		}
		if (hardware != null) {
			try {
				// Only set on the reflective path; this switches the flash off there.
				hardware.getClass().getMethod("setFlashlightEnabled", boolean.class)
						.invoke(hardware, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hardware = null;
		}
		try {
			// Toggle 9 may be missing; the resulting NullPointerException is caught and logged.
			ToggleItem torchToggle = ToggleRegistry.getToggle(9, this);
			torchToggle.setState(this, false);
			torchToggle.applyTriggers(this);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		if (preview != null) {
			try {
				((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(preview);
			} catch (Exception e) {
				e.printStackTrace();
			}
			preview = null;
		}
		super.onDestroy();
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStart(android.content.Intent,
     * int)
     */
    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        // A second start while on acts as "off": stopSelf leads to onDestroy, which does the
        // teardown.
        if (torchOn) {
            stopSelf();
            return;
        }
        try {
            if ("sholes".equals(Build.DEVICE) || "shadow".equals(Build.BOARD)
                    || "droid2".equals(Build.BOARD)) {
                try {
                    Class<?> serviceManagerClass = Class
                            .forName("android.os.ServiceManager");
                    Method getServiceMethod = serviceManagerClass
                            .getMethod("getService", String.class);
                    IBinder hardwareService = (IBinder) getServiceMethod
                            .invoke(null, "hardware");

                    Class<?> hardwareServiceClass = Class
                            .forName("android.os.IHardwareService$Stub");
                    Method asInterfaceMethod = hardwareServiceClass
                            .getMethod("asInterface", IBinder.class);
                    hardware = asInterfaceMethod.invoke(null,
                            hardwareService);

                    if (hardware != null) {
                        try {
                            Method setFlashEnabledMethod = hardware.getClass().getMethod("setFlashlightEnabled",
                                    boolean.class);
                            // torchOn is false at this point, so this passes true.
                            setFlashEnabledMethod.invoke(hardware, !torchOn);
                        } catch (Exception e) {
                            Toast.makeText(this, "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    torchOn = true;
                } catch (Exception e) {
                    Toast.makeText(this, "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // Camera.open returns null when the device has no back-facing camera, so the
                // Flashlight activity is used instead.
                camera = Camera.open();
                if (camera == null) {
                    startActivity(new Intent(this, Flashlight.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                    stopSelf();
                    return;
                }
                // use the main camera
                final Camera.Parameters params = camera.getParameters();
                final List<String> modes = params.getSupportedFlashModes();
                if (modes == null) {
                    // no flash modes available - fall back to the Flashlight activity
                    startActivity(new Intent(this, Flashlight.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                    stopSelf();
                    return;
                } else {
                    // Torch mode is preferred; the "on" mode is the fallback.
                    if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (modes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        // no usable flash mode - fall back to the Flashlight activity
                        startActivity(new Intent(this, Flashlight.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK));
                        stopSelf();
                        return;
                    }
                    preview = new SurfaceView(this);
                    previewHolder = preview.getHolder();
                    previewHolder.addCallback(this);

                    // A 1 by 1 pixel overlay window that takes no focus or touches gives the
                    // camera a surface to preview on while no activity is shown.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);

                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                    lp.x = 0;
                    ((WindowManager) (getSystemService(WINDOW_SERVICE)))
                            .addView(preview, lp);
                    // Parameters are applied and the preview started only after the surface is
                    // added; the surface itself is attached later in surfaceCreated.
                    camera.setParameters(params);
                    camera.startPreview();
                    torchOn = true;
                }
            }
            // Reached by both paths; a missing toggle 9 throws here and lands in the catch below,
            // which stops the service.
            ToggleItem torchToggle = ToggleRegistry.getToggle(9, this);
            torchToggle.setState(this, true);
            torchToggle.applyTriggers(this);
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // stopSelf leads to onDestroy, which releases the camera and sets the toggle back to
            // off.
            stopSelf();
        }
    }

    @Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// Connects the camera to the overlay surface once it exists.
		previewHolder = holder;
		if (camera != null) {
			try {
				camera.setPreviewDisplay(previewHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Losing the surface stops the preview.
		if (camera != null) camera.stopPreview();
		previewHolder = null;
	}
}
