/*
 * Builds the options screen: a set of entries that switch the hosting Main activity to numbered
 * sections or start the Preferences activity, plus two checkboxes for the haptic and double-tap
 * features. Each checkbox works in two steps. Checking it opens a dialog with a 0–500 ms slider,
 * and only its OK button stores the value together with the enabled flag. Cancelling the dialog
 * unchecks the box again. Unchecking stores the disabled flag at once. Every stored change is
 * followed by a backup notification. The one open dialog is kept in a static field so that
 * onPause() can dismiss it.
 */
package de.prinomex.notificationToggle.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.m.DeviceSettings;
import de.prinomex.notificationToggle.l.ToggleUtils;

public class OptionsFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    /**
     * One dialog reference is kept for the whole class; each newly opened delay dialog replaces
     * it, and onPause() dismisses whichever is current.
     */
    private static AlertDialog dialog;

    /**
     * The null and isShowing checks cover the cases where no dialog was ever opened or the last
     * one was already closed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // These preferences are only read here, to restore the two checkbox states; the writes in
        // onClick() go through Main.prefs.
        final SharedPreferences prefs = getActivity().getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);

        final View root = inflater.inflate(R.layout.fragment_options, container, false);

        CheckBox haptic = (CheckBox) root.findViewById(R.id.haptic);
        // Without a vibrator the checkbox is hidden and gets no listener, so onClick() never sees
        // R.id.haptic on such devices.
        if (!DeviceSettings.hasVibrator(getActivity())) haptic.setVisibility(View.GONE);
        else {
            haptic.setOnClickListener(this);
            haptic.setChecked(prefs.getBoolean("haptic", false));
        }

        TextView changeorder = (TextView) root.findViewById(R.id.changeorder);
        // Each entry icon is sized to twice the text line height, so a 20 px line gives a 40×40 px
        // icon. setCompoundDrawables uses exactly these bounds rather than the drawable's own
        // size.
        Drawable orderd = getResources().getDrawable(R.drawable.ic_action_sort_1);
        orderd.setBounds(0, 0, changeorder.getLineHeight() * 2, changeorder.getLineHeight() * 2);
        changeorder.setCompoundDrawables(orderd, null, null, null);
        changeorder.setOnClickListener(this);

        TextView wear = (TextView) root.findViewById(R.id.wear);
        // The wear entry is only shown and clickable from API 18 on; below that it is hidden and
        // has no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Drawable wd = getResources().getDrawable(R.drawable.wear);
            wd.setBounds(0, 0, wear.getLineHeight() * 2, wear.getLineHeight() * 2);
            wear.setCompoundDrawables(wd, null, null, null);
            wear.setOnClickListener(this);
        } else wear.setVisibility(View.GONE);

        TextView skin = (TextView) root.findViewById(R.id.skin);
        Drawable skind = getResources().getDrawable(R.drawable.ic_action_brush);
        skind.setBounds(0, 0, skin.getLineHeight() * 2, skin.getLineHeight() * 2);
        skin.setCompoundDrawables(skind, null, null, null);
        skin.setOnClickListener(this);

        TextView premium = (TextView) root.findViewById(R.id.premium);
        Drawable premiumd = getResources().getDrawable(R.drawable.premium);
        premiumd.setBounds(0, 0, premium.getLineHeight() * 2, premium.getLineHeight() * 2);
        premium.setCompoundDrawables(premiumd, null, null, null);
        premium.setOnClickListener(this);

        TextView statustext = (TextView) root.findViewById(R.id.statustexts);
        Drawable statusd = getResources().getDrawable(R.drawable.ic_action_edit);
        statusd.setBounds(0, 0, statustext.getLineHeight() * 2, statustext.getLineHeight() * 2);
        statustext.setCompoundDrawables(statusd, null, null, null);
        statustext.setOnClickListener(this);

        TextView prefs2 = (TextView) root.findViewById(R.id.preferences);
        Drawable prefsd = getResources().getDrawable(R.drawable.settings);
        prefsd.setBounds(0, 0, prefs2.getLineHeight() * 2, prefs2.getLineHeight() * 2);
        prefs2.setCompoundDrawables(prefsd, null, null, null);
        prefs2.setOnClickListener(this);

        // The double-tap checkbox is always visible and is restored from "double_tab", defaulting
        // to unchecked.
        CheckBox dt = (CheckBox) root.findViewById(R.id.double_tab);
        dt.setOnClickListener(this);
        dt.setChecked(prefs.getBoolean("double_tab", false));
        return root;
    }

    @Override
    public void onClick(final View view) {
        // Each entry opens a section of Main by number, so getActivity() must be a Main here or the
        // cast throws.
        switch (view.getId()) {
            case R.id.changeorder:
                ((Main) getActivity()).openSection(6);
                break;
            case R.id.wear:
                ((Main) getActivity()).openSection(4);
                break;
            case R.id.premium:
                ((Main) getActivity()).openSection(8);
                break;
            case R.id.skin:
                ((Main) getActivity()).openSection(5);
                break;
            case R.id.statustexts:
                ((Main) getActivity()).openSection(7);
                break;
            // Both checkboxes share one branch, and hapticFlag selects which pair of preference
            // keys, which defaults and which message apply.
            case R.id.haptic:
            case R.id.double_tab:
                final boolean hapticFlag = view.getId() == R.id.haptic;
                // By the time onClick runs, the click has already toggled the box, so isChecked()
                // is the new state the user asked for.
                if (((CheckBox) view).isChecked()) {
                    final SharedPreferences prefs = Main.prefs;
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    final LinearLayout l = new LinearLayout(getActivity());
                    final TextView tv = new TextView(getActivity());
                    final SeekBar seekBar = new SeekBar(getActivity());
                    // The slider value is used directly as milliseconds, so the possible range is
                    // 0 to 500 ms.
                    seekBar.setMax(500);
                    tv.setPadding(10, 0, 0, 0);
                    // The slider starts at the stored value, or at 100 ms for vibration and 250 ms
                    // for the double-tap delay when nothing is stored yet.
                    seekBar.setProgress(hapticFlag
                            ? prefs.getInt("vibration_duration", 100)
                            : prefs.getInt("double_tab_delay", 250));
                    tv.setText(seekBar.getProgress() + " ms");
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (hapticFlag) {
                                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE))
                                        .vibrate(seekBar.getProgress());
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            if (hapticFlag) {
                                ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE))
                                        .cancel();
                            }
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // The label follows the slider live; nothing is stored until OK is
                            // pressed.
                            tv.setText(progress + " ms");
                        }
                    });
                    l.setOrientation(LinearLayout.VERTICAL);
                    l.addView(tv);
                    l.addView(seekBar);
                    b.setView(l);
                    b.setMessage(hapticFlag ? R.string.vibration_duration : R.string.double_tab_delay)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // OK writes the duration and sets the flag to true in
                                            // one synchronous commit, so the flag is never enabled
                                            // without a matching value.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putInt(hapticFlag ? "vibration_duration" : "double_tab_delay", seekBar.getProgress());
                                            editor.putBoolean(hapticFlag ? "haptic" : "double_tab", true);
                                            editor.commit();
                                            dialog.dismiss();
                                            // The backup notification is sent after the commit, so
                                            // the stored state it refers to is already written.
                                            ToggleUtils.notifyBackupDataChanged(getActivity());
                                        }
                                    }).setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // cancel() rather than dismiss() fires the OnCancelListener
                                    // below, so Cancel, the back key and an outside touch all end
                                    // the same way.
                                    dialog.cancel();
                                }
                            });
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ((CheckBox) view).setChecked(false);
                        }
                    });
                    // The dialog is stored in the static field so that onPause() can close it.
                    dialog = b.create();
                    dialog.show();
                } else {
                    // Unchecking writes only the flag and leaves the stored duration or delay in
                    // place, so checking the box again opens the slider at the last saved value.
                    Main.prefs.edit().putBoolean(hapticFlag ? "haptic" : "double_tab", false)
                            .commit();
                    ToggleUtils.notifyBackupDataChanged(getActivity());
                }
                break;
            case R.id.preferences:
                // The preferences entry starts a separate activity instead of switching to a
                // section of Main.
                startActivity(new Intent(getContext(), Preferences.class));
                break;
        }
    }
}
