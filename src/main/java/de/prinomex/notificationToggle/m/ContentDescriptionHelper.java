/*
 * Sets the accessibility content description on the view with id R.id.toggle inside a RemoteViews,
 * an API from the level the annotation targets.
 */
package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.RemoteViews;

import de.prinomex.notificationToggle.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public abstract class ContentDescriptionHelper {
    public static void setToggleDescription(RemoteViews views, CharSequence contentDescription) {
        views.setContentDescription(R.id.toggle, contentDescription);
    }
}
