/*
 * Checks and stores the status text size after every edit of its field; the other two TextWatcher
 * callbacks do nothing.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import de.prinomex.notificationToggle.ToggleNotification;

/**
 * StatusTexts: stores the status text size; input that is no number above 0 is rejected.
 */
class StatusSizeWatcher implements TextWatcher {

    private final Context context;
    private final EditText sizeView;

    StatusSizeWatcher(final Context context, final EditText sizeView) {
        this.context = context;
        this.sizeView = sizeView;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                  final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        try {
            // For example, "12.5" is stored, "0" or "-3" shows the > 0 toast, and "" or "abc"
            // throws NumberFormatException and shows the not-a-number toast.
            final float size = Float.parseFloat(sizeView.getText().toString());
            // Rejected input leaves the stored size as it was and triggers no refresh.
            if (size <= 0) {
                Toast.makeText(context, "Invalid input: Value has to be > 0", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // Each valid edit commits and refreshes at once, so typing "14" stores 1 and then 14.
            StatusTexts.editor.putFloat("statussize", size).commit();
            ToggleNotification.refreshAll(context);
        } catch (NumberFormatException e) {
            Toast.makeText(context, "Invalid input: Not a number", Toast.LENGTH_SHORT).show();
        }
    }
}
