/*
 * Editor for the status text each toggle shows. onCreate sets up the "nostatus" checkbox, a
 * status-line color preview with its click listener, and a field for the status text size. It then
 * adds one table row per toggle with its label and an editable text. Each edit goes to a watcher
 * class that gets the toggle and the preferences.
 */
package de.prinomex.notificationToggle.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.prinomex.notificationToggle.AppToggle;
import de.prinomex.notificationToggle.R;
import de.prinomex.notificationToggle.ToggleItem;

import java.util.List;

public class StatusTexts extends Activity {

    /**
     * Static, and reassigned from the current preferences on every onCreate.
     */
    static SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.statustexts);

        final List<ToggleItem> toggles = de.prinomex.notificationToggle.ToggleRegistry.getToggles(this);

        SharedPreferences p = getSharedPreferences("NotificationToggle", MODE_MULTI_PROCESS);
        editor = p.edit();

        final TableLayout toTL = (TableLayout) findViewById(R.id.toggles);

        final CheckBox noStatus = (CheckBox) findViewById(R.id.nostatus);
        // The listener is attached before setChecked, so restoring a saved true value fires it
        // with the toggle table.
        noStatus.setOnCheckedChangeListener(new NoStatusCheckListener(this, toTL));
        noStatus.setChecked(p.getBoolean("nostatus", false));

        final View linePreview = findViewById(R.id.linepreview);
        linePreview.setBackgroundColor(p.getInt("color_line",
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? Color.WHITE : Color.BLACK));

        findViewById(R.id.line).setOnClickListener(new StatusLineClickListener(this, p,
                linePreview));

        final EditText statusSize = (EditText) findViewById(R.id.size);
        // Shows the stored size as a float string; the default is "10.0".
        statusSize.setText(Float.valueOf(p.getFloat("statussize", 10f)).toString());
        statusSize.addTextChangedListener(new StatusSizeWatcher(this, statusSize));

        // Clears the layout's rows so that only the generated rows remain.
        toTL.removeAllViews();

        for (ToggleItem to : toggles) {
            TextView t = new TextView(this);
            if (to instanceof AppToggle)
                t.setText(((AppToggle) to).appName);
            else
                t.setText(to.labelRes);
            String status = to.statusText;
            // Ids 5, 6 and 30 get an " auto-Mode" suffix and edit the shared brightness_auto_text
            // (default "Auto") instead of their own statusText. Ids 28, 29, 43 and 46 get no row.
            switch (to.id) {
                case 5:
                case 6:
                case 30:
                    t.append(" auto-Mode");
                    status = p.getString("brightness_auto_text", "Auto");
                    break;
                case 28:
                case 29:
                case 43:
                case 46:
                    // Here continue skips to the next toggle in the for loop, not just out of the
                    // switch.
                    continue;
            }
            final TableRow tr = new TableRow(this);
            t.setHorizontallyScrolling(false);
            tr.addView(t);
            EditText et = new EditText(this);
            et.setHint("no status text");
            et.setText(status);
            et.setSelectAllOnFocus(true);
            // Each field gets its own watcher bound to this toggle.
            et.addTextChangedListener(new StatusTextWatcher(this, to, p));
            tr.addView(et);
            toTL.addView(tr);
        }
    }
}
