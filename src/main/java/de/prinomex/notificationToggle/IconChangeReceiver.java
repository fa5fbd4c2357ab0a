/*
 * Stores an icon file path sent by broadcast under a preference key derived from the toggle id,
 * then rebuilds the toggle registry and notifications so they pick it up. Ids below 1000 set
 * "icon_<id>"; 1000 and above set "icon_off_<id - 1000>", so 1005 writes "icon_off_5".
 */
package de.prinomex.notificationToggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IconChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("de.prinomex.notificationToggle.intent.action.CHANGE_ICON")) {
            int id = intent.getIntExtra("id", -1);
            // commit writes synchronously, so the refreshes below read the new path.
            context.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE)
                    .edit()
                    .putString("icon_" + (id < 1000 ? id : "off_" + (id - 1000)),
                            intent.getStringExtra("url")).commit();
            ToggleRegistry.refresh(context);
            ToggleNotification.refreshAll(context);
        }
    }
}
