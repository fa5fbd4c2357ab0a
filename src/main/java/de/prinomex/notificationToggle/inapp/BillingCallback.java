package de.prinomex.notificationToggle.inapp;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;

/**
 * Shows BillingHelper's answers in BillingActivity and records the purchases the store reports.
 */
public class BillingCallback {

    private final BillingActivity activity;

    public BillingCallback(final BillingActivity activity) {
        this.activity = activity;
    }

    void onPurchaseFailed() {
        Toast.makeText(activity, R.string.billing_not_bought, Toast.LENGTH_LONG).show();
    }

    void onRestoreRequested(final boolean ok) {
        Toast.makeText(activity, ok ? R.string.billing_checking : R.string.billing_unavailable,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Records the purchased orders (purchaseState 0) of the store's signed data.
     */
    void onPurchaseStateChanged(final String signedData) {
        if (signedData == null) return;
        final ToggleDatabase db = ToggleDatabase.getInstance(activity);
        try {
            final JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                final JSONObject order = orders.getJSONObject(i);
                final String productId = order.getString("productId");
                if (order.optInt("purchaseState") == 0 && !db.hasPurchase(productId)) {
                    db.insertPurchase(order.optString("orderId"), productId,
                            order.optLong("purchaseTime"));
                    Toast.makeText(activity, R.string.billing_bought, Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.close();
    }
}
