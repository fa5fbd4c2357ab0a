/*
 * Applies a drag in Order. The moved toggle changes place in order.toggles, its label in the list
 * adapter follows, and then the order is saved.
 */
package de.prinomex.notificationToggle.settings;

import android.widget.ArrayAdapter;

import de.prinomex.notificationToggle.ToggleItem;

/**
 * Order: moves the dropped toggle and its label to the new position and saves the order.
 */
class OrderDropListener implements DragListView.DropListener {

    private final Order order;

    OrderDropListener(final Order order) {
        this.order = order;
    }

    @Override
    public void onDrop(final int from, final int to) {
        // For a from index beyond the toggle list, only the label moves. Moving from 2 to 0 puts
        // item 2 first and shifts items 0 and 1 down by one.
        if (order.toggles.size() > from) {
            final ToggleItem item = (ToggleItem) order.toggles.get(from);
            order.toggles.remove(item);
            order.toggles.add(to, item);
        }
        final ArrayAdapter<String> adapter = (ArrayAdapter<String>) Order.toggleList.getAdapter();
        final String label = adapter.getItem(from);
        adapter.remove(label);
        adapter.insert(label, to);
        order.saveOrder();
    }
}
