package de.prinomex.notificationToggle;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.av;
import android.support.v4.app.az;
import android.support.v4.app.bm;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.GridViewPager;

import com.google.android.gms.common.api.p;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.i;
import com.google.android.gms.wearable.j;
import com.google.android.gms.wearable.k;
import com.google.android.gms.wearable.o;
import com.google.android.gms.wearable.q;
import com.google.android.gms.wearable.s;
import com.google.android.gms.wearable.t;
import com.google.android.gms.wearable.v;
import com.google.android.gms.wearable.y;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Main extends Activity implements com.google.android.gms.wearable.h, q {

    android.support.wearable.view.q pagerAdapter;
    List<Toggle> toggles = new LinkedList<>();
    Handler handler;
    p apiClient;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched with this extra, the activity only posts or cancels the notification from the
        // stored setting and closes without showing any UI.
        if (getIntent().getBooleanExtra("updateNotification", false)) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            boolean show = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("showNotification", false);
            if (show) {
                az mb = new az(this);
                mb.a("Toggles").b("Click to start")
                                .a(R.drawable.ic_launcher).a(new bm().b(true)
                                .a(false).a(
                                        BitmapFactory.decodeResource(getResources(), R.drawable.wear_bg))
                                .a(0).a(new av(R.drawable.ic_next, "Start",
                                        PendingIntent.getActivity(this, 0,
                                                new Intent(this, Main.class).addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK),
                                                0)))).b(Notification.PRIORITY_MIN)
                                .a(true).a(PendingIntent
                                .getActivity(this, 0,
                                        new Intent(this, Main.class).addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                // Notify and cancel both use id 1, so a later call replaces or removes the same
                // notification.
                nm.notify(1, mb.b());
            } else nm.cancel(1);
            // Returning right after finish() skips the layout, handler and API client setup, which
            // this launch does not need.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        pagerAdapter = new ToggleGridAdapter(this);
        GridViewPager pager = (GridViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        handler = new Handler();
        apiClient = new com.google.android.gms.common.api.q(this)
                .a(new ApiConnectionListener(this)).a(y.k).b();
    }

    @Override protected void onStart() {
        super.onStart();
        apiClient.b();
    }

    @Override protected void onStop() {
        // Listeners are removed and the client released only when it is connected; the null check
        // covers launches that returned early from onCreate.
        if (apiClient != null && apiClient.d()) {
            y.c.b(apiClient, this);
            y.a.b(apiClient, this);
            apiClient.c();
        }
        super.onStop();
    }

    /**
     * Any result, such as from the confirmation screen started with request code 1, closes this
     * activity.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * Gets the list of nodes connected to the device.
     *
     * @return the list of nodes connected to the device.
     */
    final List<String> getNodeIds() {
        List<String> results = new LinkedList<>();
        // On any failure the error is only logged, and the nodes collected so far are returned,
        // possibly none.
        try {
            v nodes = (v) y.d.a(apiClient).b();
            for (t node : (List<t>) nodes.a()) results.add(node.a());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Called when data items change: adds new toggles and replaces existing ones with the same id
     */
    @Override public void a(final k dataEvents) {
        for (j e : (Iterable<j>) dataEvents) {
            o dataMapItem = o.a(e.b());
            Bitmap icon = loadIcon(dataMapItem.a().e("icon"));
            final Toggle toggle =
                    new Toggle(this, dataMapItem.a().c("id"), dataMapItem.a().d("name"), icon,
                            dataMapItem.a().b("custom"), dataMapItem.a().b("on"));
            boolean exists = false;
            // A matching id is replaced in place so the toggle keeps its position; a new id is
            // appended at the end.
            for (int i = 0; i < toggles.size(); i++) {
                if (toggles.get(i).id == toggle.id) {
                    toggles.set(i, toggle);
                    exists = true;
                    break;
                }
            }
            if (!exists) toggles.add(toggle);
        }
        // The adapter refresh is posted to the handler made in onCreate, so the adapter is only
        // updated on that thread.
        handler.post(new AdapterUpdater(this));
    }

    /**
     * Called when a message arrives
     */
    @Override public void a(final s messageEvent) {
        // Only the "empty" path is handled; all other messages are ignored.
        if (messageEvent.a().equals("empty")) {
            Intent startIntent = new Intent(this, ConfirmationActivity.class);
            startIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.FAILURE_ANIMATION);
            startIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE,
                    "No Wear toggles found. Please setup some Wear toggles in the app first");
            startActivityForResult(startIntent, 1);
        }
    }

    /**
     * Extracts {@link Bitmap} data from the
     * {@link com.google.android.gms.wearable.Asset}
     */
    private Bitmap loadIcon(Asset asset) {
        // A null asset is rejected with an exception rather than returning a null icon.
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        Bitmap bitmap = null;
        // Waits at most 1000 ms; if that fails, the toggle gets no icon.
        if (!apiClient.a(1000L, TimeUnit.MILLISECONDS).b()) return null;
        // load the asset's data, blocking until it's ready
        InputStream assetInputStream = ((i) y.a
                .a(apiClient, asset).b()).c();
        if (assetInputStream == null) return null;
        // decode the stream into a bitmap
        bitmap = BitmapFactory.decodeStream(assetInputStream);
        return bitmap;
    }
}
