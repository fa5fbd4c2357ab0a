/*
 * Lets an action launched over the lock screen go ahead. The window asks the system to dismiss the
 * keyguard, and 200 ms later the Intent in the "startintent" extra is started in a new task before
 * this activity finishes.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * Dismisses the keyguard and then starts the activity given in the "startintent" extra.
 */
public class KeyguardDisabler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Any failure, including a missing extra that leaves the cast null so addFlags throws,
        // opens InfoScreen screen 4 with the exception's message and class. finish() runs in both
        // cases.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    KeyguardDisabler.this.startActivity(((Intent) getIntent().getParcelableExtra
                            ("startintent")).addFlags
                            (Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    Activity activity = KeyguardDisabler.this;
                    activity.startActivity(new Intent(activity, InfoScreen.class).putExtra("screen", 4).putExtra
                            ("msg", e.getMessage() + " (" + e.getClass().getName() + ")"));
                }
                finish();
            }
        }, 200L);
    }
}
