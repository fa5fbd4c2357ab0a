/*
 * Saves the text typed into a toggle's status field after every edit. An AppToggle takes it as its
 * custom label through the database and then re-applies its triggers. Toggles 5, 6 and 30 all
 * write the one brightness_auto_text preference. Any other toggle is given the text through
 * setStateWithText with its current on state, and then its triggers run. Only afterTextChanged
 * acts, so the other two callbacks stay empty.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;

/**
 * StatusTexts: stores the status text of one toggle (for 5, 6 and 30 the shared text of the
 * brightness auto mode).
 */
class StatusTextWatcher implements TextWatcher {

    private final Context context;
    private final ToggleItem toggle;
    private final SharedPreferences prefs;

    StatusTextWatcher(final Context context, final ToggleItem toggle,
                      final SharedPreferences prefs) {
        this.context = context;
        this.toggle = toggle;
        this.prefs = prefs;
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
        final String text = s.toString();
        if (toggle instanceof AppToggle) {
            final ToggleDatabase db = ToggleDatabase.getInstance(context);
            ((AppToggle) toggle).setCustomLabel(db, text);
            toggle.applyTriggers(context);
            // The instance from getInstance is closed once the label is written. The return keeps
            // app toggles out of the id switch below.
            db.close();
            return;
        }
        switch (toggle.id) {
            case 5:
            case 6:
            case 30:
                // commit writes synchronously, so the shared text is stored before this call
                // returns.
                prefs.edit().putString("brightness_auto_text", text).commit();
                break;
            default:
                // The toggle's own current on state is passed back, so this call changes the text
                // and leaves the switch state as it was.
                toggle.setStateWithText(context, toggle.on, text);
                toggle.applyTriggers(context);
                break;
        }
    }
}
