/*
 * Picks the status line color in Design. The picker starts at the stored "color_line", else at
 * white from Honeycomb on and at black below it. It has buttons but no alpha slider. A choice
 * paints and shows the preview, stores the color, clears "nostatus" in the same commit and
 * refreshes all notifications.
 */
package de.prinomex.notificationToggle.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.notificationToggle.ToggleNotification;

/**
 * Design: picks the color of the status line; picking one also shows the status line again.
 */
class LineColorClickListener implements View.OnClickListener {

    private final Design design;
    private final SharedPreferences prefs;
    private final View preview;

    LineColorClickListener(final Design design, final SharedPreferences prefs, final View preview) {
        this.design = design;
        this.prefs = prefs;
        this.preview = preview;
    }

    @Override
    public void onClick(final View v) {
        final ColorPickerDialog dialog = new ColorPickerDialog(design,
                prefs.getInt("color_line", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));
        dialog.setDialogButtonsVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(final int color) {
                preview.setBackgroundColor(color);
                preview.setVisibility(View.VISIBLE);
                // Both values go into one commit, so the color and the re-enabled status line are
                // saved together.
                Design.editor.putInt("color_line", color).putBoolean("nostatus", false).commit();
                ToggleNotification.refreshAll(design);
            }
        });
        dialog.show();
    }
}
