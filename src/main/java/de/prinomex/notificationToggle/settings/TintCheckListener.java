/*
 * Stores the tint choice in Design's static flag and in the tint_customicons preference. It then
 * refreshes the notifications and reloads Design's icons, so both show the new tinting at once.
 */
package de.prinomex.notificationToggle.settings;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import de.prinomex.notificationToggle.ToggleNotification;

/**
 * Design: whether picked icons of built-in toggles are tinted with the on/off colors.
 */
class TintCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final Design design;
    private final SharedPreferences prefs;

    TintCheckListener(final Design design, final SharedPreferences prefs) {
        this.design = design;
        this.prefs = prefs;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // ToggleIconView.setBitmap reads this static flag, so it has to be set before the icons
        // are reloaded below.
        Design.tintCustomIcons = isChecked;
        prefs.edit().putBoolean("tint_customicons", isChecked).commit();
        ToggleNotification.refreshAll(design);
        design.loadIcons();
    }
}
