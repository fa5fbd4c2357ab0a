package de.prinomex.notificationToggle;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import de.prinomex.notificationToggle.l.ToggleUtils;

/**
 * A custom toggle that starts an app. Its id is the database id plus 48, and it has no on or off
 * state, so it is label-only.
 */
public class AppToggle extends ToggleItem {

    public final String appName;
    /**
     * The package name, or for a UriToggle the intent URI.
     */
    final String pack;
    final Context context;

    public AppToggle(final Context c, final byte id, final String name, final String pack,
                     final boolean aio, final boolean aio2, final boolean wear, final String icon,
                     final byte order, final String status) {
        super(id, 0, R.drawable.unknown_app, R.drawable.unknown_app, true, aio, aio2, wear, order);
        this.context = c.getApplicationContext();
        this.appName = name;
        this.pack = pack;
        // The database keeps one icon for both states.
        setIconPath(icon, true);
        setIconPath(icon, false);
        statusText = status;
    }

    @Override
    public String getLabel(final Context c) {
        return appName;
    }

    /**
     * @return the app's icon
     * @throws NullPointerException if the app is not installed, which the callers catch
     */
    public Drawable getIcon() {
        try {
            return context.getPackageManager().getApplicationIcon(pack);
        } catch (PackageManager.NameNotFoundException e) {
            throw new NullPointerException(pack + " not installed");
        }
    }

    /**
     * Throws a NullPointerException when there is no icon.
     */
    public Bitmap getIconBitmap() {
        return ToggleUtils.drawableToBitmap(getIcon());
    }

    /**
     * Starts the app, or asks to remove this toggle when the app is gone.
     */
    public void launch(final Context c) {
        final Intent intent = c.getPackageManager().getLaunchIntentForPackage(pack);
        if (intent == null) {
            showNotFound(c);
        } else {
            Toggler.startActivitySafely(c, intent);
        }
    }

    void showNotFound(final Context c) {
        Toggler.startActivitySafely(c, new Intent(c, InfoScreen.class).putExtra("screen", 3)
                .putExtra("app_name", appName).putExtra("app_pack", pack).putExtra("id", id));
    }

    /**
     * Stores the status text shown below the icon.
     */
    public void setCustomLabel(final ToggleDatabase db, final String label) {
        db.updateStatusByName(appName, label);
        statusText = label;
    }
}
