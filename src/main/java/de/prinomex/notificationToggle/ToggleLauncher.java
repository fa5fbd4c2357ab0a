/*
 * Holds the intent, context, preferences and main-thread handler for one toggle press. When
 * posted, it starts a ToggleTask on a new thread, so the action runs off the handler's thread.
 */
package de.prinomex.notificationToggle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

class ToggleLauncher implements Runnable {

    final Intent intent;
    final Context context;
    final SharedPreferences preferences;
    final Handler handler;

    ToggleLauncher(
            final Toggler toggler, final Intent intent,
            final Context context, final SharedPreferences prefs,
            final Handler handler) {
        this.intent = intent;
        this.context = context;
        this.preferences = prefs;
        this.handler = handler;
    }

    @Override
    public void run() {
        new Thread(new ToggleTask(this)).start();
    }
}
