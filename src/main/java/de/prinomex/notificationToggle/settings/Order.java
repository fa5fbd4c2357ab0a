/*
 * Screen for reordering toggles in a drag list. onCreate first rewrites each toggle's stored order
 * as its current list index, then shows the toggle labels in that same order. saveOrder writes the
 * positions of the toggles list into preferences or ToggleDatabase, reloads the registry and
 * refreshes the notifications.
 */
package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleNotification;

import java.util.ArrayList;
import java.util.List;

public class Order extends Activity {

    List toggles;
    /**
     * Static, so code outside this instance can reach the list view.
     */
    static DragListView toggleList;
    private SharedPreferences.Editor editor;
    /**
     * Handed to the DragListView in onCreate to receive drop events.
     */
    private final DragListView.DropListener dropListener = new OrderDropListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) findViewById(R.id.title).setVisibility(View.GONE);

        toggles = de.prinomex.notificationToggle.ToggleRegistry.getToggles(this);

        // Labels sit at the same index as their toggle in toggles.
        final List list = new ArrayList<String>(toggles.size());
        editor = getSharedPreferences("NotificationToggle", MODE_MULTI_PROCESS).edit();
        final ToggleDatabase db = ToggleDatabase.getInstance(this);
        // Each stored order becomes its index 0..n-1, so the saved values match the list positions
        // before any drag happens.
        for (int i = 0; i < toggles.size(); i++) {
            ToggleItem t = (ToggleItem) toggles.get(i);
            list.add((t instanceof AppToggle) ? ((AppToggle) t).appName : getString(t.labelRes));
            // fill final orders
            if (t.id > 48) db.updateOrder(t.id - 48, i);
            else editor.putInt("order_" + t.id, i);
        }
        db.close();
        editor.commit();
        toggleList = (DragListView) findViewById(R.id.togglelist);
        toggleList.setAdapter(new ArrayAdapter(this, R.layout.orderitem, list));
        toggleList.setDropListener(dropListener);
        toggleList.setCacheColorHint(Color.TRANSPARENT);
    }

    final void saveOrder() {
        final ToggleDatabase db = ToggleDatabase.getInstance(this);
        for (int i = 0; i < toggles.size(); i++) {
            ToggleItem t = (ToggleItem) toggles.get(i);
            // Ids above 48 keep their order in ToggleDatabase under id - 48; the others use the
            // preference key order_<id>.
            if (t.id > 48) db.updateOrder(t.id - 48, i);
            else editor.putInt("order_" + t.id, i);
        }
        db.close();
        editor.commit();
        // The reload and the notification refresh happen only after both stores have been written
        // and committed.
        de.prinomex.notificationToggle.ToggleRegistry.reload(this);

        ToggleNotification.refreshAll(this);
    }
}
