package de.prinomex.notificationToggle.inapp;

import android.view.View;

/**
 * Asks the store to restore the purchases made so far and shows a toast saying whether it took
 * the request; no purchase is recorded from its answer.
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
