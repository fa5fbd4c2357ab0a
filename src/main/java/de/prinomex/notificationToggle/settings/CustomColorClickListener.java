/*
 * Lets Design pick the color that tints app icons. A toast first says that cancel means no tint,
 * and the picker then starts at the stored "color_custom", else at Design.colorCustom. Picking
 * sets colorCustom and hasCustomColor, stores the color and paints the preview. Cancelling clears
 * both statics, removes the key and makes the preview transparent. Either path refreshes all
 * notifications and reloads the icons.
 */
package de.prinomex.notificationToggle.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleNotification;

/**
 * Design: picks the color that tints app icons; cancel removes it, so app icons are not tinted.
 */
class CustomColorClickListener implements View.OnClickListener {

    private final Design design;
    private final SharedPreferences prefs;

    CustomColorClickListener(final Design design, final SharedPreferences prefs) {
        this.design = design;
        this.prefs = prefs;
    }

    @Override
    public void onClick(final View v) {
        final View preview = design.findViewById(R.id.custompreview);
        final ColorPickerDialog dialog =
                new ColorPickerDialog(design, prefs.getInt("color_custom", Design.colorCustom));
        dialog.setDialogButtonsVisible(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(final int color) {
                preview.setBackgroundColor(color);
                Design.colorCustom = color;
                // A colorCustom of 0 alone could not tell "no tint" apart from a picked fully
                // transparent black, so the flag is set alongside it.
                Design.hasCustomColor = true;
                Design.editor.putInt("color_custom", color).commit();
                ToggleNotification.refreshAll(design);
                design.loadIcons();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface d) {
                preview.setBackgroundColor(Color.TRANSPARENT);
                Design.colorCustom = 0;
                Design.hasCustomColor = false;
                Design.editor.remove("color_custom").commit();
                ToggleNotification.refreshAll(design);
                design.loadIcons();
            }
        });
        // The toast is shown before the dialog, so it appears while the picker is open.
        Toast.makeText(design, R.string.press_cancel_to_not_tint_custom_apps, Toast.LENGTH_SHORT)
                .show();
        dialog.show();
    }
}
