/*
 * Handles the "no status" checkbox in StatusTexts. It stores the state as "nostatus", hides the
 * text field and the table while the box is checked, shows them again when it is unchecked, and
 * refreshes all notifications.
 */
package de.prinomex.notificationToggle.settings;

import android.view.View;
import android.widget.CompoundButton;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleNotification;

/**
 * StatusTexts: hides all status texts; the text fields are hidden with them.
 */
class NoStatusCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final StatusTexts activity;
    private final View table;

    NoStatusCheckListener(final StatusTexts activity, final View table) {
        this.activity = activity;
        this.table = table;
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean active) {
        StatusTexts.editor.putBoolean("nostatus", active).commit();
        // GONE is used rather than INVISIBLE, so the hidden views take no space in the layout.
        activity.findViewById(R.id.bttext).setVisibility(active ? View.GONE : View.VISIBLE);
        table.setVisibility(active ? View.GONE : View.VISIBLE);
        ToggleNotification.refreshAll(activity);
    }
}
