/*
 * Picks the icon color for toggles that are off. The dialog has buttons and an alpha slider and
 * starts at Design.colorOff. A choice is saved under "color_off", refreshes all notifications,
 * repaints the inactive preview and reloads Design's icons.
 */
package de.prinomex.notificationToggle.settings;

import android.view.View;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleNotification;

/**
 * Design: picks the icon color of toggles that are off.
 */
class InactiveColorClickListener implements View.OnClickListener {

    private final Design design;

    InactiveColorClickListener(final Design design) {
        this.design = design;
    }

    @Override
    public void onClick(final View v) {
        final ColorPickerDialog dialog = new ColorPickerDialog(design, Design.colorOff);
        dialog.setDialogButtonsVisible(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(final int color) {
                Design.editor.putInt("color_off", color).commit();
                ToggleNotification.refreshAll(design);
                design.findViewById(R.id.inactivepreview).setBackgroundColor(color);
                // colorOff is set before loadIcons runs, and it is also where the next picker
                // opened here starts.
                Design.colorOff = color;
                design.loadIcons();
            }
        });
        dialog.show();
    }
}
