package de.prinomex.notificationToggle;

import android.content.Context;

/**
 * Equality depends only on id, and ordering only on sortKey.
 */
public class ToggleItem implements Comparable<ToggleItem> {

    public final byte id;
    public final int labelRes;
    public final boolean labelOnly;
    public boolean triggerZero, triggerMinusOne, triggerOne;
    private final int iconOnRes;
    private final int iconOffRes;
    private final byte sortKey;
    private String iconOnPath, iconOffPath;
    public boolean on;
    public String statusText;

    public ToggleItem(final byte id, final int labelRes, final int iconRes,
                      final int iconResOff, final boolean labelOnly, final boolean trigger0,
                      final boolean triggerm1, final boolean trigger1, final byte sortKey) {
        this.id = id;
        this.labelRes = labelRes;
        this.iconOnRes = iconRes;
        this.iconOffRes = iconResOff;
        // Only toggle 28 starts in the on state. All others start off until a state is set.
        this.on = id == 28;
        this.labelOnly = labelOnly;
        this.triggerZero = trigger0;
        this.triggerMinusOne = triggerm1;
        this.sortKey = sortKey;
        this.triggerOne = trigger1;
    }

    @Override
    public int compareTo(final ToggleItem other) {
        // Both keys are bytes, so the int difference lies between -255 and 255 and cannot
        // overflow.
        return sortKey - other.sortKey;
    }

    /**
     * Persisted under "<id>_status", for example "5_status" for id 5. apply writes asynchronously.
     */
    public ToggleItem setState(final Context context, final boolean newState) {
        this.on = newState;
        context.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE).edit()
                .putBoolean(id + "_status", on).apply();
        return this;
    }

    public ToggleItem setStateWithText(final Context context, final boolean newState, final String statusText) {
        this.on = newState;
        this.statusText = statusText;
        context.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE).edit()
                .putBoolean(id + "_status", on)
                .putString(id + "_text", statusText)
                .apply();
        return this;
    }

    /**
     * A triggerType other than 0, -1 or 1 is ignored.
     */
    public ToggleItem setTrigger(boolean newTrigger, int triggerType) {
        if (triggerType == 0) {
            triggerZero = newTrigger;
        } else if (triggerType == -1) {
            triggerMinusOne = newTrigger;
        } else if (triggerType == 1) {
            triggerOne = newTrigger;
        }
        return this;
    }

    /**
     * Custom icon for the current state. Null means the resource icon is used.
     */
    String getIconPath() {
        return on ? iconOnPath : iconOffPath;
    }

    String getSummary(Context context) {
        if (labelOnly) {
            return getLabel(context);
        } else {
            return getLabel(context) + (on ? " on" : " off");
        }
    }

    /**
     * Returns the path to the custom icon for the on or off state
     * image. Can be null when no custom icon is set
     *
     * @param on true for the icon when on, false for off
     * @return The path to the file, null if the default icon should be used
     */
    public String getIconPath(final boolean on) {
        return on ? iconOnPath : iconOffPath;
    }

    /**
     * Sets this toggles icon
     *
     * @param iconPath The full path to the new icon or null to remove a
     *                 existing one
     * @param on       true for the on, false for the off icon
     */
    public void setIconPath(final String iconPath, final boolean on) {
        if (on) {
            this.iconOnPath = iconPath;
        } else {
            this.iconOffPath = iconPath;
        }
    }

    public int getIconRes() {
        return on ? iconOnRes : iconOffRes;
    }

    public int getIconRes(final boolean on) {
        return on ? iconOnRes : iconOffRes;
    }

    public String getLabel(final Context context) {
        // A labelRes of zero or below gives an empty label.
        return labelRes > 0 ? context.getString(labelRes) : "";
    }

    /**
     * Refreshes the notifications of the types 0 and -1 if this toggle is enabled for them
     */
    public void applyTriggers(Context context) {
        // triggerOne is not used here.
        if (triggerZero) {
            ToggleNotification.refresh(0, context);
        }
        if (triggerMinusOne) {
            ToggleNotification.refresh(-1, context);
        }
    }

    @Override
    public boolean equals(final Object another) {
        return (another instanceof ToggleItem) && ((ToggleItem) another).id == id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
