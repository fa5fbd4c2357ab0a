package de.prinomex.notificationToggle;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

/**
 * Once connected, registers {@link Main} for data items and messages and asks the phone for its
 * toggles with "/nt/getToggles".
 */
class ApiConnectionListener implements GoogleApiClient.ConnectionCallbacks {

    private final Main main;

    ApiConnectionListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onConnected(final Bundle bundle) {
        Wearable.DataApi.addListener(main.apiClient, main);
        Wearable.MessageApi.addListener(main.apiClient, main);
        send(main, "/nt/getToggles");
    }

    /**
     * Sends the path to every node. await blocks, so this runs on a worker thread.
     */
    static void send(final Main main, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final String node : main.getNodeIds()) {
                    Wearable.MessageApi.sendMessage(main.apiClient, node, path, null).await();
                }
            }
        }).start();
    }

    @Override
    public void onConnectionSuspended(final int cause) {

    }
}
