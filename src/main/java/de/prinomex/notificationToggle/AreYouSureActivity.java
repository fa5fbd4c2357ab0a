/*
 * Shows a confirmation screen with a progress bar that fills by itself and, once full, starts
 * ShutdownDialog as if confirmed. A Timer adds one progress step every 10 ms, so the wait is about
 * the bar's max times 10 ms. The confirm button skips the wait, while the cancel button or leaving
 * the screen (onPause) stops the timer and closes without acting. The byte extra "action" picks
 * the button label and the argument passed on.
 */
package de.prinomex.notificationToggle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class AreYouSureActivity extends Activity {

    /**
     * Static, so it is shared by every instance; onCreate replaces it and each exit path cancels
     * it.
     */
    private static Timer countdownTimer;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra the value is 35, the shutdown case.
        final byte action = getIntent().getByteExtra("action", (byte) 35);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.areyousure);
        final ProgressBar progressBar = ((ProgressBar) findViewById(R.id.progressBar1));
        countdownTimer = new Timer();

        countdownTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Once full, the " -p" argument is passed only for 35, and any other value passes
                // an empty string.
                if (progressBar.getProgress() >= progressBar.getMax()) {
                    AreYouSureActivity.this.startActivity(new Intent(AreYouSureActivity.this, ShutdownDialog.class)
                            .putExtra("action", action == 35 ? " -p" : ""));
                    countdownTimer.cancel();
                    AreYouSureActivity.this.finish();
                }
                progressBar.setProgress(progressBar.getProgress() + 1);
            }
        }, 0, 10);
        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                countdownTimer.cancel();
                AreYouSureActivity.this.finish();
            }
        });
        final Button btn = (Button) findViewById(R.id.button2);
        // 35 labels the button with the shutdown string and 34 with the reboot string; other
        // values keep the layout's label.
        if (action == 35)
            btn.setText(R.string.shutdown);
        else if (action == 34)
            btn.setText(R.string.reboot);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                AreYouSureActivity.this.startActivity(new Intent(AreYouSureActivity.this, ShutdownDialog.class)
                        .putExtra("action", action == 35 ? " -p" : ""));
                countdownTimer.cancel();
                AreYouSureActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Going to the background counts as cancelling: the countdown stops and the screen closes.
        countdownTimer.cancel();
        finish();
    }
}
