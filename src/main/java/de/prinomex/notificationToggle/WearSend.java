package de.prinomex.notificationToggle;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.LinkedList;
import java.util.List;

/**
 * Helper service that sends the "line" extra as a message to all connected wear nodes
 * and stops itself afterwards.
 */
public class WearSend extends Service {

    private GoogleApiClient apiClient;

    // returns the ids of all connected nodes, blocks until finished
    private List<String> getConnectedNodeIds() {
        // await blocks, so this must not run on the main thread; onConnected calls it from a
        // worker thread.
        final List<String> nodes = new LinkedList<>();
        try {
            final NodeApi.GetConnectedNodesResult result =
                    (NodeApi.GetConnectedNodesResult) Wearable.NodeApi.getConnectedNodes(apiClient).await();
            for (Node node : result.getNodes()) {
                nodes.add(node.getId());
            }
        } catch (Exception e) {
            // On failure the list comes back empty and nothing is sent.
            e.printStackTrace();
        }
        return nodes;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A sticky restart delivers a null intent; with no "line" to send, the service just stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnectionSuspended(int i) {

            }

            @Override
            public void onConnected(Bundle bundle) {
                // Sends go one at a time, each awaited, off the callback thread because await
                // blocks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (final String node : getConnectedNodeIds()) {
                            // Example: a "line" of "show" sends "/nt/show".
                            Wearable.MessageApi.sendMessage(apiClient, node,
                                    "/nt/" + intent.getStringExtra("line"), null).await();
                        }
                        apiClient.disconnect();
                        stopSelf();
                    }
                }).start();
            }
        });
        builder.addApi(Wearable.API);
        apiClient = builder.build();
        apiClient.connect();
        return START_STICKY;
    }
}
