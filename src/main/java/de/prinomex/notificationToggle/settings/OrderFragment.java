/*
 * Shows all toggles in a drag-sortable list and stores each toggle's position as its order index.
 * Toggles with ids above 48 keep their index in the database, and all others keep it as an
 * "order_<id>" preference. When the view is created, every current position is written straight
 * away. After that, each drop moves the item in both the toggle list and the label adapter, then
 * saves all positions again and refreshes the registry and notifications. The editor is created in
 * onCreateView(), so saving depends on that having run first.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;

public class OrderFragment extends android.support.v4.app.Fragment {

    /**
     * Filled in onCreateView() and shared with the drop listener; the list order is the order that
     * gets saved.
     */
    private static List<ToggleItem> itemlist;
    private static DragListView listView;


    private final DragListView.DropListener dropListener = new DragListView.DropListener() {
        @Override
        public void onDrop(int source, int destination) {
            if (itemlist.size() > source) {
                ToggleItem item = itemlist.get(source);
                itemlist.remove(item);
                itemlist.add(destination, item);
            }

            // The adapter labels were built in the same order as itemlist, so the same move keeps
            // index i in both pointing at the same toggle.
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) listView.getAdapter();
            String labelItem = adapter.getItem(source);
            adapter.remove(labelItem);
            adapter.insert(labelItem, destination);
            saveOrder();
        }
    };
    /**
     * This editor is created in onCreateView() and reused by saveOrder().
     */
    private SharedPreferences.Editor editor;

    /**
     * Writes every item's list index. For example, id 50 at position 3 becomes
     * database.updateOrder(2, 3), and id 7 at position 0 becomes "order_7" = 0. The refresh calls
     * make the new order take effect.
     */
    private void saveOrder() {
        final ToggleDatabase database = ToggleDatabase.getInstance(getActivity());
        for (int i = 0; i < itemlist.size(); i++) {
            ToggleItem item = itemlist.get(i);
            // ids above 48 keep their order in the database, the others in the preferences
            if (item.id > 48) {
                database.updateOrder(item.id - 48, i);
            } else {
                editor.putInt("order_" + item.id, i);
            }
        }
        database.close();
        editor.commit();
        ToggleRegistry.refresh(getActivity());
        ToggleNotification.refreshAll(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_order, container, false);
        itemlist = ToggleRegistry.getToggles(getActivity());

        // Labels to show in the drag list
        final List<String> items = new ArrayList<>(itemlist.size());
        final SharedPreferences prefs = getActivity().getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE);
        editor = prefs.edit();
        final ToggleDatabase database = ToggleDatabase.getInstance(getActivity());
        // Writing the positions as soon as the screen opens means the stored indices run 0, 1, 2
        // and so on, even before any drag.
        for (int i = 0; i < itemlist.size(); i++) {
            final ToggleItem item = itemlist.get(i);
            // App toggles are labelled with their app name, and all others with their string
            // resource.
            items.add(item instanceof AppToggle ? ((AppToggle) item).appName : getString(item.labelRes));
            if (item.id > 48) {
                database.updateOrder(item.id - 48, i);
            } else {
                editor.putInt("order_" + item.id, i);
            }
        }
        database.close();
        editor.commit();

        listView = (DragListView) root.findViewById(R.id.togglelist);
        ArrayAdapter<?> adapter = new ArrayAdapter<>(getActivity(), R.layout.orderitem, items);
        listView.setAdapter(adapter);
        listView.setDropListener(dropListener);
        listView.setCacheColorHint(Color.TRANSPARENT);
        return root;
    }
}
