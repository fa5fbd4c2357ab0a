package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import de.prinomex.notificationToggle.ToggleItem;

/**
 * WearSettings: a tap on a toggle's name flips its wear checkbox (whose view id is the toggle id).
 */
class WearToggleClickListener implements View.OnClickListener {

    private final Activity activity;
    private final ToggleItem toggle;

    WearToggleClickListener(final Activity activity, final ToggleItem toggle) {
        this.activity = activity;
        this.toggle = toggle;
    }

    @Override
    public void onClick(final View view) {
        try {
            final CheckBox c = (CheckBox) activity.findViewById(toggle.id);
            c.setChecked(!c.isChecked());
        } catch (Exception e) {
            Toast.makeText(activity, "Please click on the checkbox", Toast.LENGTH_SHORT).show();
        }
    }
}
