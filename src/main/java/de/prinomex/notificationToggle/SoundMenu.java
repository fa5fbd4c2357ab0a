/*
 * Shows a menu for switching the ringer among normal, vibrate and silent, and for setting stream
 * volumes. A mode entry is hidden when it matches the current state, and a successful mode change
 * closes the menu. setupVolumeBar builds the volume sliders, each with its own SetStreamVolume
 * listener that writes every slider change straight to its stream. Which sliders appear depends on
 * the API level and on telephony support.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import de.prinomex.notificationToggle.m.DeviceSettings;
import de.prinomex.notificationToggle.m.LollipopHelper;
import de.prinomex.notificationToggle.l.ToggleUtils;

public class SoundMenu extends Activity {

    /**
     * Sets up the specified volume-seek bar.
     *
     * @param seek
     *          the SeekBar to set up
     * @param stream
     *          the corresponding AudioManager STREAM_* constant
     * @param audioManager
     *          the AudioManager
     */
    private void setupVolumeBar(SeekBar seek, final int stream, final AudioManager audioManager) {
        // The slider range is the stream's own 0 to max scale, so progress maps one to one to
        // volume steps, such as 7 of 15. The listener is attached after setProgress, so loading
        // the current volume does not call setStreamVolume.
        seek.setMax(audioManager.getStreamMaxVolume(stream));
        seek.setProgress(audioManager.getStreamVolume(stream));
        seek.setOnSeekBarChangeListener(new SetStreamVolume(audioManager, stream));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sound_menu);
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        TextView soundon = (TextView) findViewById(R.id.sound);
        // The sound entry is hidden only when the ringer is normal and, from API 21,
        // LollipopHelper.isZenModeOn is false. In every other case it offers a way back to normal
        // sound.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && (Build.VERSION
                .SDK_INT < Build.VERSION_CODES.LOLLIPOP || !LollipopHelper.isZenModeOn
                (this))) {
            soundon.setVisibility(View.GONE);
        } else {
            Drawable img = getResources().getDrawable(R.drawable.sound);
            img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            // These icons are 100 by 100 pixels, not converted from dp.
            img.setBounds(0, 0, 100, 100);
            soundon.setCompoundDrawables(img, null, null, null);
            soundon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    boolean setModeSuccess = ToggleUtils.setRingerModeSafely(SoundMenu.this, audioManager,
                            AudioManager.RINGER_MODE_NORMAL);

                    // Runs after the attempt and uses the ringer mode read back, so the toggles
                    // follow whatever mode is really set, even when the change failed.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ToggleReceiver.applyToggleState(SoundMenu.this, audioManager.getRingerMode
                                ());
                    }

                    // On failure the menu stays open.
                    if (setModeSuccess) {
                        finish();
                    }
                }
            });
        }
        TextView vibrate = (TextView) findViewById(R.id.vibrate);
        // Vibrate is hidden when it is already active, or on API 11 and above when
        // DeviceSettings.hasVibrator is false.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || ((Build.VERSION
                .SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !DeviceSettings.hasVibrator(this))) {
            vibrate.setVisibility(View.GONE);
        } else {
            Drawable img = getResources().getDrawable(R.drawable.vibrate);
            img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            img.setBounds(0, 0, 100, 100);
            vibrate.setCompoundDrawables(img, null, null, null);
            vibrate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The menu closes only when setRingerModeSafely reports success.
                    if (ToggleUtils.setRingerModeSafely(SoundMenu.this, audioManager,
                            AudioManager.RINGER_MODE_VIBRATE)) {
                        finish();
                    }

                }
            });
        }
        TextView silent = (TextView) findViewById(R.id.silent);
        // Silent is hidden when it is already active or, on API 21 and above, while
        // LollipopHelper.isZenModeOn is true.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || (Build.VERSION
                .SDK_INT >= Build.VERSION_CODES.LOLLIPOP && LollipopHelper.isZenModeOn
                (this))) {
            silent.setVisibility(View.GONE);
        } else {
            Drawable img = getResources().getDrawable(R.drawable.sound_off);
            img.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            img.setBounds(0, 0, 100, 100);
            silent.setCompoundDrawables(img, null, null, null);
            silent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Applies only from API 22 and only when vibrate is current, and normal is set
                    // directly rather than through setRingerModeSafely.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && audioManager.getRingerMode() ==
                            AudioManager.RINGER_MODE_VIBRATE) {
                        // leave the vibrate mode first before switching to silent mode
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                    if (ToggleUtils.setRingerModeSafely(SoundMenu.this, audioManager,
                            AudioManager.RINGER_MODE_SILENT)) {
                        finish();
                    }
                }
            });
        }

        // The system-volume slider and its label appear only below API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            findViewById(R.id.system).setVisibility(View.GONE);
            findViewById(R.id.systemtext).setVisibility(View.GONE);
        } else {
            SeekBar systemVolume = (SeekBar) findViewById(R.id.system);
            setupVolumeBar(systemVolume, AudioManager.STREAM_SYSTEM, audioManager);
        }

        // Ring and in-call sliders need telephony, and without it both sliders and their labels
        // are hidden.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            SeekBar ringVolume = (SeekBar) findViewById(R.id.ring);
            setupVolumeBar(ringVolume, AudioManager.STREAM_RING, audioManager);
            SeekBar incallVolume = (SeekBar) findViewById(R.id.incall);
            setupVolumeBar(incallVolume, AudioManager.STREAM_VOICE_CALL, audioManager);
        } else {
            findViewById(R.id.ring).setVisibility(View.GONE);
            findViewById(R.id.phoneringtext).setVisibility(View.GONE);
            findViewById(R.id.incall).setVisibility(View.GONE);
            findViewById(R.id.incalltext).setVisibility(View.GONE);
        }

        // Music, alarm and notification sliders are set up on every device.
        SeekBar musicVolume = (SeekBar) findViewById(R.id.music);
        setupVolumeBar(musicVolume, AudioManager.STREAM_MUSIC, audioManager);

        SeekBar alarmVolume = (SeekBar) findViewById(R.id.alarm);
        setupVolumeBar(alarmVolume, AudioManager.STREAM_ALARM, audioManager);

        SeekBar notificationVolume = (SeekBar) findViewById(R.id.notification);
        setupVolumeBar(notificationVolume, AudioManager.STREAM_NOTIFICATION, audioManager);
    }

    /**
     * Binds one slider to one stream. It is an inner class so it can start activities from
     * SoundMenu.
     */
    private class SetStreamVolume implements SeekBar.OnSeekBarChangeListener {

        private final AudioManager audioManager;
        private final int streamType;

        public SetStreamVolume(AudioManager audioManager, int stream) {
            this.audioManager = audioManager;
            this.streamType = stream;
        }

        /**
         * Called for drags and for setProgress calls alike, so each change is applied at once,
         * with FLAG_PLAY_SOUND playing a sample sound.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                audioManager.setStreamVolume(streamType, progress, AudioManager.FLAG_PLAY_SOUND);
            } catch (SecurityException ex) {
                // That setProgress re-enters this method with progress 1 and fromUser false, so it
                // tries volume 1 and does not bump again.
                if (progress == 0 && fromUser) {
                    // keep the minimum at '1' if the volume can not be set to 0
                    seekBar.setProgress(1);
                }
                // From API 24 a refused change opens the notification policy access screen, where
                // that access is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // show the interface for granting notification policy access
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

    }
}
