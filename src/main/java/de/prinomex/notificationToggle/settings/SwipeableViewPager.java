/*
 * A ViewPager whose swiping can be turned off for good with disableSwipe; once turned off, touches
 * are no longer taken by the pager.
 */
package de.prinomex.notificationToggle.settings;

import android.support.v4.view.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeableViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeableViewPager(Context context) {
        super(context);
    }

    public void disableSwipe() {
        this.swipeEnabled = false;
    }

    /**
     * While swiping is off, the pager returns false and does not consume touches, so they go on to
     * the child views.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
