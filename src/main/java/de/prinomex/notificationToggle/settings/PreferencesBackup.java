/*
 * Saves and restores the app's NotificationToggle shared preferences as a single Java-serialized
 * map in a file. backupPreferences writes the map returned by getAll. restorePreferences reads
 * that map back, clears the current preferences and rewrites each entry through one editor. Both
 * report success as a boolean and print any exception instead of throwing it.
 */
package de.prinomex.notificationToggle.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

class PreferencesBackup {

    @SuppressWarnings("unchecked")
    static boolean restorePreferences(final File backupFile, final Context context) {
        boolean success = false;
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            fileIn = new FileInputStream(backupFile);
            in = new ObjectInputStream(fileIn);
            final SharedPreferences.Editor editor = context.getSharedPreferences("NotificationToggle",
                    Context.MODE_PRIVATE).edit();
            // Clearing first makes the restore replace the preferences instead of merging with
            // them; nothing is committed until the whole map has been read, so a failed read
            // leaves the old values in place.
            editor.clear();
            final Map<String, ?> map = (Map<String, ?>) in.readObject();
            for (final Map.Entry<String, ?> e : map.entrySet()) {
                final Object value = e.getValue();
                final String key = e.getKey();
                // Only these five scalar types are copied; an entry of any other type is skipped
                // and so is missing after the restore.
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                }
            }
            // The clear and all puts take effect together in this one commit.
            editor.commit();
            success = true;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // The file is closed even when the object stream could not read its header.
            if (fileIn != null) try {
                fileIn.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    static boolean backupPreferences(final File backupFile, final Context context) {
        boolean success = false;
        ObjectOutputStream out = null;
        try {
            // The file is created or overwritten, and the whole preference map is written as one
            // object so restore can read it back with a single readObject.
            out = new ObjectOutputStream(new FileOutputStream(backupFile));
            out.writeObject(context.getSharedPreferences("NotificationToggle", Context.MODE_PRIVATE).getAll());
            // A failing flush leaves the backup incomplete, so it counts as a failure.
            out.flush();
            success = true;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) try {
                out.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }
}
