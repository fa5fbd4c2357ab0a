/*
 * Runs notification updates on the IntentService worker thread, one intent at a time. The byte
 * "id" extra chooses between updating one toggle's notification and refreshing all of them.
 */
package de.prinomex.notificationToggle;

import android.app.IntentService;
import android.content.Intent;

import de.prinomex.notificationToggle.l.ToggleUtils;

public class UpdateService extends IntentService {

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // -3: reschedule the update alarm; -2 or less: refresh all toggles
        final byte id = intent == null ? -2 : intent.getByteExtra("id", (byte) -2);
        if (id == -3) {
            ToggleUtils.scheduleUpdateAlarm(this);
        }
        // -3 fails this test as well, so after rescheduling it also refreshes all. A null intent
        // or a missing extra gives -2, which refreshes all too.
        if (id > -2) {
            ToggleNotification.updateNotification(id, this);
        } else {
            ToggleNotification.refreshAll(this);
        }
    }
}
