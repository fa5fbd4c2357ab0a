/*
 * Lets Design pick the notification background color. The picker opens at the stored "bgColor",
 * or, when none is stored, at white below Honeycomb and at black from Honeycomb on. Picking a
 * color stores and previews it, while cancelling deletes the stored value and hides the preview.
 * Both paths refresh all notifications and reload the Design icons.
 */
package de.prinomex.notificationToggle.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.notificationToggle.ToggleNotification;

/**
 * Design: picks the notification background color; cancel removes it.
 */
class BgColorClickListener implements View.OnClickListener {

    private final Design design;
    private final SharedPreferences prefs;
    private final View preview;

    BgColorClickListener(final Design design, final SharedPreferences prefs, final View preview) {
        this.design = design;
        this.prefs = prefs;
        this.preview = preview;
    }

    @Override
    public void onClick(final View v) {
        final ColorPickerDialog dialog = new ColorPickerDialog(design, prefs.getInt("bgColor",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));
        dialog.setDialogButtonsVisible(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(final int color) {
                Design.bgColor = color;
                preview.setBackgroundColor(color);
                // The preview is made visible here because a cancel hides it.
                preview.setVisibility(View.VISIBLE);
                Design.editor.putInt("bgColor", color).commit();
                ToggleNotification.refreshAll(design);
                design.loadIcons();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface d) {
                // back to the unsaved default of Design.onCreate
                Design.bgColor = Color.argb(1, 0, 0, 0);
                preview.setVisibility(View.INVISIBLE);
                // Removing the key, rather than storing a color, makes the next picker fall back
                // to the version-based default.
                Design.editor.remove("bgColor").commit();
                ToggleNotification.refreshAll(design);
                design.loadIcons();
            }
        });
        dialog.show();
    }
}
