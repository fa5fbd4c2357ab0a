/*
 * Resets a toggle's icons to their defaults and shows them in its ToggleIconView in Design. App
 * toggles lose their stored icon in the database and show the app's own bitmap. Other toggles lose
 * their icon preferences and show their built-in resources. Both paths clear the off icon path and
 * reapply the triggers.
 */
package de.prinomex.notificationToggle.settings;

import android.view.View;

import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;

/**
 * The "default" button of an icon row in Design: resets the toggle's icons to the built-in ones.
 */
class DefaultIconClickListener implements View.OnClickListener {

    private final Design design;
    private final ToggleItem toggle;

    DefaultIconClickListener(final Design design, final ToggleItem toggle) {
        this.design = design;
        this.toggle = toggle;
    }

    @Override
    public void onClick(final View view) {
        final ToggleIconView icons = (ToggleIconView) Design.iconViews.get(toggle.id);
        if (toggle instanceof AppToggle) {
            final ToggleDatabase db = ToggleDatabase.getInstance(design);
            // Database rows sit 48 below toggle ids, so toggle 50 is row 2. Passing null clears
            // the saved path.
            db.updateIcon(toggle.id - 48, null);
            db.close();
            try {
                icons.setBitmap(((AppToggle) toggle).getIconBitmap(), false);
            } catch (NullPointerException npe) {
                icons.setIconRes(R.drawable.unknown_app, false);
            }
        } else {
            // Putting null removes the key, as SharedPreferences.Editor documents for putString.
            Design.editor.putString("icon_off_" + toggle.id, null);
            icons.setIconRes(toggle.getIconRes(false), false);
            // the sound/vibration toggle without triggers has no on icon
            if (toggle.id == 3 && !toggle.triggerZero && !toggle.triggerMinusOne) {
                Design.editor.commit();
                return;
            }
            toggle.setIconPath(null, true);
            Design.editor.putString("icon_" + toggle.id, null);
            // A label-only toggle whose on and off resources match keeps only the off icon.
            if (!toggle.labelOnly || toggle.getIconRes(true) != toggle.getIconRes(false))
                icons.setIconRes(toggle.getIconRes(true), true);
            Design.editor.commit();
        }
        toggle.setIconPath(null, false);
        toggle.applyTriggers(design);
    }
}
