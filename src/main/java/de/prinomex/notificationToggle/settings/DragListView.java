/*
 * A ListView that lets the user reorder rows by dragging them, active only while a DropListener is
 * set. A touch-down on the left 80% of a non-header row, caught in onInterceptTouchEvent, copies
 * that row into a bitmap and shows it in a separate untouchable window, which onTouchEvent then
 * moves with the finger. Each move recomputes the insert position, hides or shows rows to mark it,
 * and scrolls the list near the top or bottom edge. On release the window is removed, the listener
 * receives the from and to positions, and every row is made visible again.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

public class DragListView extends ListView {

    /**
     * touchSlop comes from the platform's scaled touch slop. scrollZone is a fixed 50 px, so
     * halfScrollZone is 25 px; both offset the probes in getPositionAt and getInsertPosition.
     */
    public DragListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrollZone = 50;
        halfScrollZone = scrollZone / 2;
    }

    /**
     * Adapter position of the row being dragged, set on touch-down and passed to onDrop as the
     * source.
     */
    private int dragPosition;
    /**
     * Adapter position where the row would land; it starts equal to dragPosition and is updated on
     * each move that yields a non-negative insert position.
     */
    private int targetPosition;
    /**
     * Distance of the touch-down point from the dragged row's left and top edges, so the floating
     * image keeps the same grip under the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Raw screen coordinates minus view-local coordinates at touch-down; adding them turns list
     * coordinates into window coordinates for the floating image.
     */
    private int xOffset;
    private int yOffset;
    /**
     * List height captured at drag start; scroll bounds and scroll speeds are computed from it.
     */
    private int listHeight;
    private final int touchSlop;
    private final int scrollZone;
    private final int halfScrollZone;
    /**
     * Y positions above and below which a move scrolls the list; set in onInterceptTouchEvent and
     * relaxed by updateScrollBounds.
     */
    private int upperScrollBound;
    private int lowerScrollBound;
    /**
     * Non-null exactly while a drag is running; onTouchEvent handles events itself only in that
     * state.
     */
    private ImageView dragView;
    private Bitmap dragBitmap;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragParams;
    private DropListener dropListener;
    /**
     * Reused rectangle, so hit tests and drawing-rect queries allocate nothing.
     */
    private final Rect tempRect = new Rect();

    public void setDropListener(final DropListener listener) {
        this.dropListener = listener;
    }

    /**
     * Calls stopDrag first, so at most one floating view exists. Example: a touch at x 120 in a
     * row whose left edge is 0 gives touchOffsetX 120; with raw x 130, xOffset is 10, so the
     * window x is 120 - 120 + 10 = 10, the row's left edge on screen. From here on the bitmap
     * belongs to the drag and is recycled in stopDrag.
     */
    private void startDrag(final Bitmap bitmap, final int x, final int y) {
        stopDrag();
        this.dragParams = new WindowManager.LayoutParams();
        dragParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragParams.x = x - touchOffsetX + xOffset;
        dragParams.y = y - touchOffsetY + yOffset;
        dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so the floating image never takes touch events away
        // from the list beneath it.
        dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        dragParams.format = PixelFormat.TRANSLUCENT;
        dragParams.windowAnimations = 0;
        Context context = getContext();
        ImageView v = new ImageView(context);
        v.setPadding(0, 0, 0, 0);
        v.setImageBitmap(bitmap);
        dragBitmap = bitmap;
        // Kept for updateDragView, which relies on startDrag having run first.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, dragParams);
        dragView = v;
    }

    /**
     * Does nothing when no drag is running. It removes the floating window and recycles the
     * bitmap, so that bitmap must not be used afterwards.
     */
    private void stopDrag() {
        if (dragView != null) {
            dragView.setVisibility(GONE);
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    /**
     * x is pinned to xOffset so the image moves only vertically, while y follows the finger at the
     * original grip offset.
     */
    private void updateDragView(final int y) {
        dragParams.x = xOffset;
        dragParams.y = y - touchOffsetY + yOffset;
        windowManager.updateViewLayout(dragView, dragParams);
    }

    /**
     * Probes 25 px above the dragged row's top edge. Example: touch y 300 with touchOffsetY 20
     * gives a probe at 255; if that hits row 3 while row 5 is dragged, 3 <= 5 so the result is 4,
     * the slot just below row 3. A hit below the dragged row is returned unchanged. A miss with a
     * negative probe means slot 0, and any other miss returns the negative value, which
     * onTouchEvent ignores.
     */
    private int getInsertPosition(final int x, final int y) {
        int probeY = y - touchOffsetY - halfScrollZone;
        int position = getPositionAt(x, probeY);
        if (position >= 0) {
            if (position <= dragPosition) {
                position++;
            }
        } else if (probeY < 0) {
            position = 0;
        }
        return position;
    }

    /**
     * Above the list, the test is retried 50 px lower, recursing until y is non-negative, and the
     * row before the hit is returned; a hit on row 0 or a miss falls through. Children are then
     * scanned last to first by hit rectangle, and the first match's adapter position is returned;
     * if no child contains the point, pointToPosition decides.
     */
    private int getPositionAt(final int x, final int y) {
        if (y < 0) {
            int p = getPositionAt(x, y + scrollZone);
            if (p > 0) {
                return p - 1;
            }
        }

        final Rect frame = tempRect;
        final int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
        }
        return pointToPosition(x, y);
    }

    /**
     * Marks the insert point by hiding the dragged row's own view while it is still the target or
     * is the last adapter item; once the target moves elsewhere, that view shows again. When the
     * target lies among the headers, only the child at index headerCount is tested, so the dragged
     * view stays hidden there. Each child's height is reset to WRAP_CONTENT, and the loop ends
     * when getChildAt returns null past the last child.
     */
    private void refreshItemVisibility() {
        final int headerCount = getHeaderViewsCount();
        final View dragChild =
                getChildAt(dragPosition - getFirstVisiblePosition());
        for (int index = 0; true; index++) {
            final View child = getChildAt(index);
            if (child == null) {
                break;
            }

            boolean isVisible;

            if ((targetPosition < headerCount) && (index == headerCount)) {
                isVisible = !child.equals(dragChild);
            } else {
                isVisible = !child.equals(dragChild)
                        || ((targetPosition != dragPosition) && (getPositionForView(child) != getCount() - 1));
            }

            final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            child.setLayoutParams(layoutParams);

            child.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Run after a drop to undo refreshItemVisibility on every row. When the children run out,
     * layoutChildren is tried for that index so rows from a new layout are reset too. An
     * IllegalStateException from it is ignored, and the loop ends if still no child exists.
     */
    private void resetChildViews() {
        for (int index = 0; true; index++) {
            View view = getChildAt(index);
            if (view == null) {
                try {
                    layoutChildren();
                    view = getChildAt(index);
                } catch (final IllegalStateException ignore) {
                }

                if (view == null) {
                    break;
                }
            }
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);

            view.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Only touch-down with a listener set is examined; misses and header rows cannot be
        // dragged.
        if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            final int itemnumber = pointToPosition(x, y);

            if ((itemnumber != AdapterView.INVALID_POSITION)
                    && (itemnumber >= getHeaderViewsCount())) {
                final View item =
                        getChildAt(itemnumber - getFirstVisiblePosition());
                // The offsets are recorded before the 80% check, so they change even when no drag
                // starts.
                touchOffsetX = x - item.getLeft();
                touchOffsetY = y - item.getTop();
                xOffset = (int) ev.getRawX() - x;
                yOffset = (int) ev.getRawY() - y;
                // Only the left 80% of a row starts a drag; a touch on the right part stops any
                // leftover drag and falls through to normal handling.
                if (x < 0.8 * item.getWidth()) {
                    // Turning the cache off and on drops any stale cached image, so
                    // getDrawingCache renders the row as it looks now.
                    item.setDrawingCacheEnabled(false);
                    item.setDrawingCacheEnabled(true);
                    // copy the drawing cache, the copy gets recycled in stopDrag()
                    final Bitmap bitmap =
                            Bitmap.createBitmap(item.getDrawingCache());
                    startDrag(bitmap, x, y);
                    targetPosition = itemnumber;
                    dragPosition = targetPosition;
                    listHeight = getHeight();
                    final int touchSlop = this.touchSlop;
                    // Example: height 900, touch y 250, slop 16 gives upper = min(234, 300) = 234
                    // and lower = max(266, 600) = 600. A drag that starts inside a scroll zone
                    // must move past the slop before scrolling begins.
                    upperScrollBound =
                            Math.min(y - touchSlop, listHeight / 3);
                    lowerScrollBound =
                            Math.max(y + touchSlop, listHeight * 2 / 3);
                    // Returns false without calling super, leaving the event to normal dispatch
                    // while the drag state is already set up.
                    return false;
                }
                stopDrag();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // While a drag is running, every event is consumed here.
        if (dropListener != null && dragView != null) {
            final int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    final Rect r = tempRect;
                    dragView.getDrawingRect(r);
                    stopDrag();
                    // onDrop is called only when the target lies inside the adapter's range; the
                    // rows are restored either way.
                    if (dropListener != null && targetPosition >= 0
                            && targetPosition < getCount()) {
                        dropListener.onDrop(dragPosition, targetPosition);
                    }
                    resetChildViews();
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    final int x = (int) ev.getX();
                    final int y = (int) ev.getY();
                    updateDragView(y);
                    final int position = getInsertPosition(x, y);
                    if (position >= 0) {
                        // Visibility is refreshed only on touch-down or when the target changes,
                        // not on every move.
                        if (action == MotionEvent.ACTION_DOWN
                                || position != targetPosition) {
                            targetPosition = position;
                            refreshItemVisibility();
                        }
                        // Once the finger has left the start area, the bounds return to the thirds
                        // of the list.
                        updateScrollBounds(y);
                        int scrollVelocity = 0;
                        // Example with height 900 and lower bound 600: y from 601 to 750 scrolls 4
                        // px per event, and beyond 750, the midpoint of 600 and 900, it scrolls 16
                        // px. When the last row is already visible, it scrolls 1 px.
                        if (y > lowerScrollBound) {
                            if (getLastVisiblePosition() < getCount() - 1) {
                                if (y > (listHeight + lowerScrollBound) / 2) {
                                    scrollVelocity = 16;
                                } else {
                                    scrollVelocity = 4;
                                }
                            } else {
                                scrollVelocity = 1;
                            }
                        } else if (y < upperScrollBound) {
                            // Upward speed is -16 above half of the upper bound and -4 otherwise,
                            // cancelled when the first row already sits at the top padding.
                            if (y < upperScrollBound / 2) {
                                scrollVelocity = -16;
                            } else {
                                scrollVelocity = -4;
                            }
                            if (getFirstVisiblePosition() == 0
                                    && getChildAt(0).getTop() >= getPaddingTop()) {
                                scrollVelocity = 0;
                            }
                        }
                        if (scrollVelocity != 0) {
                            // Each step is a 30 ms smooth scroll, repeated for every move event
                            // inside a zone.
                            smoothScrollBy(scrollVelocity, 30);
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * When the finger reaches y >= height/3 or y <= 2*height/3, the matching bound set at
     * touch-down is replaced by the plain third line, so later moves to that edge scroll without
     * the slop margin.
     */
    private void updateScrollBounds(final int y) {
        if (y >= listHeight / 3) {
            upperScrollBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            lowerScrollBound = listHeight * 2 / 3;
        }
    }

    /**
     * Called from onTouchEvent on release or cancel, only when the target is within the adapter's
     * count; the list itself does not change the adapter's data.
     */
    public interface DropListener {
        /**
         * the drag item should be dropped on the target item
         *
         * @param from the position the item was dragged from
         * @param to   the position the item was dropped at
         */
        void onDrop(final int from, final int to);
    }
}
