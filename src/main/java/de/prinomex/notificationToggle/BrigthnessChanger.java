/*
 * Dialog activity for screen brightness, with two modes picked by the intent. With the int extra
 * "newBrightness" (0 to 255) it sets only this window's brightness and closes after 100 ms.
 * Otherwise it shows a seek bar, an automatic-mode check box and one button per level from the
 * "brightness_values" preference. Changes preview on the window and are written to the system
 * setting by saveBrightnessAndClose, which the OK button, the level buttons and onPause all call.
 * On Android M and later, without permission to write settings, it opens PermissionScreen and
 * closes.
 */
package de.prinomex.notificationToggle;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import de.prinomex.notificationToggle.l.ToggleUtils;

/**
 * Dialog to set brightness level
 */
public class BrigthnessChanger extends Activity {

    /**
     * Null unless the full dialog was built; saveBrightnessAndClose relies on that to tell the
     * modes apart.
     */
    private CheckBox autoCheckBox;
    private SeekBar levelSeekBar;

    /**
     * Saves the brightness level and closes the dialog
     */
    private void saveBrightnessAndClose() {
        // In the permission and "newBrightness" paths these fields stay null, so onPause only
        // closes.
        if (autoCheckBox == null || levelSeekBar == null) {
            finish();
            return;
        }
        // In automatic mode the seek bar value is not written, so the system keeps its automatic
        // level.
        if (!autoCheckBox.isChecked()) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, levelSeekBar.getProgress());
        }
        // Closes 100 ms later from a timer thread instead of at once.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timer.cancel();
                finish();
            }
        }, 100);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            /*
             * Need to explicitly ask for this permission from android 23
             * onwards - even when its declared in the manifest
             */
            if (!Settings.System.canWrite(this)) {
                startActivity(new Intent(this, PermissionScreen.class).putExtra("msg",
                        Manifest.permission.WRITE_SETTINGS));
                finish();
                return;
            }
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Setting a new brightness
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("newBrightness")) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Window brightness is a 0 to 1 fraction: 128 gives 128 / 255.0f, about 0.50. Only
            // this window changes; no system setting is written.
            lp.screenBrightness = b.getInt("newBrightness") / 255.0f;
            getWindow().setAttributes(lp);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    finish();
                }
            }, 100);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.brigthnessdialog);

            autoCheckBox = ((CheckBox) findViewById(R.id.auto));
            levelSeekBar = (SeekBar) findViewById(R.id.level);

            // Comma-separated percent values; the default gives four buttons.
            final String[] levels =
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .getString("brightness_values", "10,25,50,100").split(",");
            // The TreeSet sorts and drops duplicates, and entries that are not numbers or are 200
            // are skipped: "50,10,abc,50,200" gives buttons 10 and 50.
            final SortedSet<Integer> levelInts = new TreeSet<Integer>();
            for (String l : levels) {
                try {
                    if (Integer.valueOf(l) == 200) continue;
                    levelInts.add(Integer.valueOf(l));
                } catch (NumberFormatException nfe) {}
            }

            final LinearLayout layout = (LinearLayout) findViewById(R.id.buttonslayout);
            View.OnClickListener buttonListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    autoCheckBox.setChecked(false);
                    // The button tag holds the percent, which percentToBrightness turns into the
                    // seek bar's scale before saving.
                    levelSeekBar.setProgress(ToggleUtils.percentToBrightness((Integer) v.getTag()));
                    saveBrightnessAndClose();
                }
            };

            for (Integer level : levelInts) {
                Button button = new Button(this, null, android.R.attr.buttonStyleSmall);
                button.setText(level.toString());
                button.setOnClickListener(buttonListener);
                button.setTag(level);
                layout.addView(button);
            }

            final TextView percentText = (TextView) findViewById(R.id.prozent);
            final SharedPreferences prefs = getSharedPreferences("NotificationToggle", MODE_PRIVATE);
            autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Hides the manual controls while automatic mode is on.
                    levelSeekBar.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    percentText.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    if (isChecked) {
                        // Before switching to automatic, stores the current manual level under
                        // "brightness" so unchecking can restore it; if the setting is missing,
                        // nothing is stored.
                        try {
                            prefs.edit()
                                    .putInt(
                                            "brightness",
                                            Settings.System.getInt(getContentResolver(),
                                                    Settings.System.SCREEN_BRIGHTNESS)).commit();
                        } catch (Settings.SettingNotFoundException e) {
                        }
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } else {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        // Puts back the level saved on the last switch to automatic, if one was
                        // saved.
                        if (prefs.contains("brightness")) {
                            int oldLevel = prefs.getInt("brightness", 100);
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, oldLevel);
                            levelSeekBar.setProgress(oldLevel);
                        }
                        // Previews the restored or current seek bar level on this window.
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.screenBrightness = levelSeekBar.getProgress() / 255.0f;
                        getWindow().setAttributes(lp);
                    }
                }
            });

            try {
                // The listener is already attached, so setChecked(true) here runs it: the current
                // level is saved and automatic mode is written again.
                if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    levelSeekBar.setVisibility(View.GONE);
                    percentText.setVisibility(View.GONE);
                    autoCheckBox.setChecked(true);
                }
            } catch (Settings.SettingNotFoundException e) {
                // If the mode setting cannot be read, automatic mode cannot be chosen.
                autoCheckBox.setChecked(false);
                autoCheckBox.setEnabled(false);
            }
            try {
                levelSeekBar.setProgress(Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS));
                // If the level cannot be read, the seek bar and percent text keep their layout
                // defaults.
                percentText.setText(ToggleUtils.brightnessToPercent(levelSeekBar.getProgress()) + "%");
            } catch (Settings.SettingNotFoundException e) {
            }
            levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Dragging previews on this window only; the system setting changes in
                    // saveBrightnessAndClose.
                    lp.screenBrightness = progress / 255.0f;
                    getWindow().setAttributes(lp);
                    percentText.setText(ToggleUtils.brightnessToPercent(progress) + "%");
                }
            });
            findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveBrightnessAndClose();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the dialog keeps the chosen level, as if OK had been pressed.
        saveBrightnessAndClose();
    }
}
