package de.prinomex.notificationToggle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.net.URISyntaxException;

/**
 * A shortcut toggle: pack holds the shortcut's intent as a URI.
 */
public class UriToggle extends AppToggle {

    public UriToggle(final Context c, final byte id, final String name, final String pack,
                     final boolean aio, final boolean aio2, final boolean wear, final String icon,
                     final byte order, final String status) {
        super(c, id, name, pack, aio, aio2, wear, icon, order, status);
    }

    /**
     * @return the icon of the activity the shortcut starts
     * @throws NullPointerException if there is none, as in AppToggle
     */
    @Override
    public Drawable getIcon() {
        try {
            return context.getPackageManager().getActivityIcon(Intent.parseUri(pack, 0));
        } catch (PackageManager.NameNotFoundException e) {
            throw new NullPointerException(pack + " not found");
        } catch (URISyntaxException e) {
            throw new NullPointerException(pack + " not found");
        }
    }

    @Override
    public void launch(final Context c) {
        try {
            Toggler.startActivitySafely(c, Intent.parseUri(pack, 0));
        } catch (URISyntaxException e) {
            showNotFound(c);
        } catch (ActivityNotFoundException e) {
            showNotFound(c);
        }
    }
}
