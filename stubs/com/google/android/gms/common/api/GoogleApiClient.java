// Stand-in for Google Play services' GoogleApiClient: connects at once in process, tells its APIs,
// and posts onConnected to the main looper as Play services do.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Unlike Play services, connect never fails and isConnected is true once it returns, before the
 * posted onConnected callbacks run.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Api<?>> apis;
    private volatile boolean connected;

    private GoogleApiClient(final Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        apis = builder.apis;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (connected) return;
        connected = true;
        for (Api<?> api : apis) api.connector.connected(this);
        for (final ConnectionCallbacks callback : callbacks) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A client disconnected before this runs is not told.
                    if (connected) callback.onConnected(null);
                }
            });
        }
    }

    /**
     * Timeout ignored: connect here neither waits nor fails, so SUCCESS is always returned, where
     * Play services may time out or fail.
     */
    public ConnectionResult blockingConnect(final long timeout, final TimeUnit unit) {
        connect();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        for (Api<?> api : apis) api.connector.disconnected(this);
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<Api<?>> apis = new ArrayList<>();

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(final ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addApi(final Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
