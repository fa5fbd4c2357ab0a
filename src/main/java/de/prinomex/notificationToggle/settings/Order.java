package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import de.prinomex.notificationToggle.CustomToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.Toggle;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleNotifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user drag toggles into a new order; each toggle's stored order is its index in the
 * list.
 */
public class Order extends Activity {

    List toggles;
    static DragListView toggleList;
    private SharedPreferences.Editor editor;
    private final DropCallback dropListener = new OrderDropListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);

        if (Build.VERSION.SDK_INT >= 11) findViewById(R.id.title).setVisibility(View.GONE);

        toggles = de.prinomex.notificationToggle.ToggleStore.getToggles(this);

        final List list = new ArrayList<String>(toggles.size());
        editor = getSharedPreferences("NotificationToggle", MODE_MULTI_PROCESS).edit();
        final ToggleDatabase db = de.prinomex.notificationToggle.ToggleDatabase.getInstance(this);
        // Writes the current list positions as orders before any drag, so stored orders run
        // densely from 0 to size - 1.
        for (int i = 0; i < toggles.size(); i++) {
            Toggle t = (Toggle) toggles.get(i);
            list.add((t instanceof CustomToggle) ? ((CustomToggle) t).name : getString(t.titleRes));
            // fill final orders
            if (t.id > 47) db.setOrder((int) t.id - 47, i);
            else editor.putInt("order_" + t.id, i);
        }
        db.close();
        editor.commit();
        toggleList = (DragListView) findViewById(R.id.togglelist);
        toggleList.setAdapter(new ArrayAdapter(this, R.layout.orderitem, list));
        toggleList.setDropListener(dropListener);
        toggleList.setCacheColorHint(0);
    }

    final void saveOrder() {
        final ToggleDatabase db = ToggleDatabase.getInstance(this);
        for (int i = 0; i < toggles.size(); i++) {
            Toggle t = (Toggle) toggles.get(i);
            // Ids above 47 keep their order in ToggleDatabase under id - 47; the others use the
            // preference key order_<id>.
            if (t.id > 47) db.setOrder((int) t.id - 47, i);
            else editor.putInt("order_" + t.id, i);
        }
        db.close();
        editor.commit();
        // Reloads only after the commit, so the store reads the new order before the notification
        // is rebuilt.
        de.prinomex.notificationToggle.ToggleStore.reload(this);

        ToggleNotifier.updateNotification(this);
    }
}
