package de.prinomex.notificationToggle;

import android.graphics.Bitmap;
import android.view.View;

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
        ApiConnectionListener.send(main, "/nt/toggle_" + id);
    }
}
