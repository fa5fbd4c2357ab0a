/*
 * Builds the settings page for choosing which toggles are used with Android Wear. Below Android
 * 4.3 it returns a plain message view instead. Otherwise it binds a persistent checkbox that saves
 * wear_persistent and tells the WearSend service to show or hide its line. It then lists every
 * registered toggle except id 39, sorted by label, with one checkbox each. A checkbox change sets
 * the toggle's trigger for slot 1 and stores it in the NotificationToggle preferences or in
 * ToggleDatabase, depending on the id. It then marks wear as used, refreshes the registry and
 * redraws notification 0.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.notificationToggle.BatteryService;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.notificationToggle.WearSend;
import de.prinomex.notificationToggle.l.ToggleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Settings fragment for Android Wear
 */
public class WearFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {
        // The Wear settings need API 18 (Jelly Bean MR2). Older devices get a centred text view
        // with no listeners.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            TextView text = new TextView(getActivity());
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setText("Android Wear is only available on Android 4.3 and newer");
            return text;
        }
        // This page uses the NotificationToggle preferences file directly and opens a fresh editor
        // for each change, instead of the shared editor used in TogglesFragment.
        final SharedPreferences prefs = getActivity().getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
        final View wear = inflater.inflate(R.layout.fragment_wear, container, false);
        final CheckBox persistent = (CheckBox) wear.findViewById(R.id.persistent);
        persistent.setChecked(prefs.getBoolean("wear_persistent", false));
        persistent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.edit().putBoolean("wear_persistent", b).commit();
                // WearSend receives a line extra that is show or hide, matching the new checkbox
                // state.
                getActivity().startService(new Intent(getActivity(), WearSend.class).putExtra("line", b ? "show" : "hide"));
            }
        });
        // Wear
        List<ToggleItem> toggles = new ArrayList<ToggleItem>(ToggleRegistry.getToggleMap(getActivity()).values());
        // Rows are ordered by their localized labels. String.compareTo is case-sensitive, so
        // uppercase initials sort before lowercase ones.
        Collections.sort(toggles, new Comparator<ToggleItem>() {
            @Override
            public int compare(ToggleItem o1, ToggleItem o2) {
                return o1.getLabel(getActivity()).compareTo(o2.getLabel(getActivity()));
            }
        });
        LinearLayout layout = (LinearLayout) wear.findViewById(R.id.weartoggles);
        for (final ToggleItem item : toggles) {
            if (item.id == 39) {
                continue;
            }
            // Because the row is inflated with a null parent, the layout parameters on the row's
            // root element in its XML are not applied.
            View row = inflater.inflate(R.layout.lineartogglerow, null);
            TextView toggleName = (TextView) row.findViewById(R.id.text);
            toggleName.setText(item.getLabel(getActivity()));
            toggleName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final CheckBox c;
                        // The checkbox is found by the toggle id it is given below. Any failure,
                        // including a failed cast, is caught and shown as a toast.
                        if (getView() == null) c = (CheckBox) view.findViewById(item.id);
                        else c = (CheckBox) getView().findViewById(item.id);
                        c.setChecked(!c.isChecked());
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Please click on the checkbox", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The icon is sized as in TogglesFragment, a square 1.5 line heights wide, and tinted
            // black.
            final int size = (int) (toggleName.getLineHeight() * 1.5);
            final Drawable d = getResources().getDrawable(item.getIconRes(true));
            d.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, size, size);

            toggleName.setCompoundDrawables(d, null, null, null);

            CheckBox check = (CheckBox) row.findViewById(R.id.c1);
            // The checkbox shows triggerOne, the toggle's slot-1 setting, which this page uses for
            // Wear.
            check.setChecked(item.triggerOne);
            check.setId(item.id);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    item.setTrigger(b, 1);
                    if (item.id == 28 && b) {
                        getActivity().startService(new Intent(getActivity(), BatteryService.class));
                    }
                    // Ids up to 48 are stored as the preference togglewear_<id>. Higher ids are
                    // stored as a wear flag in ToggleDatabase under the id minus 48; for example,
                    // id 50 becomes index 2. The database is closed right after the write.
                    if (item.id <= 48) {
                        prefs.edit().putBoolean("togglewear_" + item.id, b).commit();
                    } else {
                        ToggleDatabase d = ToggleDatabase.getInstance(getActivity());
                        d.setToggleFlag("wear", item.id - 48, b);
                        d.close();
                    }
                    // The wear flag is set on any change, including an uncheck, and is never
                    // cleared here.
                    if (!prefs.getBoolean("wear", false)) {
                        prefs.edit().putBoolean("wear", true).commit();
                    }
                    ToggleRegistry.refresh(getActivity());
                    ToggleNotification.updateNotification(0, getActivity());
                    ToggleUtils.notifyBackupDataChanged(getActivity());
                }
            });
            // Wear has a single setting per toggle, so the second checkbox is set to GONE and
            // takes no space in the row.
            row.findViewById(R.id.c2).setVisibility(View.GONE);
            layout.addView(row);
        }
        return wear;
    }
}
