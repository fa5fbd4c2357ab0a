// Stand-in for Google Play services' WearableListenerService: WearableLink starts it with an event
// in the Intent's extras; onStartCommand hands the event to the callback, then stops.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.getExtras() != null) WearableLink.dispatch(this, intent.getExtras());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
    }

    public void onPeerConnected(final Node peer) {
    }
}
