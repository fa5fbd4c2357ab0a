/*
 * Reacts to the system shutdown broadcast, and to the app's own one from ShutdownDialog, by
 * turning toggle 9 off. When the hide2ndOnShutdown preference is set, it also clears main_-1 and
 * turns toggle 38 off.
 */
package de.prinomex.notificationToggle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Sets the shutdown toggle in the notification off when the device shuts down.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())
                || "de.prinomex.ACTION_SHUTDOWN".equals(intent.getAction())) {

            ToggleItem t =
                    ToggleRegistry.getToggle(9,
                            context);
            if (t != null) t.setState(context, false);
            SharedPreferences prefs =
                    context.getSharedPreferences("NotificationToggle",
                            Context.MODE_PRIVATE);
            if (prefs.getBoolean("hide2ndOnShutdown", false)) {
                // commit writes synchronously, so the value is stored before onReceive returns.
                prefs.edit().putBoolean("main_-1", false).commit();
                t = ToggleRegistry.getToggle(38, context);
                if (t != null) t.setState(context, false);
            }
        }
    }
}
