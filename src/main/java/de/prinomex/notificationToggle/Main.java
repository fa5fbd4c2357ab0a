/*
 * Shows a Wear grid of toggles that another device sends as Data Layer items, and also serves as a
 * silent launcher that posts or removes the "Toggles" notification. When started with the
 * "updateNotification" extra (as Receive does), it reads the "showNotification" setting, posts or
 * cancels notification 1, and finishes with no UI. Otherwise it builds the grid pager and a
 * GoogleApiClient that connects in onStart and disconnects in onStop. Each data change becomes a
 * Toggle in the shared toggles list, and the adapter refresh is then posted through the handler.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.GridViewPager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import de.prinomex.notificationToggle.m.NotificationChannelHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Main extends Activity implements DataApi.DataListener, MessageApi.MessageListener {

    android.support.wearable.view.GridPagerAdapter pagerAdapter;
    /**
     * Holds at most one Toggle per id, because onDataChanged replaces an entry with a matching id
     * instead of adding another.
     */
    List<Toggle> toggles = new LinkedList<>();
    /**
     * Created in onCreate with no looper argument, so posted runnables run on the thread that ran
     * onCreate, which is the UI thread.
     */
    Handler handler;
    GoogleApiClient apiClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notification-only mode: Receive stores the setting with commit() before starting this
        // activity, so the read below sees the new value.
        if (getIntent().getBooleanExtra("updateNotification", false)) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            boolean show = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("showNotification", false);
            if (show) {
                // Notification channels exist only from Android O on; older versions ignore the
                // "toggles" channel id given to the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannelHelper.createNotificationChannels(this);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "toggles");
                builder.setContentTitle("Toggles").setContentText("Click to start")
                                .setSmallIcon(R.drawable.ic_launcher).extend(new NotificationCompat.WearableExtender().setHintHideIcon(true)
                                .setContentIntentAvailableOffline(false).setBackground(
                                        BitmapFactory.decodeResource(getResources(), R.drawable.wear_bg))
                                .setContentAction(0).addAction(new NotificationCompat.Action(R.drawable.ic_next, "Start",
                                        PendingIntent.getActivity(this, 0,
                                                new Intent(this, Main.class).addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK),
                                                0)))).setPriority(Notification.PRIORITY_MIN)
                                .setOngoing(true).setContentIntent(PendingIntent
                                .getActivity(this, 0,
                                        new Intent(this, Main.class).addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                // The same id 1 is used by cancel, so a repeat notify replaces this notification
                // instead of adding a second one.
                nm.notify(1, builder.build());
            } else nm.cancel(1);
            // Returning before setContentView leaves pagerAdapter, handler and apiClient null; the
            // null check in onStop guards apiClient for that case.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        pagerAdapter = new ToggleGridAdapter(this);
        GridViewPager pager = (GridViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        handler = new Handler();
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new ApiConnectionListener(this)).addApi(Wearable.API).build();
    }

    @Override protected void onStart() {
        super.onStart();
        // Connects on each start; onStop drops the listeners and disconnects, so the connection is
        // scoped to the visible lifetime.
        apiClient.connect();
    }

    @Override protected void onStop() {
        // Listeners are only removed while connected; an unconnected client skips both removal and
        // disconnect.
        if (apiClient != null && apiClient.isConnected()) {
            Wearable.MessageApi.removeListener(apiClient, this);
            Wearable.DataApi.removeListener(apiClient, this);
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The only activity started for a result here is the failure confirmation, so closing it
        // also closes this activity.
        finish();
    }

    /**
     * Gets the list of nodes connected to the device.
     *
     * @return the list of nodes connected to the device.
     */
    final List<String> getNodeIds() {
        List<String> results = new LinkedList<>();
        try {
            // await() blocks the calling thread; any exception is printed and whatever ids were
            // already collected are returned, possibly none.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
            for (Node node : nodes.getNodes()) results.add(node.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Called when data items change: adds new toggles and replaces existing ones with the same id
     */
    @Override public void onDataChanged(final DataEventBuffer dataEvents) {
        for (DataEvent e : dataEvents) {
            DataMapItem dataMapItem = DataMapItem.fromDataItem(e.getDataItem());
            // loadIcon throws if the item has no "icon" asset, which stops the loop for the
            // remaining events; it can also block up to one second while connecting.
            Bitmap icon = loadIcon(dataMapItem.getDataMap().getAsset("icon"));
            final Toggle toggle =
                    new Toggle(this, dataMapItem.getDataMap().getByte("id"), dataMapItem.getDataMap().getString("name"), icon,
                            dataMapItem.getDataMap().getBoolean("custom"), dataMapItem.getDataMap().getBoolean("on"));
            boolean exists = false;
            for (int i = 0; i < toggles.size(); i++) {
                // Ids are compared as bytes. For example, with ids [1, 3], an incoming id 3
                // replaces index 1, while an incoming id 5 is appended as [1, 3, 5].
                if (toggles.get(i).id == toggle.id) {
                    toggles.set(i, toggle);
                    exists = true;
                    break;
                }
            }
            if (!exists) toggles.add(toggle);
        }
        // The adapter refresh runs once per batch, after all events are merged, and it is posted
        // so that it runs on the handler's UI thread.
        handler.post(new AdapterUpdater(this));
    }

    /**
     * Called when a message arrives
     */
    @Override public void onMessageReceived(final MessageEvent messageEvent) {
        // Only the "/nt/empty" path is handled; all other messages are ignored.
        if (messageEvent.getPath().equals("/nt/empty")) {
            Intent startIntent = new Intent(this, ConfirmationActivity.class);
            startIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.FAILURE_ANIMATION);
            startIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                    "No Wear toggles found. Please setup some Wear toggles in the app first");
            // Request code 1 leads to onActivityResult when the confirmation closes, which
            // finishes this activity.
            startActivityForResult(startIntent, 1);
        }
    }

    /**
     * Extracts {@link Bitmap} data from the
     * {@link com.google.android.gms.wearable.Asset}
     */
    private Bitmap loadIcon(Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        Bitmap bitmap = null;
        // Waits at most 1000 ms for a connection; on failure the Toggle is built with a null icon.
        if (!apiClient.blockingConnect(1000L, TimeUnit.MILLISECONDS).isSuccess()) return null;
        // load the asset's data, blocking until it's ready
        InputStream assetInputStream = Wearable.DataApi
                .getFdForAsset(apiClient, asset).await().getInputStream();
        // A missing stream also gives a null icon rather than an exception.
        if (assetInputStream == null) return null;
        // decode the stream into a bitmap
        bitmap = BitmapFactory.decodeStream(assetInputStream);
        try {
            // A close failure is ignored because the bitmap has already been decoded from the
            // stream.
            assetInputStream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }
}
