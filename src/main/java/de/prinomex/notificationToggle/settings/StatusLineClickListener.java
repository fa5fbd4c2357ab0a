/*
 * Picks the status line color from StatusTexts. The picker starts at the stored "color_line", else
 * at white from Honeycomb on and at black below it, and shows an alpha slider. A selected color
 * paints the preview, is stored and refreshes all notifications.
 */
package de.prinomex.notificationToggle.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.notificationToggle.ToggleNotification;

/**
 * StatusTexts: picks the color of the status line.
 */
class StatusLineClickListener implements View.OnClickListener {

    private final StatusTexts activity;
    private final SharedPreferences prefs;
    private final View preview;

    StatusLineClickListener(final StatusTexts activity, final SharedPreferences prefs,
                            final View preview) {
        this.activity = activity;
        this.prefs = prefs;
        this.preview = preview;
    }

    @Override
    public void onClick(final View v) {
        final ColorPickerDialog picker = new ColorPickerDialog(activity,
                prefs.getInt("color_line", Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));
        picker.setAlphaSliderVisible(true);
        // Unlike the line picker in Design, this one uses OnColorSelectedListener, turns on no
        // dialog buttons and leaves "nostatus" unchanged.
        picker.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(final int color) {
                preview.setBackgroundColor(color);
                StatusTexts.editor.putInt("color_line", color).commit();
                ToggleNotification.refreshAll(activity);
            }
        });
        picker.show();
    }
}
