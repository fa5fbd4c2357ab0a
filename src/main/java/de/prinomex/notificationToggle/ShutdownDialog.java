/*
 * Carries out a shutdown or reboot chosen elsewhere. The "action" extra must be one of four known
 * suffixes to the reboot command, otherwise the activity just finishes. It then broadcasts the
 * app's own shutdown action to this package and shows a progress dialog that back cannot cancel.
 * It schedules "reboot" plus the suffix through su after three seconds, and right away also sends
 * the system shutdown broadcast through su; reboot failures open InfoScreen screen 5.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import java.io.IOException;

public class ShutdownDialog extends Activity {

    @Override
    public void onBackPressed() {
        // prevent the user to cancel the shutdown
    }

    /**
     * A null or unknown action returns false. Each value keeps its leading space because it is
     * appended straight after "reboot": " recovery" gives "reboot recovery" and "" gives plain
     * "reboot".
     */
    private static boolean isKnownAction(final String action) {
        return "".equals(action) || " -p".equals(action) || " recovery".equals(action)
                || " bootloader".equals(action);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final String action = getIntent().getStringExtra("action");
        if (!isKnownAction(action)) {
            finish();
            return;
        }
        // Limited to this package, so ShutdownReceiver turns its toggles off before the device
        // goes down.
        sendBroadcast(new Intent("de.prinomex.ACTION_SHUTDOWN").setPackage(getPackageName()));

        // Only " -p" gets the shutdown title, and the three other actions use the reboot title.
        // The progress dialog is indeterminate and not cancelable.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // dialog is to prevent the user to do something after initiating the shutdown
        ProgressDialog.show(this, action.equals(" -p") ? getString(R.string.shutdown) :
                getString(R.string.reboot), getString(R.string.please_wait), true, false);

        try {
            // run the reboot command after 3 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs "reboot" plus the suffix through su. Any failure, such as no root
                        // access or a failing command, opens InfoScreen screen 5 with the exception.
                        Process p = Runtime.getRuntime().exec(new String[]{"su", "-c",
                                "reboot" + action + "\n"});
                        // waitFor blocks this callback, which runs on the main thread through the
                        // Handler created in onCreate, until su returns.
                        final int exitCode = p.waitFor();
                        p.destroy();
                        if (exitCode != 0) throw new IOException("su exit code " + exitCode);
                    } catch (final Exception e) {
                        e.printStackTrace();
                        startActivity(new Intent(ShutdownDialog.this, InfoScreen.class).putExtra
                                ("screen", 5).putExtra("msg", e.getClass().getName() + " "
                                + e.getMessage()).addFlags(Intent
                                .FLAG_ACTIVITY_NEW_TASK));
                        finish();
                    }
                }
            }, 3 * 1000);
        } catch (final Exception e) {
            e.printStackTrace();
            startActivity(new Intent(ShutdownDialog.this, InfoScreen.class).putExtra("screen", 5)
                    .putExtra("msg", e.getClass().getName() + " " + e.getMessage()).addFlags
                    (Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }

        // also send the android.intent.action.ACTION_SHUTDOWN broadcast as root
        try {
            // Runs right after the reboot is scheduled, so it happens before the delayed command.
            // Its result is not waited for, and any error is ignored.
            Runtime.getRuntime().exec(new String[]{"su", "-c", "am broadcast -a android" +
                    ".intent.action.ACTION_SHUTDOWN\n"});
        } catch (Exception e) {
        }
    }
}
