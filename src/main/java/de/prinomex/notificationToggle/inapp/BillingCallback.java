/*
 * Turns BillingHelper's results into long toasts over the BillingActivity it holds. It keeps no
 * state beyond that activity and records nothing.
 */
package de.prinomex.notificationToggle.inapp;

import android.widget.Toast;

import de.prinomex.notificationToggle.R;

/**
 * Shows BillingHelper's answers in BillingActivity.
 */
public class BillingCallback {

    private final BillingActivity activity;

    public BillingCallback(final BillingActivity activity) {
        this.activity = activity;
    }

    void onPurchaseFailed() {
        Toast.makeText(activity, R.string.billing_not_bought, Toast.LENGTH_LONG).show();
    }

    /**
     * When ok is true the checking message is shown, otherwise the unavailable one.
     */
    void onRestoreRequested(final boolean ok) {
        Toast.makeText(activity, ok ? R.string.billing_checking : R.string.billing_unavailable,
                Toast.LENGTH_LONG).show();
    }
}
