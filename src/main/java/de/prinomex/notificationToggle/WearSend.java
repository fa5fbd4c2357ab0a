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

    // returns the ids of all connected nodes, blocks until finished
    private List<String> getConnectedNodeIds(final GoogleApiClient apiClient) {
        // await blocks, so this must not run on the main thread; onConnected calls it from a
        // worker thread.
        final List<String> nodes = new LinkedList<>();
        try {
            final NodeApi.GetConnectedNodesResult result =
                    Wearable.NodeApi.getConnectedNodes(apiClient).await();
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

        // Each start has its own client, so a later start neither replaces nor disconnects it.
        final GoogleApiClient[] apiClient = new GoogleApiClient[1];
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
                        for (final String node : getConnectedNodeIds(apiClient[0])) {
                            // Example: a "line" of "show" sends "/nt/show".
                            Wearable.MessageApi.sendMessage(apiClient[0], node,
                                    "/nt/" + intent.getStringExtra("line"), null).await();
                        }
                        apiClient[0].disconnect();
                        // Stops the service unless a later start came meanwhile.
                        stopSelf(startId);
                    }
                }).start();
            }
        });
        builder.addApi(Wearable.API);
        apiClient[0] = builder.build();
        apiClient[0].connect();
        return START_STICKY;
    }
}
