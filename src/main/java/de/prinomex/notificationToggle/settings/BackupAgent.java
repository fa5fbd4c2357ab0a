/*
 * Registers the "NotificationToggle" shared preferences file with the Android backup service under
 * the helper key "SharedPrefsBackup", so these settings are backed up and restored.
 */
package de.prinomex.notificationToggle.settings;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this, "NotificationToggle");
        addHelper("SharedPrefsBackup", helper);
    }
}
