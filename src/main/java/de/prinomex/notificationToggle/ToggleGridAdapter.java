package de.prinomex.notificationToggle;

import android.graphics.Point;
import android.support.wearable.view.GridPagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the toggles of {@link Main} in one row, one page per toggle: its icon (dimmed when off)
 * and its name. A tap on the page runs the toggle.
 */
class ToggleGridAdapter extends GridPagerAdapter {

    private final Main main;

    ToggleGridAdapter(final Main main) {
        this.main = main;
    }

    @Override
    public int getRowCount() {
        return main.toggles.isEmpty() ? 0 : 1;
    }

    @Override
    public int getColumnCount(final int row) {
        return main.toggles.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int row, final int col) {
        final Toggle toggle = main.toggles.get(col);
        LinearLayout page = new LinearLayout(main);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(main);
        icon.setImageBitmap(toggle.icon);
        // Custom toggles start an app and have no off state.
        icon.setAlpha(toggle.on || toggle.custom ? 1f : 0.4f);
        page.addView(icon);
        TextView name = new TextView(main);
        name.setText(toggle.name);
        name.setGravity(Gravity.CENTER);
        page.addView(name);
        page.setOnClickListener(toggle);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int row, final int col,
            final Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view == object;
    }

    /**
     * Every page is built anew on notifyDataSetChanged, so a replaced toggle shows its new state.
     */
    @Override
    public Point getItemPosition(final Object object) {
        return POSITION_NONE;
    }
}
