/*
 * Builds the settings page where each toggle can be switched on for two notifications, the ones
 * redrawn as notification 0 and notification -1. onCreateView lays out collapsible category
 * sections and fills each one through addToggleRows. Each section uses a fixed list of ids, looked
 * up in the toggle map from ToggleRegistry. Two more rows hold the black and white divider
 * options. Every checkbox change writes a boolean to Main.prefs through one shared editor, updates
 * the ToggleItem's trigger where there is one, and redraws the affected notification. Taps on a
 * section header go through ExpandToggleListener, which shows or hides that section and swaps the
 * header's plus or minus icon.
 */
package de.prinomex.notificationToggle.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.notificationToggle.BatteryService;
import de.prinomex.notificationToggle.l.ToggleUtils;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;

import java.util.HashMap;

/**
 * Settings fragment to enable/disable toggles
 */
public class TogglesFragment extends android.support.v4.app.Fragment {

    /**
     * Holds the toggle items keyed by id. onCreateView loads it before any call to addToggleRows,
     * which reads it, so it must be set first.
     */
    private HashMap<Byte, ToggleItem> toggles;

    @Override
    @SuppressLint("CommitPrefEdits")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {
        final View toggleslayout = inflater.inflate(R.layout.fragment_toggles, container, false);
        final TextView wifitext = (TextView) toggleslayout.findViewById(R.id.wifitext);
        // ExpandToggleListener uses the minus icon to mark an expanded section. One drawable is
        // shared by all seven headers, and its bounds are sized once from the wifi header's line
        // height.
        final Drawable minus = getResources().getDrawable(R.drawable.ic_action_minus);
        minus.setBounds(0, 0, wifitext.getLineHeight(), wifitext.getLineHeight());
        wifitext.setCompoundDrawables(null, null, minus, null);
        wifitext.setOnClickListener(new ExpandToggleListener(toggleslayout.findViewById(R.id.wifilayout)));
        final TextView bttext = (TextView) toggleslayout.findViewById(R.id.bttext);
        bttext.setCompoundDrawables(null, null, minus, null);
        bttext.setOnClickListener(new ExpandToggleListener(toggleslayout.findViewById(R.id.bluetoothlayout)));
        final TextView connectivitytext = (TextView) toggleslayout.findViewById(R.id.connecttext);
        connectivitytext.setCompoundDrawables(null, null, minus, null);
        connectivitytext
                .setOnClickListener(new ExpandToggleListener(toggleslayout.findViewById(R.id.connectivitylayout)));
        final TextView soundtext = (TextView) toggleslayout.findViewById(R.id.soundtext);
        soundtext.setCompoundDrawables(null, null, minus, null);
        soundtext.setOnClickListener(new ExpandToggleListener(toggleslayout.findViewById(R.id.soundlayout)));
        final TextView displaytext = (TextView) toggleslayout.findViewById(R.id.displaytext);
        displaytext.setCompoundDrawables(null, null, minus, null);
        displaytext.setOnClickListener(new ExpandToggleListener(toggleslayout.findViewById(R.id.displaylayout)));
        final TextView systemtext = (TextView) toggleslayout.findViewById(R.id.systemtext);
        systemtext.setCompoundDrawables(null, null, minus, null);
        systemtext.setOnClickListener(new ExpandToggleListener(toggleslayout.findViewById(R.id.systemlayout)));
        final TextView othertext = (TextView) toggleslayout.findViewById(R.id.othertext);
        othertext.setCompoundDrawables(null, null, minus, null);
        othertext.setOnClickListener(new ExpandToggleListener(toggleslayout.findViewById(R.id.otherlayout)));

        // A single editor is shared by every listener below. Values that are only put, such as
        // main_0, are saved by the commit() that comes later in the same listener.
        final SharedPreferences.Editor editor = Main.prefs.edit();
        toggles = ToggleRegistry.getToggleMap(getActivity());
        // Each category lists fixed toggle ids. addToggleRows skips ids that are absent from the
        // map, so a section can end up with fewer rows than ids, or with none.
        addToggleRows((ViewGroup) toggleslayout.findViewById(R.id.wifilayout), new byte[]{1, 12, 19, 23},
                editor, inflater);
        addToggleRows((ViewGroup) toggleslayout.findViewById(R.id.bluetoothlayout), new byte[]{2, 24, 33, 44},
                editor, inflater);
        addToggleRows((ViewGroup) toggleslayout.findViewById(R.id.connectivitylayout), new byte[]{8, 10, 11, 13, 14, 21, 22, 31, 32, 36, 42, 48},
                editor, inflater);
        addToggleRows((ViewGroup) toggleslayout.findViewById(R.id.soundlayout), new byte[]{3, 4, 16, 25, 26, 27, 39, 47},
                editor, inflater);
        addToggleRows((ViewGroup) toggleslayout.findViewById(R.id.displaylayout), new byte[]{5, 6, 7, 17, 20, 29, 30, 46},
                editor, inflater);
        addToggleRows((ViewGroup) toggleslayout.findViewById(R.id.systemlayout), new byte[]{15, 28, 34, 35, 37, 40, 41, 45},
                editor, inflater);
        addToggleRows((ViewGroup) toggleslayout.findViewById(R.id.otherlayout), new byte[]{9, 18, 38, 43},
                editor, inflater);
        final ViewGroup designlayout = (ViewGroup) toggleslayout.findViewById(R.id.designlayout);
        // Design
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            final View row = inflater.inflate(R.layout.lineartogglerow, designlayout, false);
            final TextView text = ((TextView) row.findViewById(R.id.text));
            text.setText(R.string.show_black_divider);
            text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    try {
                        // The tag 1337 lets the label find its own checkbox from the fragment's
                        // root view. If getView() gives null or the cast fails, the exception is
                        // caught and a toast asks the user to tap the checkbox.
                        CheckBox c = (CheckBox) getView().findViewWithTag(1337);
                        c.setChecked(!c.isChecked());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please click on the checkboxes", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // In this row, c1 controls the black divider for notification 0 under the key
            // divider0, and c2 controls it for notification -1 under the key divider-1.
            CheckBox checkBox = ((CheckBox) row.findViewById(R.id.c1));
            checkBox.setTag(1337);
            checkBox.setChecked(Main.prefs.getBoolean("divider0", false));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // commit() saves synchronously, so the new value is stored before the
                    // notification update runs.
                    editor.putBoolean("divider0", b).commit();
                    ToggleNotification.updateNotification(0, getActivity());
                }
            });
            checkBox = ((CheckBox) row.findViewById(R.id.c2));
            checkBox.setChecked(Main.prefs.getBoolean("divider-1", false));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    editor.putBoolean("divider-1", b).commit();
                    ToggleNotification.updateNotification(-1, getActivity());
                }
            });
            designlayout.addView(row);
            final View whiterow = inflater.inflate(R.layout.lineartogglerow, designlayout, false);
            final TextView whitetext = ((TextView) whiterow.findViewById(R.id.text));
            whitetext.setText(R.string.show_white_divider);
            whitetext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    try {
                        CheckBox c = (CheckBox) getView().findViewWithTag(1338);
                        c.setChecked(!c.isChecked());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please click on the checkboxes", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            CheckBox whitecheckBox = ((CheckBox) whiterow.findViewById(R.id.c1));
            // The tag 1338 keeps the white row's checkbox apart from the black row's 1337 when the
            // labels look up their checkboxes.
            whitecheckBox.setTag(1338);
            whitecheckBox.setChecked(Main.prefs.getBoolean("dividerwhite0", false));
            whitecheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    editor.putBoolean("dividerwhite0", b).commit();
                    ToggleNotification.updateNotification(0, getActivity());
                }
            });
            CheckBox whitecheckBox2 = ((CheckBox) whiterow.findViewById(R.id.c2));
            whitecheckBox2.setChecked(Main.prefs.getBoolean("dividerwhite-1", false));
            whitecheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    editor.putBoolean("dividerwhite-1", b).commit();
                    ToggleNotification.updateNotification(-1, getActivity());
                }
            });
            designlayout.addView(whiterow);
        }
        return toggleslayout;
    }

    /**
     * Adds rows to the given ViewGroup.
     *
     * @param parent the ViewGroup to add the rows to
     * @param ids    the ids of the toggles
     * @param editor the SharedPreferences Editor to use
     * @param inf    the inflater to use
     */
    void addToggleRows(final ViewGroup parent, final byte[] ids, final SharedPreferences.Editor editor,
                       final LayoutInflater inf) {
        for (final byte id : ids) {
            // Ids above 48 get no row here. In WearFragment such ids are stored through
            // ToggleDatabase, while these rows write only preference keys.
            if (id > 48) {
                continue;
            }
            final ToggleItem toggle = toggles.get(id);
            // An id that is missing from the toggle map is skipped rather than failing.
            if (toggle == null) {
                continue;
            }
            final View view = inf.inflate(R.layout.lineartogglerow, parent, false);

            final TextView text = ((TextView) view.findViewById(R.id.text));
            text.setText(getString(toggle.labelRes));
            text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    try {
                        // The checkbox is found by the toggle id it is given below. A null view or
                        // a failed lookup is caught and answered with a toast.
                        CheckBox c = (CheckBox) getView().findViewById(id);
                        c.setChecked(!c.isChecked());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please click on the checkboxes", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The icon is a square 1.5 line heights wide. For example, a 40 px line height gives a
            // 60 px icon. The black SRC_ATOP filter recolours the opaque pixels of the icon.
            final int size = (int) (text.getLineHeight() * 1.5);
            final Drawable d = getResources().getDrawable(toggle.getIconRes(true));
            d.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, size, size);

            text.setCompoundDrawables(d, null, null, null);

            final CheckBox checkBox = ((CheckBox) view.findViewById(R.id.c1));
            // c1 shows triggerZero, the toggle's setting for notification 0, and saves it under
            // toggle_<id>. Its view id becomes the toggle id so the label click can find it.
            checkBox.setChecked(toggle.triggerZero);
            checkBox.setId(toggle.id);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Checking any toggle marks notification 0 as in use by putting main_0. The
                    // commit of toggle_<id> below saves that put.
                    if (b && !Main.prefs.getBoolean("main_0", false)) {
                        editor.putBoolean("main_0", true);
                    }
                    toggle.setTrigger(b, 0);
                    // Toggle 28 also starts BatteryService, but only when it is checked, not when
                    // it is unchecked.
                    if (toggle.id == 28 && b) {
                        getActivity().startService(new Intent(getActivity(), BatteryService.class));
                    }
                    editor.putBoolean("toggle_" + toggle.id, b).commit();
                    // After saving, the listener refreshes the registry, redraws notification 0
                    // and reports changed backup data, in that order.
                    ToggleRegistry.refresh(getActivity());
                    ToggleNotification.updateNotification(0, getActivity());
                    ToggleUtils.notifyBackupDataChanged(getActivity());
                }
            });
            CheckBox checkBox2 = ((CheckBox) view.findViewById(R.id.c2));
            // c2 gets the toggle id plus 100 as its view id. For example, toggle 12 gives 112,
            // which keeps it apart from the c1 ids, since those are at most 48.
            checkBox2.setId(toggle.id + 100);
            // Toggle 38 has no setting for notification -1. Its second checkbox is made INVISIBLE,
            // so the row keeps the space the checkbox would take.
            if (toggle.id != 38) {
                checkBox2.setChecked(toggle.triggerMinusOne);
                checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                        // Notification -1 depends on notification 0. While main_0 is unset, this
                        // listener checks c1, whose listener then commits main_0, and unchecks c2.
                        // Unchecking c2 fires this listener again with b false. If main_0 is now
                        // set, that call takes the else branch and saves toggle2_<id> as false.
                        if (!Main.prefs.getBoolean("main_0", false)) {
                            // check main-0 toggle as well
                            checkBox.setChecked(true);
                            compoundButton.setChecked(false);
                        } else {
                            // main_-1 marks notification -1 as in use. The commit of toggle2_<id>
                            // below saves it.
                            if (b && !Main.prefs.getBoolean("main_-1", false)) {
                                editor.putBoolean("main_-1", true);
                            }
                            toggle.setTrigger(b, -1);
                            if (toggle.id == 28 && b) {
                                getActivity().startService(new Intent(getActivity(), BatteryService.class));
                            }
                            editor.putBoolean("toggle2_" + toggle.id, b).commit();
                            ToggleRegistry.refresh(getActivity());
                            ToggleNotification.updateNotification(-1, getActivity());
                            ToggleUtils.notifyBackupDataChanged(getActivity());
                        }
                    }
                });
            } else {
                checkBox2.setVisibility(View.INVISIBLE);
            }

            parent.addView(view);
        }
    }

    /**
     * Click handler for a section header, bound to one section view. Each click flips the section
     * between VISIBLE and GONE. The icon is then chosen from the new state: minus when shown, plus
     * when hidden. It is sized to the header's line height and placed at the header's right end.
     */
    private class ExpandToggleListener implements View.OnClickListener {

        private final View target;

        private ExpandToggleListener(final View target) {
            this.target = target;
        }

        @Override
        public void onClick(final View view) {
            target.setVisibility(target.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            TextView textView = (TextView) view;
            final Drawable drawable = getResources().getDrawable(target.getVisibility() == View.VISIBLE ?
                    R.drawable.ic_action_minus : R.drawable.ic_action_add);
            drawable.setBounds(0, 0, textView.getLineHeight(), textView.getLineHeight());
            textView.setCompoundDrawables(null, null, drawable, null);
        }
    }
}
