package de.prinomex.notificationToggle.inapp;

import android.view.View;
import android.widget.Spinner;

/**
 * A tap on the summary opens the list of items.
 */
public class SummaryClickListener implements View.OnClickListener {

    private final Spinner spinner;

    public SummaryClickListener(final BillingActivity activity, final Spinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClick(final View view) {
        spinner.performClick();
    }
}
