/*
 * Applies a change of a wear checkbox. It sets the toggle's trigger 1 to the new state and starts
 * BatteryService when toggle 28 is switched on. Built-in toggles (ids up to 48) keep the choice as
 * a togglewear_<id> preference; app toggles keep it as the database's wear flag. It then marks
 * wear as used, refreshes the registry and notification 0, and reports the backup data as changed.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import de.prinomex.notificationToggle.BatteryService;
import de.prinomex.notificationToggle.ToggleDatabase;
import de.prinomex.notificationToggle.ToggleItem;
import de.prinomex.notificationToggle.ToggleNotification;
import de.prinomex.notificationToggle.ToggleRegistry;
import de.prinomex.notificationToggle.l.ToggleUtils;

/**
 * WearSettings: shows or hides a toggle on the watch.
 */
class WearToggleCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final Context context;
    private final ToggleItem toggle;
    private final SharedPreferences.Editor editor;

    WearToggleCheckListener(final Context context, final ToggleItem toggle,
                            final SharedPreferences.Editor editor) {
        this.context = context;
        this.toggle = toggle;
        this.editor = editor;
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean b) {
        toggle.setTrigger(b, 1);
        if (toggle.id == 28 && b) {
            context.startService(new Intent(context, BatteryService.class));
        }
        if (toggle.id <= 48) {
            editor.putBoolean("togglewear_" + toggle.id, b);
        } else {
            final ToggleDatabase db = ToggleDatabase.getInstance(context);
            // App toggles are numbered from 49 upward, so toggle 49 is database entry 1.
            db.setToggleFlag("wear", toggle.id - 48, b);
            db.close();
        }
        // The same editor commits here, and that also writes any togglewear_ entry put above.
        editor.putBoolean("wear", true).commit();
        ToggleRegistry.refresh(context);
        ToggleNotification.updateNotification(0, context);
        ToggleUtils.notifyBackupDataChanged(context);
    }
}
