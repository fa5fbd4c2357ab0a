// Stand-in for the wearable support library's GridViewPager: shows one page of its adapter at a
// time; setCurrentItem or a fling pages it (left/right: column, up/down: row).
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {

    private final GestureDetector flingDetector;
    private GridPagerAdapter adapter;
    private int row;
    private int column;
    private Object page;
    private int pageRow;
    private int pageColumn;

    public GridViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY))
                    setCurrentItem(row, column + (velocityX < 0 ? 1 : -1));
                else setCurrentItem(row + (velocityY < 0 ? 1 : -1), column);
                return true;
            }
        });
    }

    public void setAdapter(final GridPagerAdapter adapter) {
        this.adapter = adapter;
        adapter.pager = this;
        setCurrentItem(0, 0);
    }

    public void setCurrentItem(final int row, final int column) {
        this.row = row;
        this.column = column;
        populate();
    }

    /** Replaces the shown page with the one at the current row and column, kept in range. */
    void populate() {
        if (page != null) {
            adapter.destroyItem(this, pageRow, pageColumn, page);
            page = null;
        }
        int rows = adapter.getRowCount();
        if (rows == 0) return;
        row = Math.max(0, Math.min(row, rows - 1));
        int columns = adapter.getColumnCount(row);
        if (columns == 0) return;
        column = Math.max(0, Math.min(column, columns - 1));
        page = adapter.instantiateItem(this, row, column);
        pageRow = row;
        pageColumn = column;
    }

    /** A fling is taken from the page; taps go on to it. */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return flingDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        flingDetector.onTouchEvent(ev);
        return true;
    }
}
