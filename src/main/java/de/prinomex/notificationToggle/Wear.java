/*
 * A toggle list request connects a new GoogleApiClient and publishes one data item per toggle
 * whose triggerOne flag is set, or sends "/nt/empty" back when there are none. Any other message
 * runs the named toggle through Toggler and then publishes that toggle's updated item. All items
 * use the path "/nt/toggle/<id>", so a run overwrites the item a list request wrote for the same
 * toggle. When a peer connects, WearSend is asked to send "show" or "hide" based on the
 * wear_persistent preference.
 */
package de.prinomex.notificationToggle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles wear messages. "/nt/getToggles" publishes one data item per wear toggle; any other
 * path is read as "/nt/toggle_<id>" and runs that toggle.
 */
public class Wear extends WearableListenerService {

    /**
     * Encodes as PNG, which is lossless, so the quality value 100 has no effect; the bytes become
     * an asset for a data item.
     */
    private static Asset toAsset(final Bitmap bitmap) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    @Override
    public void onMessageReceived(final MessageEvent message) {
        super.onMessageReceived(message);
        // Each message has its own client, so a later message neither replaces nor disconnects it.
        final GoogleApiClient[] apiClient = new GoogleApiClient[1];
        if (message.getPath().equals("/nt/getToggles")) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                @Override
                public void onConnectionSuspended(int i) {

                }

                @Override
                public void onConnected(Bundle bundle) {
                    List<ToggleItem> toggles = getWearToggles();
                    // The blocking await runs on its own thread, and the client is disconnected
                    // only after the reply to the source node has been sent.
                    if (toggles.isEmpty()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Wearable.MessageApi.sendMessage(apiClient[0], message.getSourceNodeId(), "/nt/empty", null)
                                        .await();
                                apiClient[0].disconnect();
                            }
                        }).start();
                    } else {
                        Bitmap icon;
                        // The icon comes from the toggle's icon file if it has one, then from an
                        // AppToggle's own bitmap, and otherwise from its resource. A
                        // NullPointerException from getIconBitmap also falls back to the resource.
                        for (ToggleItem toggle : toggles) {
                            String iconPath = toggle.getIconPath();
                            if (iconPath != null) {
                                icon = BitmapFactory.decodeFile(iconPath);

                            } else if (toggle instanceof AppToggle) {
                                try {
                                    icon = ((AppToggle)toggle).getIconBitmap();
                                } catch (NullPointerException e) {
                                    icon = BitmapFactory.decodeResource(getResources(), toggle.getIconRes());
                                }
                            } else {
                                icon = BitmapFactory.decodeResource(getResources(), toggle.getIconRes());
                            }
                            final Asset asset = toAsset(icon);
                            PutDataMapRequest request = PutDataMapRequest.create("/nt/toggle/" + toggle.id);
                            request.getDataMap().putAsset("icon", asset);
                            request.getDataMap().putByte("id", toggle.id);
                            request.getDataMap().putString("name", toggle.getLabel(Wear.this));
                            // Label-only toggles always report on, whatever their state.
                            request.getDataMap().putBoolean("on", toggle.labelOnly || toggle.on);
                            request.getDataMap().putBoolean("custom", toggle instanceof AppToggle);
                            // The timestamp makes each put differ from the last item at the same
                            // path, so the watch sees a change even when nothing else changed.
                            request.getDataMap().putLong("time", System.currentTimeMillis());
                            request.setUrgent();
                            PutDataRequest dataItem = request.asPutDataRequest();
                            Wearable.DataApi.putDataItem(apiClient[0], dataItem);
                        }
                        apiClient[0].disconnect();
                    }
                }
            });
            builder.addApi(Wearable.API);
            apiClient[0] = builder.build();
            apiClient[0].connect();
        } else {
            // The path minus the "/nt/toggle_" prefix must parse as a byte; for example,
            // "/nt/toggle_7" gives 7. A non-number, or a value outside -128 to 127, throws
            // NumberFormatException here, before the try.
            final byte id = Byte.valueOf(message.getPath().replace("/nt/toggle_", ""));
            try {
                // Any failure while running the action is printed and ends handling, so no data
                // item is sent.
                Toggler.runAction(id, this, false,
                        getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE),
                        new Handler());
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            }
            // The toggle is fetched after the action ran, so the item carries its new state.
            // Label-only toggles send nothing back.
            final ToggleItem toggle = ToggleRegistry.getToggle(id, this);
            if (toggle == null) return;
            if (!toggle.labelOnly) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int i) {

                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        final Bitmap icon;
                        // Unlike the list request, the icon is picked for the current on state,
                        // and there is no AppToggle bitmap branch.
                        String iconPath = toggle.getIconPath(toggle.on);
                        if (iconPath != null) {
                            icon = BitmapFactory.decodeFile(iconPath);
                        } else {
                            icon = BitmapFactory.decodeResource(getResources(), toggle.getIconRes(toggle.on));
                        }
                        final Asset asset = toAsset(icon);
                        PutDataMapRequest request = PutDataMapRequest.create("/nt/toggle/" + toggle.id);
                        request.getDataMap().putAsset("icon", asset);
                        request.getDataMap().putByte("id", toggle.id);
                        request.getDataMap().putString("name", toggle.getLabel(Wear.this));
                        request.getDataMap().putBoolean("custom", toggle instanceof AppToggle);
                        request.getDataMap().putLong("time", System.currentTimeMillis());
                        request.getDataMap().putBoolean("on", toggle.on);
                        PutDataRequest dataItem = request.asPutDataRequest();
                        Wearable.DataApi.putDataItem(apiClient[0], dataItem);
                        apiClient[0].disconnect();
                    }
                });
                builder.addApi(Wearable.API);
                apiClient[0] = builder.build();
                apiClient[0].connect();
            }
        }
    }

    @Override
    public void onPeerConnected(final Node peer) {
        super.onPeerConnected(peer);
        // WearSend prefixes the line with "/nt/", so connected nodes receive "/nt/show" or
        // "/nt/hide". The preference defaults to false, which gives hide.
        startService(new Intent(this, WearSend.class).putExtra("line",
                getSharedPreferences("NotificationToggle", Context.MODE_MULTI_PROCESS)
                        .getBoolean("wear_persistent", false) ? "show" : "hide"));
    }

    /**
     * Keeps registry order and only the toggles whose triggerOne flag is set.
     */
    private List<ToggleItem> getWearToggles() {
        List<ToggleItem> toggles = ToggleRegistry.getToggles(this);
        List<ToggleItem> wearToggles = new ArrayList<>();
        for (ToggleItem toggle : toggles) {
            if (toggle.triggerOne) wearToggles.add(toggle);
        }
        return wearToggles;
    }
}
