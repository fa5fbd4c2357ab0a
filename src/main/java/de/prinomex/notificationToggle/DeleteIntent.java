package de.prinomex.notificationToggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the delete intent of the notification and updates the toggle notification.
 */
public class DeleteIntent extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs when the notification is swiped away and has ToggleNotification rebuild the toggle
        // notification.
        ToggleNotification.refreshAll(context);
    }
}
