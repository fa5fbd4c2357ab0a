// Stand-in for the maker's colour picker library's ColorPreviewButton: a view that shows a colour,
// set with setBackgroundColor.
package de.prinomex.lib.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ColorPreviewButton extends View {

    public ColorPreviewButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
