package de.prinomex.notificationToggle;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.wearable.Wearable;

/**
 * One toggle of the phone as the watch shows it. A tap sends "/nt/toggle_<id>" to the phone.
 */
class Toggle implements View.OnClickListener {

    final Main main;
    final byte id;
    final String name;
    final Bitmap icon;
    final boolean custom;
    final boolean on;

    Toggle(final Main main, final byte id, final String name, final Bitmap icon,
            final boolean custom, final boolean on) {
        this.main = main;
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.custom = custom;
        this.on = on;
    }

    @Override
    public void onClick(final View v) {
        // await blocks, so the messages are sent from a worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final String node : main.getNodeIds()) {
                    Wearable.MessageApi.sendMessage(main.apiClient, node, "/nt/toggle_" + id, null)
                            .await();
                }
            }
        }).start();
    }
}
