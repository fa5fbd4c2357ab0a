// Stand-in for Google Play services' Wearable data layer: in-process link between the phone and
// watch sides of this build. A component is on the watch side when its manifest entry carries the
// meta-data com.google.android.gms.wearable.node = "watch"; everything else is the phone side.
// A message goes to the side its node id names, a data item to the other side; each reaches the
// live listeners of that side (posted to the main looper) and that side's listener services (the
// BIND_LISTENER services of the manifest, started with the event in the Intent's extras).
// A side's node comes up with its first client to connect in the application's life; that tells
// the other side's listener services (onPeerConnected).
package com.google.android.gms.wearable;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class WearableLink implements DataApi, MessageApi, NodeApi, Api.Connector {

    static final WearableLink LINK = new WearableLink();

    static final String PHONE = "phone";
    static final String WATCH = "watch";
    private static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";
    private static final String NODE_META = "com.google.android.gms.wearable.node";
    // Extras of an event: its kind ("message", "data" or "peer") and what that kind carries.
    private static final String KIND = "wearable.kind";

    /** Live listeners, each with the client it was added through. */
    private final Map<Object, GoogleApiClient> dataListeners = new IdentityHashMap<>();
    private final Map<Object, GoogleApiClient> messageListeners = new IdentityHashMap<>();
    /** The application each side's node came up in. */
    private final Map<String, Context> nodeApps = new HashMap<>();

    private WearableLink() {
    }

    /** The side of the component the context is, from its manifest meta-data. */
    static String side(final Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (context instanceof Activity) return side(pm.getActivityInfo(
                    ((Activity) context).getComponentName(), PackageManager.GET_META_DATA));
            if (context instanceof Service) return side(pm.getServiceInfo(
                    new ComponentName(context, context.getClass()), PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            // not in the manifest: phone side
        }
        return PHONE;
    }

    private static String side(final ComponentInfo info) {
        return info.metaData != null && WATCH.equals(info.metaData.getString(NODE_META)) ? WATCH : PHONE;
    }

    private static String other(final String side) {
        return WATCH.equals(side) ? PHONE : WATCH;
    }

    private static Node node(final String id) {
        return new Node() {
            @Override
            public String getId() {
                return id;
            }
        };
    }

    private static <R extends Result> PendingResult<R> done(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }

    /** Hands an event to a listener or listener service. */
    static void dispatch(final Object target, final Bundle event) {
        String kind = event.getString(KIND);
        if ("message".equals(kind)) {
            ((MessageListener) target).onMessageReceived(new Message(event));
        } else if ("data".equals(kind)) {
            ((DataListener) target).onDataChanged(new DataEventBuffer(
                    Collections.<DataEvent>singletonList(new Item(event.getBundle("map")))));
        } else if ("peer".equals(kind)) {
            ((WearableListenerService) target).onPeerConnected(node(event.getString("node")));
        }
    }

    /** Delivers an event to the live listeners and the listener services of one side. */
    private void deliver(final Context context, final String side, final Bundle event) {
        String kind = event.getString(KIND);
        List<Map.Entry<Object, GoogleApiClient>> live;
        synchronized (this) {
            live = new ArrayList<>(("message".equals(kind) ? messageListeners
                    : "data".equals(kind) ? dataListeners
                    : Collections.<Object, GoogleApiClient>emptyMap()).entrySet());
        }
        for (final Map.Entry<Object, GoogleApiClient> entry : live) {
            if (!side.equals(side(entry.getValue().getContext()))) continue;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatch(entry.getKey(), event);
                }
            });
        }
        Intent intent = new Intent(BIND_LISTENER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            if (!side.equals(side(info.serviceInfo))) continue;
            context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName,
                    info.serviceInfo.name).putExtras(event));
        }
    }

    /** A side's first client to connect tells the other side's listener services it is there. */
    @Override
    public void connected(final GoogleApiClient client) {
        String side = side(client.getContext());
        Context app = client.getContext().getApplicationContext();
        synchronized (this) {
            if (nodeApps.put(side, app) == app) return;
        }
        Bundle event = new Bundle();
        event.putString(KIND, "peer");
        event.putString("node", side);
        deliver(client.getContext(), other(side), event);
    }

    /** Listeners added through a client go with its connection. */
    @Override
    public synchronized void disconnected(final GoogleApiClient client) {
        dataListeners.values().removeAll(Collections.singleton(client));
        messageListeners.values().removeAll(Collections.singleton(client));
    }

    @Override
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(final GoogleApiClient client) {
        final List<Node> nodes = Collections.singletonList(node(other(side(client.getContext()))));
        return done(new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }
        });
    }

    @Override
    public PendingResult<SendMessageResult> sendMessage(final GoogleApiClient client,
            final String nodeId, final String path, final byte[] data) {
        Bundle event = new Bundle();
        event.putString(KIND, "message");
        event.putString("path", path);
        event.putString("source", side(client.getContext()));
        deliver(client.getContext(), nodeId, event);
        return done(new SendMessageResult() { });
    }

    @Override
    public PendingResult<DataItemResult> putDataItem(final GoogleApiClient client,
            final PutDataRequest request) {
        Bundle event = new Bundle();
        event.putString(KIND, "data");
        event.putString("path", request.path);
        event.putBundle("map", request.data);
        deliver(client.getContext(), other(side(client.getContext())), event);
        return done(new DataItemResult() { });
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(final GoogleApiClient client,
            final Asset asset) {
        return done(new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(asset.data);
            }
        });
    }

    @Override
    public synchronized PendingResult<Status> addListener(final GoogleApiClient client,
            final DataListener listener) {
        dataListeners.put(listener, client);
        return done(new Status());
    }

    @Override
    public synchronized PendingResult<Status> removeListener(final GoogleApiClient client,
            final DataListener listener) {
        dataListeners.remove(listener);
        return done(new Status());
    }

    @Override
    public synchronized PendingResult<Status> addListener(final GoogleApiClient client,
            final MessageListener listener) {
        messageListeners.put(listener, client);
        return done(new Status());
    }

    @Override
    public synchronized PendingResult<Status> removeListener(final GoogleApiClient client,
            final MessageListener listener) {
        messageListeners.remove(listener);
        return done(new Status());
    }

    /** A received message, read from its event extras. */
    private static final class Message implements MessageEvent {

        private final Bundle event;

        Message(final Bundle event) {
            this.event = event;
        }

        @Override
        public String getPath() {
            return event.getString("path");
        }

        @Override
        public String getSourceNodeId() {
            return event.getString("source");
        }
    }

    /** A changed data item with its DataMap; it is its own event. */
    static final class Item implements DataEvent, DataItem {

        final DataMap dataMap;

        Item(final Bundle map) {
            dataMap = new DataMap(map);
        }

        @Override
        public DataItem getDataItem() {
            return this;
        }
    }
}
