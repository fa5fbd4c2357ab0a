/*
 * Starts a purchase of the item currently selected in BillingActivity when its view is tapped.
 */
package de.prinomex.notificationToggle.inapp;

import android.view.View;

/**
 * Buys the item selected in BillingActivity.
 */
public class BuyClickListener implements View.OnClickListener {

    private final BillingActivity activity;

    public BuyClickListener(final BillingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // selectedItem is read at tap time, so it follows the last spinner selection.
        BillingHelper.requestPurchase(activity, activity.selectedItem);
    }
}
