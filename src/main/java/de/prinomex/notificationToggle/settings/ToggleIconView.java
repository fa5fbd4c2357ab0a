package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import de.prinomex.picturechooser.Main;

/**
 * The on (left) and off (right) icon of one toggle row in Design, coloured with Design's colors.
 * A click picks a new icon; the request code is the toggle id for the on icon and id + 1000 for
 * the off icon, as Design.onActivityResult reads it.
 */
class ToggleIconView {

    final ImageView leftView;
    final ImageView rightView;
    private final boolean isCustomApp;

    ToggleIconView(final Context context, final Activity activity, final int toggleId) {
        leftView = new ImageView(context);
        rightView = new ImageView(context);
        leftView.setBackgroundColor(Design.bgColor);
        rightView.setBackgroundColor(Design.bgColor);
        leftView.setMaxWidth(Design.iconSizePx);
        rightView.setMaxWidth(Design.iconSizePx);
        leftView.setMaxHeight(Design.iconSizePx);
        rightView.setMaxHeight(Design.iconSizePx);
        leftView.setAdjustViewBounds(true);
        rightView.setAdjustViewBounds(true);
        isCustomApp = toggleId > 48;

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                activity.startActivityForResult(new Intent(activity, Main.class), toggleId);
            }
        });
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                activity.startActivityForResult(new Intent(activity, Main.class), toggleId + 1000);
            }
        });
    }

    void setIconRes(final int resId, final boolean on) {
        final ImageView view = on ? leftView : rightView;
        view.setImageResource(resId);
        view.setColorFilter(on ? Design.colorOn : Design.colorOff, PorterDuff.Mode.SRC_ATOP);
    }

    void setBitmap(final Bitmap b, final boolean on) {
        final ImageView view = on ? leftView : rightView;
        view.setImageBitmap(b);
        // App icons get the custom color on the off view; picked icons of built-in toggles are
        // tinted only with tint_customicons, otherwise shown in their own colors.
        if (isCustomApp && Design.hasCustomColor) {
            rightView.setColorFilter(Design.colorCustom, PorterDuff.Mode.SRC_ATOP);
        } else if (!isCustomApp && Design.tintCustomIcons) {
            view.setColorFilter(on ? Design.colorOn : Design.colorOff, PorterDuff.Mode.SRC_ATOP);
        } else {
            view.setColorFilter(null);
        }
    }
}
