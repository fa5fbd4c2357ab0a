package de.prinomex.notificationToggle.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/**
 * Sends the requests of BillingActivity to the market billing service (API 1) and hands the
 * answers to the BillingCallback.
 */
public class BillingHelper {

    private static IMarketBillingService service;
    private static BillingCallback callback;

    public static void setCallback(final BillingCallback c) {
        callback = c;
    }

    public static void setService(final Context c, final IMarketBillingService s) {
        service = s;
    }

    /**
     * Starts the store's purchase screen for the item, if the store offers one.
     */
    static void requestPurchase(final Activity activity, final String itemId) {
        final Bundle response = sendRequest(activity, "REQUEST_PURCHASE", itemId);
        final PendingIntent purchase = response.getParcelable("PURCHASE_INTENT");
        if (response.getInt("RESPONSE_CODE", 2) == 0 && purchase != null) try {
            activity.startIntentSender(purchase.getIntentSender(), new Intent(), 0, 0, 0);
            return;
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        callback.onPurchaseFailed();
    }

    static void restoreTransactions(final Context c) {
        callback.onRestoreRequested(
                sendRequest(c, "RESTORE_TRANSACTIONS", null).getInt("RESPONSE_CODE", 2) == 0);
    }

    /**
     * An empty answer (RESPONSE_CODE missing: service unavailable) if the service is not bound.
     */
    private static Bundle sendRequest(final Context c, final String request,
                                      final String itemId) {
        final Bundle bundle = new Bundle();
        bundle.putString("BILLING_REQUEST", request);
        bundle.putInt("API_VERSION", 1);
        bundle.putString("PACKAGE_NAME", c.getPackageName());
        if (itemId != null) bundle.putString("ITEM_ID", itemId);
        try {
            if (service != null) return service.sendBillingRequest(bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }
}
