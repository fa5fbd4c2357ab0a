/*
 * Builds a scrolling list of toggles for the menu picked by the byte extra "ID", and sends the
 * tapped toggle's id as a broadcast. onCreate reads the background and text colors from the
 * "NotificationToggle" preferences, walks the list from ToggleRegistry, and adds one
 * icon-and-label row for each toggle whose trigger flag matches the menu id. Each row's
 * ToggleClickListener sends the TOGGLE broadcast and then closes the activity, so each opening
 * handles one tap.
 */
package de.prinomex.notificationToggle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class AllMenue extends Activity {

    /**
     * Click handler for one row; it keeps the id of the toggle that row shows.
     */
    private class ToggleClickListener implements View.OnClickListener {
        private final byte toggleId;

        private ToggleClickListener(final byte toggleId) {
            this.toggleId = toggleId;
        }

        @Override
        public void onClick(final View view) {
            // Setting the package limits delivery to receivers inside this app, and the toggle id
            // travels as the byte extra "what".
            Intent intent = new Intent("de.prinomex.notificationToggle.intent.action.TOGGLE")
                    .setPackage(getPackageName());
            intent.putExtra("what", toggleId);
            sendBroadcast(intent);
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means menu 0; only 0 and -1 produce rows, so any other id leaves the
        // list empty.
        final byte id = getIntent().getByteExtra("ID", (byte) 0);

        // MODE_MULTI_PROCESS makes the preferences reread values that another process of the app
        // has written.
        final SharedPreferences prefs = getSharedPreferences("NotificationToggle", Context.MODE_MULTI_PROCESS);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.allmenue);
        findViewById(R.id.scrollView1).setBackgroundColor(prefs.getInt("bgColor", Color.WHITE));
        final int color = prefs.getInt("notificationTextColor", Color.BLACK);

        List<ToggleItem> list = ToggleRegistry.getToggles(this);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.ll);

        for (ToggleItem toggle : list) {
            // A toggle with both triggerZero and triggerMinusOne set appears in both menus.
            if ((id == 0 && toggle.triggerZero) || (id == -1 && toggle.triggerMinusOne)) {
                final TextView view = new TextView(this);
                Drawable d = null;
                // Icon order: a stored file path wins, then an AppToggle's app icon (unknown_app
                // if getIcon throws a NullPointerException), else the toggle's icon resource.
                if (toggle.getIconPath() == null) {
                    if (toggle instanceof AppToggle) {
                        try {
                            d = ((AppToggle) toggle).getIcon();
                        } catch (NullPointerException e) {
                            d = getResources().getDrawable(R.drawable.unknown_app);
                        }
                    } else {
                        d = getResources().getDrawable(toggle.getIconRes());
                    }
                } else {
                    d = new BitmapDrawable(getResources(), toggle.getIconPath());
                }
                if (d != null) {
                    // setCompoundDrawables draws nothing without bounds, so every icon is forced
                    // to 60 by 60 pixels whatever its source size.
                    d.setBounds(0, 0, 60, 60);
                    view.setCompoundDrawablePadding(10);
                    view.setCompoundDrawables(d, null, null, null);
                }
                // AppToggle rows show the app name; all other toggles use their label string
                // resource.
                view.setText(toggle instanceof AppToggle ? ((AppToggle) toggle).appName : getString(toggle.labelRes));
                view.setPadding(10, 10, 10, 10);
                view.setTextSize(18);
                view.setTextColor(color);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setOnClickListener(new ToggleClickListener(toggle.id));
                layout.addView(view);
            }
        }

    }
}
