/*
 * Draws a color swatch: a filled circle in the stored color with a thin black outline, redrawn
 * whenever a new color is set.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.prinomex.notificationToggle.l.ToggleUtils;

public class ColorPreview extends View {

    private final Paint paint = new Paint();
    private int color = 0;

    public ColorPreview(final Context context) {
        super(context);
    }

    public ColorPreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreview(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setBackgroundColor(final int color) {
        // Super is not called, so the view's real background stays untouched and the color only
        // feeds the circle.
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The circle's diameter is 20 dp, anchored at the view's top-left corner.
        int radius = ToggleUtils.dpToPx(getContext(), 20) / 2;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        int strokewidth = ToggleUtils.dpToPx(getContext(), 1);
        paint.setStrokeWidth(strokewidth);
        // A stroke is centered on its path, so the radius shrinks by half the width to keep the
        // ring inside the fill. With width 2 and radius 20, the ring spans 18 to 20.
        canvas.drawCircle(radius, radius, radius - strokewidth / 2, paint);
    }

}
