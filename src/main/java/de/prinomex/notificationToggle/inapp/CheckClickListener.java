package de.prinomex.notificationToggle.inapp;

import android.view.View;

/**
 * Asks the store for the purchases made so far (they arrive like new purchases).
 */
public class CheckClickListener implements View.OnClickListener {

    private final BillingActivity activity;

    public CheckClickListener(final BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        BillingHelper.restoreTransactions(activity);
    }
}
