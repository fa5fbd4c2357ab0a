// Stand-in for the maker's colour picker library: a dialog with a preview of the colour, sliders
// for alpha (when shown), red, green and blue, and OK / Cancel (when shown). OK, or a tap on the
// preview, confirms the colour; Cancel and back go through cancel().
package de.prinomex.lib.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends Dialog
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    // alpha, red, green, blue
    private final SeekBar[] bars = new SeekBar[4];
    private final View preview;
    private final LinearLayout buttons;
    private final Button ok;
    private OnColorChangedListener onColorChangedListener;
    private OnColorSelectedListener onColorSelectedListener;

    public ColorPickerDialog(final Context context, final int initialColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        preview = new View(context);
        preview.setBackgroundColor(initialColor);
        preview.setOnClickListener(this);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3 * padding));
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress(initialColor >>> (24 - 8 * i) & 0xff);
            bars[i].setOnSeekBarChangeListener(this);
            root.addView(bars[i]);
        }
        bars[0].setVisibility(View.GONE);
        buttons = new LinearLayout(context);
        buttons.setVisibility(View.GONE);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(this);
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    public void setAlphaSliderVisible(final boolean visible) {
        bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDialogButtonsVisible(final boolean visible) {
        buttons.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnColorChangedListener(final OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    public void setOnColorSelectedListener(final OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
    }

    private int getColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(),
                bars[3].getProgress());
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }

    /** OK or the preview: confirms the colour once and closes. */
    @Override
    public void onClick(final View v) {
        final int color = getColor();
        dismiss();
        if (onColorChangedListener != null) onColorChangedListener.onColorChanged(color);
        if (onColorSelectedListener != null) onColorSelectedListener.onColorSelected(color);
    }

    /** Told the colour the user confirmed. */
    public interface OnColorChangedListener {

        void onColorChanged(int color);
    }

    /** Told the colour the user confirmed. */
    public interface OnColorSelectedListener {

        void onColorSelected(int color);
    }
}
