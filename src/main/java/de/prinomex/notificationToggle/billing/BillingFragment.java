/*
 * Premium section of the settings: buys two in-app products and keeps their record in
 * ToggleDatabase. On create it binds to the store's billing service, and the binder lands in
 * service once onServiceConnected runs; until then and after a disconnect it is null, so each use
 * checks it first. The buy buttons start the store's buy screen with request code 42.
 * onActivityResult records the returned purchase and re-enables or disables the shortcuts button
 * through showPurchases. checkPurchases is static and takes the service as a parameter, so it
 * works with any bound billing service.
 */
package de.prinomex.notificationToggle.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.settings.Main;
import de.prinomex.notificationToggle.settings.SectionContainer;

/**
 * Premium section: buys the products through in-app billing (API 3) and checks the purchases
 */
public class BillingFragment extends Fragment implements View.OnClickListener {

    /**
     * Product ids, passed to getBuyIntent and matched against the store's owned item list and the
     * purchases recorded in the database.
     */
    private static final String SHORTCUTS = "com.example.notificationtoggle.billing.shortcuts";
    private static final String DONATION = "com.example.notificationtoggle.billing.donation";

    private IInAppBillingService service;
    private TextView status;
    private View buyShortcuts;

    /**
     * Kept as one field so the same instance reaches both bindService and unbindService.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            service = null;
        }
    };

    /**
     * Records the products the store reports as owned.
     *
     * @param showResult    tells the user what was found
     * @param removeMissing also deletes recorded products the store no longer reports
     */
    public static void checkPurchases(final Context context, final IInAppBillingService service,
                                      final boolean showResult, final boolean removeMissing) {
        if (service == null) return;
        // Stays billing_unavailable unless the store answers RESPONSE_CODE 0, the billing API's OK
        // code; a RemoteException also leaves it.
        int message = R.string.billing_unavailable;
        try {
            final Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
            if (owned.getInt("RESPONSE_CODE") == 0) {
                final List<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                final List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                final ToggleDatabase db = ToggleDatabase.getInstance(context);
                // Only these two products are checked; if the store lists only DONATION, the
                // recorded SHORTCUTS purchase is deleted.
                if (removeMissing) {
                    for (String product : new String[]{SHORTCUTS, DONATION}) {
                        if (!items.contains(product)) db.deletePurchase(product);
                    }
                }
                // Both lists are read by the same index, so item i's purchase data is data.get(i);
                // products already recorded are skipped, so a product gets no second row.
                for (int i = 0; i < items.size(); i++) {
                    if (!db.hasPurchase(items.get(i))) record(db, data.get(i));
                }
                db.close();
                // billing_restored shows whenever the store lists anything, even if every item was
                // already recorded.
                message = items.isEmpty() ? R.string.billing_none : R.string.billing_restored;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (showResult) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Records a purchase from the store's purchase data (JSON); false if that can't be read.
     */
    private static boolean record(final ToggleDatabase db, final String purchaseData) {
        try {
            final JSONObject purchase = new JSONObject(purchaseData);
            // productId is required: without it getString throws, the method returns false and
            // nothing is inserted. orderId and purchaseTime fall back to "" and 0.
            db.insertPurchase(purchase.optString("orderId"), purchase.getString("productId"),
                    purchase.optLong("purchaseTime"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Action and package come from string resources; binding is asynchronous, so service is
        // still null when onCreate returns.
        final Intent serviceIntent = new Intent(getString(R.string.iap_intent));
        serviceIntent.setPackage(getString(R.string.iap_pack));
        getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbindService throws if the bind never succeeded; that case is ignored.
        try {
            getActivity().unbindService(connection);
        } catch (Exception e) {
            // not bound
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_billing, container, false);
        status = (TextView) root.findViewById(R.id.billing_status);
        buyShortcuts = root.findViewById(R.id.buy_shortcuts);
        buyShortcuts.setOnClickListener(this);
        root.findViewById(R.id.buy_donation).setOnClickListener(this);
        root.findViewById(R.id.check_purchases).setOnClickListener(this);
        showPurchases();
        return root;
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.check_purchases) {
            // With no service checkPurchases returns at once, so only this message shows and
            // showPurchases still reflects the database.
            if (service == null) status.setText(R.string.billing_unavailable);
            checkPurchases(getActivity(), service, true, true);
            showPurchases();
        } else {
            // Every other view wired to this listener is the donation button.
            buy(view.getId() == R.id.buy_shortcuts ? SHORTCUTS : DONATION);
        }
    }

    /**
     * Starts the store's buy screen; the result comes back with request code 42.
     */
    private void buy(final String product) {
        if (service == null) {
            status.setText(R.string.billing_unavailable);
            return;
        }
        try {
            final Bundle buy =
                    service.getBuyIntent(3, getActivity().getPackageName(), product, "inapp", "");
            final PendingIntent intent = buy.getParcelable("BUY_INTENT");
            if (buy.getInt("RESPONSE_CODE") == 0 && intent != null) {
                // The fragment is stored in both static fields before the buy screen opens.
                Main.resultHandler = this;
                SectionContainer.activeFragment = this;
                getActivity().startIntentSenderForResult(intent.getIntentSender(), 42, new Intent(),
                        0, 0, 0);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        // Reached on a nonzero response code, a missing buy intent or either exception.
        status.setText(R.string.billing_not_bought);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Starts as not bought and turns to bought only once the purchase data is recorded. A
        // missing RESPONSE_CODE reads as 0 and passes the check.
        status.setText(R.string.billing_not_bought);
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra("RESPONSE_CODE", 0) != 0
                || data.getStringExtra("INAPP_PURCHASE_DATA") == null) return;
        final ToggleDatabase db = ToggleDatabase.getInstance(getActivity());
        if (record(db, data.getStringExtra("INAPP_PURCHASE_DATA"))) {
            status.setText(R.string.billing_bought);
        }
        db.close();
        showPurchases();
    }

    /**
     * Recorded shortcuts can't be bought again.
     */
    private void showPurchases() {
        final ToggleDatabase db = ToggleDatabase.getInstance(getActivity());
        // Only the shortcuts product is disabled once recorded; the donation button stays enabled.
        buyShortcuts.setEnabled(!db.hasPurchase(SHORTCUTS));
        db.close();
    }
}
