/*
 * Foreground service that puts a 1x1 overlay window on screen so it can record the raw X position
 * of touches. Those positions go into the static lastTouchX, negated when the "invert" preference
 * is set, for the rest of the package to read. When the battery icon preference applies, it takes
 * over the battery receiver and stops BatteryService. It stays in the foreground under
 * notification id 147 and stops itself if ToggleNotification returns no notification or throws.
 * Static flags keep repeated start commands from adding a second overlay, and onDestroy resets
 * them.
 */
package de.prinomex.notificationToggle;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class ViewService extends Service implements View.OnTouchListener {

    /**
     * -1 means no touch recorded yet; with invert on, a touch at X=200 is stored as -200.
     */
    static float lastTouchX = -1.0f;
    static boolean overlayAdded = false;

    private static View view;
    private static boolean invertX = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so it reaches the windows beneath.
        lastTouchX = invertX ? -event.getRawX() : event.getRawX();
        return false;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // removeView throws if the view was never attached, so failures are swallowed.
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        } catch (Exception e) {
            // view might not be attached
        }
        // Resetting the statics lets the next onStartCommand build a fresh overlay.
        view = null;
        lastTouchX = -1.0f;
        overlayAdded = false;
        if (batteryReceiver != null) {
            batteryReceiver.unregister(this);
            batteryReceiver = null;
        }
        super.onDestroy();
    }

    private static BatteryReceiver batteryReceiver = null;

    /**
     * Creates the battery receiver lazily and stops BatteryService; onDestroy releases the receiver.
     */
    static void takeOverBatteryReceiver(Context context) {
        if (batteryReceiver == null) {
            batteryReceiver = BatteryReceiver.getInstance(context);
        }
        context.stopService(new Intent(context, BatteryService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The guard makes repeated start commands only refresh the foreground notification.
        if (!overlayAdded) {
            view = new View(this);
            view.setOnTouchListener(this);

            // A 1x1 non-focusable, non-modal window lets touches pass through, and
            // FLAG_WATCH_OUTSIDE_TOUCH still reports touches outside it.
            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                            PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = 0;
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
            overlayAdded = true;
            // Read only when the overlay is created, so a changed preference takes effect after
            // the service restarts.
            invertX = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("invert", false);
            if (BatteryService.shouldShowIcon(this, getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE))) {
                takeOverBatteryReceiver(this);
            }
        }
        try {
            Notification n;
            if ((n = ToggleNotification.buildNotification(this, 0)) == null) {
                stopSelf();
            } else {
                // Foreground status keeps the service and overlay alive; id 147 is the
                // notification's slot.
                startForeground(147, n);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error creating notification: " + e.getClass().getName()
                    + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            stopSelf();
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }
}
