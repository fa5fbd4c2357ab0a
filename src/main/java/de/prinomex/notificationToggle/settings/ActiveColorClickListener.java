/*
 * Opens a color picker with buttons and an alpha slider, starting at Design.colorOn. A chosen
 * color is saved under "color_on", all notifications are refreshed, the active preview swatch is
 * repainted and Design's icons are reloaded.
 */
package de.prinomex.notificationToggle.settings;

import android.view.View;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleNotification;

/**
 * Design: picks the icon color of toggles that are on.
 */
class ActiveColorClickListener implements View.OnClickListener {

    private final Design design;

    ActiveColorClickListener(final Design design) {
        this.design = design;
    }

    @Override
    public void onClick(final View v) {
        final ColorPickerDialog dialog = new ColorPickerDialog(design, Design.colorOn);
        dialog.setDialogButtonsVisible(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(final int color) {
                Design.editor.putInt("color_on", color).commit();
                ToggleNotification.refreshAll(design);
                design.findViewById(R.id.activepreview).setBackgroundColor(color);
                // colorOn is updated before loadIcons runs, and it is also where the next picker
                // opened here starts.
                Design.colorOn = color;
                design.loadIcons();
            }
        });
        dialog.show();
    }
}
