// Stand-in for the wearable support library's GridPagerAdapter: supplies the pages of a
// GridViewPager by row and column.
package android.support.wearable.view;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {

    public static final Point POSITION_NONE = new Point(-1, -1);

    /** The pager showing this adapter's pages, told of changes. */
    GridViewPager pager;

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Creates the page at row and column and adds its view to the container. */
    protected abstract Object instantiateItem(ViewGroup container, int row, int column);

    /** Removes the page instantiateItem made from the container. */
    public abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    /** Where the page object now is; the pager builds its page anew on any data change. */
    public Point getItemPosition(final Object object) {
        return POSITION_NONE;
    }

    /** Tells the pager that the data changed: it builds its page anew. */
    public void notifyDataSetChanged() {
        if (pager != null) pager.populate();
    }
}
