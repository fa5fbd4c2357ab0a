/*
 * Binds to the market billing service in the package named by the iap_pack string as soon as this
 * service is created. Once connected, it passes the interface to BillingHelper together with the
 * base context. onBind returns null, so clients can only start this service, not bind to it.
 */
package de.prinomex.notificationToggle.inapp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import de.prinomex.notificationToggle.R;

public class BillingService extends Service implements ServiceConnection {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            // BIND_AUTO_CREATE starts the remote service if it is not already running.
            bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND")
                        .setPackage(getString(R.string.iap_pack)),
                        this, BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // binding is not permitted, in-app billing stays unavailable
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface wraps the raw binder in the typed IMarketBillingService proxy.
        IMarketBillingService iR = IMarketBillingService.Stub.asInterface(service);
        BillingHelper.setService(getBaseContext(), iR);
    }

    /**
     * A disconnect is ignored, so BillingHelper keeps the last service it was given.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) { }
}
