/*
 * Edits how status text appears in toggle notifications. A switch hides all text settings, and
 * there is a line color picker, a text size field and one editable text row per toggle. Each
 * control commits its change at once and, apart from app toggles and the shared auto text,
 * refreshes all notifications. Rows are handled by toggle type and id. App toggles store a custom
 * label in the database. Ids 5, 6 and 30 all edit one shared "brightness_auto_text" preference. Id
 * 28 accepts only "level" or "temperature". Every other toggle gets the text applied to its
 * current state.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.lib.colorpicker.ColorPreviewButton;

import java.util.List;

import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;

public class StatusTextsFragment extends android.support.v4.app.Fragment {

    /**
     * Shared by all listeners below; each call to onCreateView() replaces it with a new editor.
     */
    private static SharedPreferences.Editor editor;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.statustexts, container, false);

        List<ToggleItem> toggles = ToggleRegistry.getToggles(getActivity());
        final SharedPreferences prefs = getActivity().getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
        editor = prefs.edit();
        final TableLayout table = (TableLayout) root.findViewById(R.id.toggles);

        CheckBox nostatus = (CheckBox) root.findViewById(R.id.nostatus);
        // When active, the listener hides both the bttext view and the toggle table, so only the
        // switch itself stays visible.
        nostatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p1, boolean active) {
                editor.putBoolean("nostatus", active).commit();
                root.findViewById(R.id.bttext).setVisibility(active ? View.GONE : View.VISIBLE);
                table.setVisibility(active ? View.GONE : View.VISIBLE);
                ToggleNotification.refreshAll(getActivity());
            }
        });
        // The listener is attached before the stored state is applied, so a stored true runs it
        // once: the views are hidden and notifications refresh.
        nostatus.setChecked(prefs.getBoolean("nostatus", false));

        final ColorPreviewButton button = (ColorPreviewButton) root.findViewById(R.id.linepreview);
        // The default line color depends on the API level: DKGRAY from 21 on, WHITE from 11 to 20
        // and BLACK below 11. The picker below opens with the same fallback.
        button.setBackgroundColor(prefs.getInt("color_line", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Color.DKGRAY : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));
        root.findViewById(R.id.line).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        ColorPickerDialog picker = new ColorPickerDialog(
                                getActivity(),
                                prefs.getInt("color_line", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Color.DKGRAY : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));
                        // The alpha slider lets the chosen color include transparency, which is
                        // stored as part of the int.
                        picker.setAlphaSliderVisible(true);
                        picker
                                .setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {

                                    @Override
                                    public void onColorSelected(int c) {
                                        editor.putInt("color_line", c);
                                        button.setBackgroundColor(c);
                                        editor.commit();
                                        ToggleNotification.refreshAll(getActivity());
                                    }
                                });
                        picker.show();
                    }
                });
        final EditText sizeview = (EditText) root.findViewById(R.id.size);
        // The stored size is shown in Float.toString form, so the default of 10 appears as "10.0".
        // This text is set before the watcher is added, so it is not parsed back.
        sizeview.setText(Float.valueOf(prefs.getFloat("statussize", 10)).toString());
        sizeview.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    float size = Float.parseFloat(sizeview.getText().toString());
                    if (size <= 0) {
                        Toast.makeText(getActivity(), "Invalid input: Value has to be > 0",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    editor.putFloat("statussize", size).commit();
                    ToggleNotification.refreshAll(getActivity());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), "Invalid input: Not a number", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Any existing rows are removed before one row per toggle is rebuilt.
        table.removeAllViews();
        for (final ToggleItem toggle : toggles) {
            TextView tv = new TextView(getActivity());
            if (toggle instanceof AppToggle) {
                tv.setText(((AppToggle) toggle).appName);
            } else {
                tv.setText(toggle.labelRes);
            }
            String statustext = toggle.statusText;
            // Ids 5, 6 and 30 get " auto-Mode" added to their label and show the shared auto text,
            // which defaults to "Auto". Ids 29, 43 and 46 skip the rest of the loop and get no row
            // at all.
            switch (toggle.id) {
                // these toggles share one text for their auto mode
                case 5:
                case 6:
                case 30:
                    tv.append(" auto-Mode");
                    statustext = prefs.getString("brightness_auto_text", "Auto");
                    break;
                case 29:
                case 43:
                case 46:
                    continue;
            }
            TableRow tr = new TableRow(getActivity());
            tv.setHorizontallyScrolling(false);
            tr.addView(tv);
            final EditText txt = new EditText(getActivity());
            // The hint for id 28 names the only two values that the watcher below will normalize
            // to.
            if (toggle.id == 28) {
                txt.setHint("'level' or 'temperature'");
            } else {
                txt.setHint("no status text");
            }
            // The text is filled in before the watcher is attached, so showing the stored value
            // does not save it again.
            txt.setText(statustext);
            txt.setSelectAllOnFocus(true);
            txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke saves immediately, so a partly typed text is stored as it
                    // stands.
                    String text = s.toString();
                    if (toggle instanceof AppToggle) {
                        // For app toggles, the text is the custom label, stored through the
                        // database, which is closed once the triggers are applied.
                        ToggleDatabase database = ToggleDatabase.getInstance(getActivity());
                        AppToggle aToggle = (AppToggle) toggle;
                        aToggle.setCustomLabel(database, text);
                        aToggle.applyTriggers(getActivity());
                        database.close();
                    } else {
                        switch (toggle.id) {
                            case 28:
                                // For id 28, the match ignores case and "level" is checked first.
                                // "Battery Level" becomes "level", "TEMP" becomes "temperature",
                                // and any other text passes through unchanged into the default
                                // case.
                                if (text.toLowerCase().contains("level")) {
                                    text = "level";
                                } else if (text.toLowerCase().contains("temp")) {
                                    text = "temperature";
                                }
                                // fall through
                            default:
                                // The toggle keeps its current on state, and only its text
                                // changes.
                                toggle.setStateWithText(getActivity(), toggle.on, text);
                                toggle.applyTriggers(getActivity());
                                break;
                            case 5:
                            case 6:
                            case 30:
                                // Ids 5, 6 and 30 all write the same key, so the last edit wins.
                                // The other two rows keep showing their old text until the screen
                                // is rebuilt.
                                prefs.edit().putString("brightness_auto_text", text).commit();
                                break;
                        }
                    }
                }
            });
            tr.addView(txt);
            table.addView(tr);
        }
        return root;
    }
}
