/*
 * Shows a dialog with a slider over nine fixed screen-off timeouts and a checkbox that starts
 * WakelockService. Releasing the slider writes the chosen timeout to the system setting. If toggle
 * 29 exists, it also updates that toggle's state and label and applies its triggers. From API 23
 * it first needs write-settings access, and without it hands off to PermissionScreen; the dialog
 * finishes whenever it pauses.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A simple dialog to set the screen timeout.
 */
public class ScreenTimeout extends Activity {

    private ToggleItem timeoutToggle;

    /**
     * Timeouts are in seconds, and the slider index is the array index, so the maximum is length
     * minus 1, which is 8.
     */
    private static final int[] TIMEOUTS =
            {15, 30, 45, 60, 120, 180, 300, 600, 900};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without write access, the request goes to PermissionScreen with the plain permission
        // name as its message, and this dialog closes before any layout is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System
                .canWrite(this)) {
            startActivity(new Intent(this, PermissionScreen.class).putExtra("msg", android
                    .Manifest.permission.WRITE_SETTINGS));
            finish();
            return;
        }

        // May be null, and each use is guarded, so the dialog still works without the toggle.
        timeoutToggle = ToggleRegistry.getToggle(29, this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screentimeoutdialog);

        final CheckBox wakelock = (CheckBox) findViewById(R.id.wakelock);
        if (timeoutToggle != null)
            wakelock.setChecked(timeoutToggle.on);
        // Clicking only starts WakelockService. The box's checked state is read again when the
        // slider is released.
        wakelock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startService(new Intent(ScreenTimeout.this, WakelockService.class));
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        final TextView time = (TextView) findViewById(R.id.time);
        final TextView unit = (TextView) findViewById(R.id.unit);
        // The system stores the timeout in milliseconds, so 300000 becomes 300. If the setting is
        // missing, current keeps 15.
        Integer current = 15;
        try {
            current = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
        } catch (Settings.SettingNotFoundException e) {
            Toast.makeText(this, "Display timeout not changeable!", Toast.LENGTH_LONG).show();
            finish();
        }
        SeekBar level = (SeekBar) findViewById(R.id.level);
        level.setMax(TIMEOUTS.length - 1);
        // A stored value outside the list, such as 90, leaves the slider position unset.
        for (int i = 0; i < TIMEOUTS.length; i++) {
            if (TIMEOUTS[i] == current) {
                level.setProgress(i);
                break;
            }
        }
        // Whole minutes are shown as minutes, so 300 appears as "5" with "min". Otherwise the unit
        // view is not changed here.
        if (current % 60 == 0) {
            current = current / 60;
            unit.setText("min");
        }
        time.setText(current.toString());
        level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Only the position on release is written, in milliseconds: index 6 gives 300 *
                // 1000 = 300000.
                try {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT,
                            TIMEOUTS[seekBar.getProgress()] * 1000);
                    if (timeoutToggle != null) {
                        // With the wakelock box checked the toggle is on with no text. Otherwise
                        // its text is the shown value plus unit, such as "5min".
                        timeoutToggle.setStateWithText(ScreenTimeout.this, wakelock.isChecked(),
                                wakelock.isChecked() ? null :
                                        time.getText().toString() + unit.getText().toString());
                        timeoutToggle.applyTriggers(ScreenTimeout.this);
                    }
                } catch (SecurityException e) {
                    Toast.makeText(ScreenTimeout.this,
                            "Can not change brightness: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                // Only the labels change while dragging. Index 1 gives 30 with "sec", and index 3
                // gives 60, shown as 1 with "min".
                Integer current = TIMEOUTS[progress];
                if (current % 60 == 0) {
                    current = current / 60;
                    unit.setText("min");
                } else {
                    unit.setText("sec");
                }
                time.setText(current.toString());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
