/*
 * Turns on or off the torch of the first camera that reports a flash unit, through CameraManager.
 * When no camera has a flash, or a camera call throws CameraAccessException, it starts the
 * Flashlight activity as a new task instead.
 */
package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import de.prinomex.notificationToggle.Flashlight;

@TargetApi(Build.VERSION_CODES.M)
public abstract class FlashlightHelper {
    public static void setFlashlight(Context context, boolean state) {
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);

                Boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable != null && flashAvailable) {
                    cm.setTorchMode(id, state);
                    return;
                }
            }
        } catch (CameraAccessException e) {
        }
        // Reached only when the loop finds no flash or a camera call failed; the requested state
        // is not passed to the activity.
        context.startActivity(new Intent(context, Flashlight.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
