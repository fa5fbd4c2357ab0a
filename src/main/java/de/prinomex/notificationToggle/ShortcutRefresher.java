/*
 * As a Runnable, takes one database reference, rewrites the stored intent of every shortcut
 * toggle, then releases that reference.
 */
package de.prinomex.notificationToggle;

import android.content.Context;

class ShortcutRefresher implements Runnable {

    private final Context context;

    public ShortcutRefresher(final Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ToggleDatabase db = ToggleDatabase.getInstance(context);
        db.updateShortcutIntents(context);
        db.close();
    }
}
