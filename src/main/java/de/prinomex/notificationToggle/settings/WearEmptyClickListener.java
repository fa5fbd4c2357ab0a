package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.view.View;

/**
 * WearSettings without toggles: a tap on the message closes the screen.
 */
class WearEmptyClickListener implements View.OnClickListener {

    private final Activity activity;

    WearEmptyClickListener(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        activity.finish();
    }
}
