// Stand-in for the store's billing service: answers the in-app billing v3 interface
// (action InAppBillingService.BIND) and v2 interface (action MarketBillingService.BIND) in process,
// always unpaid: nothing is owned, no product can be bought.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Unlike the store's service, getBuyIntent never returns a BUY_INTENT and getPurchases never a
 * continuation token; any bind action but the v2 one gets the v3 binder.
 */
public class BillingStandInService extends Service {

    private static final String V2_BIND = "com.android.vending.billing.MarketBillingService.BIND";
    // Response codes of the billing interfaces
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final IInAppBillingService.Stub v3 = new IInAppBillingService.Stub() {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle response = response(RESULT_OK);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return response;
        }
    };

    private final IMarketBillingService.Stub v2 = new IMarketBillingService.Stub() {

        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return response("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))
                    ? RESULT_ITEM_UNAVAILABLE : RESULT_OK);
        }
    };

    private static Bundle response(final int code) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", code);
        return response;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return V2_BIND.equals(intent.getAction()) ? v2 : v3;
    }
}
