package de.prinomex.notificationToggle.settings;

import android.content.Context;

import java.util.Comparator;

import de.prinomex.notificationToggle.ToggleItem;

/**
 * Sorts toggles by their label, as the wear settings list them.
 */
class ToggleLabelComparator implements Comparator<ToggleItem> {

    private final Context context;

    ToggleLabelComparator(final Context context) {
        this.context = context;
    }

    @Override
    public int compare(final ToggleItem o1, final ToggleItem o2) {
        return o1.getLabel(context).compareTo(o2.getLabel(context));
    }
}
