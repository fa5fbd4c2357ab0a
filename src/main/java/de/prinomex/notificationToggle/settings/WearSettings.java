/*
 * Screen for choosing which toggles go to an Android Wear device. If preference main_0 is not
 * true, it shows only a centered explanation text with a click listener and stops. Otherwise it
 * lists every toggle from the registry map, sorted by ToggleLabelComparator. Each row shows the
 * label with a black-tinted icon and a checkbox that starts from triggerOne; the row's second
 * checkbox is hidden. All checkbox listeners share one preferences editor.
 */
package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WearSettings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the static Main.prefs, which this screen then reads.
        Main.prefs = getSharedPreferences("NotificationToggle", MODE_PRIVATE);
        if (!Main.prefs.getBoolean("main_0", false)) {
            final TextView t = new TextView(this);
            t.setText("You need to enable some toggles to setup a notification on this device before"
                    +
                    " being able to create a notification on your Android Wear device");
            t.setGravity(Gravity.CENTER);
            t.setOnClickListener(new WearEmptyClickListener(this));
            setContentView(t);
            // Returning here keeps the wear layout from replacing the message.
            return;
        }
        setContentView(R.layout.wear);
        final SharedPreferences.Editor editor = Main.prefs.edit();

        // The map values are copied into a new list so the sort leaves the map untouched.
        final List<ToggleItem> toggles =
                new ArrayList<ToggleItem>(ToggleRegistry.getToggleMap(this).values());
        Collections.sort(toggles, new ToggleLabelComparator(this));

        LinearLayout toggleView = (LinearLayout) findViewById(R.id.weartoggles);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (final ToggleItem toggle : toggles) {
            View toggleRow = inflater.inflate(R.layout.lineartogglerow, null);

            TextView text = (TextView) toggleRow.findViewById(R.id.text);
            text.setText(toggle.getLabel(this));
            text.setOnClickListener(new WearToggleClickListener(this, toggle));
            // The icon is 1.5 line heights wide and 1.4 times that high; for example, a line
            // height of 20 gives 30 x 42.
            int size = (int) (text.getLineHeight() * 1.5);
            Drawable d = getResources().getDrawable(toggle.getIconRes(true));
            // SRC_ATOP paints black only where the icon has pixels, so its shape is kept.
            d.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, size, (int) (size * 1.4f));
            text.setCompoundDrawables(d, null, null, null);

            CheckBox wearBox = (CheckBox) toggleRow.findViewById(R.id.c1);
            wearBox.setChecked(toggle.triggerOne);
            // Replaces the layout's shared R.id.c1 with the toggle's id.
            wearBox.setId(toggle.id);
            // Every row's listener gets the same editor created above.
            wearBox.setOnCheckedChangeListener(new WearToggleCheckListener(this, toggle, editor));

            CheckBox secondBox = (CheckBox) toggleRow.findViewById(R.id.c2);
            secondBox.setVisibility(View.GONE);

            toggleView.addView(toggleRow);
        }
    }
}
