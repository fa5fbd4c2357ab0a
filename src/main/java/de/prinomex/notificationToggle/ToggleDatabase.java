/*
 * Stores custom toggles and purchase records in one SQLite database, shared through a
 * process-wide, reference-counted helper. Each caller gets it with getInstance and must call close
 * once when done; the connection is closed only when the last holder releases it. The custom table
 * holds per-toggle flags (aio1, aio2, wear, tile, shortcut), a name, an intent string in package,
 * an icon path, a sort position and a status text, while kaeufe holds purchases looked up by
 * productId. Columns from later schema versions are also added lazily when a query or delete
 * fails, besides onUpgrade.
 */
package de.prinomex.notificationToggle;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class ToggleDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily under the class lock from the application context, so the singleton does not
     * hold the Activity or Service that first asked for it.
     */
    private static ToggleDatabase instance;

    /**
     * Count of getInstance calls not yet matched by close, the call that created the instance
     * included.
     */
    private static final AtomicInteger openCount = new AtomicInteger();

    private ToggleDatabase(final Context context) {
        super(context, "toggle", null, 5);
    }

    public static ToggleDatabase getInstance(final Context context) {
        synchronized (ToggleDatabase.class) {
            if (instance == null) {
                instance = new ToggleDatabase(context.getApplicationContext());
            }
            openCount.incrementAndGet();
            return instance;
        }
    }

    /**
     * Assigns the id itself as the highest existing id plus one, or 1 on an empty table; with ids
     * 1, 2 and 5 present, the new row gets 6. Returns that id, or -1 when insert reports no row,
     * since insert returns -1 on error.
     */
    public int insertCustomToggle(final String text, final String intent, final boolean isShortcut) {
        int index;
        Cursor c = getReadableDatabase()
                .query("custom", new String[]{"id"}, null, null, null, null, "id DESC");
        if (c.getCount() == 0) {
            index = 1;
        } else {
            c.moveToFirst();
            index = c.getInt(0) + 1;
        }
        c.close();
        ContentValues values = new ContentValues();
        values.put("id", index);
        values.put("name", text);
        values.put("package", intent);
        values.put("shortcut", isShortcut);
        // New toggles start enabled for aio1 only and disabled for aio2 and wear; tile is left
        // null.
        values.put("aio1", 1);
        values.put("aio2", 0);
        values.put("wear", 0);

        if (isShortcut) {
            // use the shortcut name as status text
            values.put("status", text);
        }
        long inserted = getWritableDatabase().insert("custom", null, values);
        if (inserted > 0) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Writes a purchase with state 1 and returns the SQLite row id, or -1 if the insert fails.
     */
    public long insertPurchase(final String receipt, final String productId, final long purchaseTime) {
        ContentValues values = new ContentValues();
        values.put("id", receipt);
        values.put("state", 1);
        values.put("productId", productId);
        values.put("time", purchaseTime);
        return getWritableDatabase().insert("kaeufe", null, values);
    }

    /**
     * Returns a cursor over custom ordered by id, which the caller must close, or null when the
     * query fails for a reason other than a missing column, or fails again after the columns are
     * added.
     */
    Cursor queryCustom(String[] columns, String selection) {
        try {
            return getReadableDatabase()
                    .query("custom", columns, selection,
                            null,
                            null, null, "id ASC");
        } catch (Exception e) {
            e.printStackTrace();
            // Only a missing-column error leads to adding columns; each ALTER runs in its own try,
            // so a column that already exists does not stop the others from being added.
            if (e.getMessage().startsWith("no such column")) {
                // columns might be missing if the database was not upgraded yet
                try {
                    // A failure to add a column is tolerated, for example when the column already
                    // exists.
                    getWritableDatabase().execSQL("ALTER TABLE custom ADD COLUMN status TEXT;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    getWritableDatabase().execSQL("ALTER TABLE custom ADD COLUMN wear BOOL;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    getWritableDatabase().execSQL("ALTER TABLE custom ADD COLUMN tile BOOL;");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // The original query is retried exactly once, after the columns have been
                    // added.
                    return getReadableDatabase()
                            .query("custom", columns, selection, null,
                                    null, null, "id ASC");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        return null;
    }

    /**
     * Removes every custom row not enabled in any of aio1, aio2, wear or tile, with null treated
     * as off; for example aio1=0, aio2=null, wear=0, tile=1 keeps the row.
     */
    public void deleteUnpinnedToggles() {
        try {
            getWritableDatabase().delete("custom",
                    "(aio1 is null OR aio1 != ?) AND (aio2 is null OR aio2 != ?) AND (wear is null OR wear != ?) AND (tile is null OR tile != ?)",
                    new String[]{"1", "1", "1", "1"});
        } catch (Exception e) {
            // might happen if DB was not upgraded yet (columns missing)
            getWritableDatabase().execSQL("ALTER TABLE custom ADD COLUMN tile BOOL;");
            // Retry after adding tile; a failure here is not caught and reaches the caller.
            getWritableDatabase().delete("custom",
                    "(aio1 is null OR aio1 != ?) AND (aio2 is null OR aio2 != ?) AND (wear is null OR wear != ?) AND (tile is null OR tile != ?)",
                    new String[]{"1", "1", "1", "1"});
        }
    }

    /**
     * Points every row flagged as a shortcut at the same intent URI, which opens InfoScreen with
     * extra screen=7, replacing what insertCustomToggle stored in package.
     */
    public void updateShortcutIntents(final Context context) {
        ContentValues values = new ContentValues();
        values.put("package", new Intent(context, InfoScreen.class).putExtra("screen", 7).toUri(0));
        getWritableDatabase().update("custom", values, "shortcut = '1'", null);
    }

    public void deleteCustomToggle(final Integer customId) {
        getWritableDatabase().delete("custom", "id = ?", new String[]{customId.toString()});
    }

    public void updateOrder(final Integer customId, final int position) {
        ContentValues values = new ContentValues();
        values.put("ord", position);
        getWritableDatabase()
                .update("custom", values, "id = ?", new String[]{customId.toString()});
    }

    public void updateIcon(final Integer customId, final String iconPath) {
        ContentValues values = new ContentValues();
        values.put("icon", iconPath);
        getWritableDatabase()
                .update("custom", values, "id = ?", new String[]{customId.toString()});
    }

    /**
     * flagName is used directly as the column name, such as tile from the quick-settings service;
     * the boolean is stored as 1 or 0.
     */
    public void setToggleFlag(final String flagName, final Integer id, final boolean active) {
        ContentValues values = new ContentValues();
        values.put(flagName, active);
        getWritableDatabase().update("custom", values, "id = ?", new String[]{id.toString()});
    }

    /**
     * Matches by name, not id, so every row with that name gets the new status.
     */
    void updateStatusByName(final String name, final String statusText) {
        ContentValues values = new ContentValues();
        values.put("status", statusText);
        getWritableDatabase().update("custom", values, "name = ?", new String[]{name});
    }

    public boolean hasPurchase(final String productId) {
        Cursor c = getReadableDatabase()
                .rawQuery("SELECT productId FROM kaeufe WHERE productId = ?",
                        new String[]{productId});
        boolean success = c.getCount() > 0;
        c.close();
        return success;
    }

    public void deletePurchase(final String productId) {
        getWritableDatabase().delete("kaeufe", "productId = ?", new String[]{productId});
    }

    @Override
    public void close() {
        // Decrements the shared count and closes the connection only at zero; the same instance
        // can be reopened by later getInstance callers.
        if (openCount.decrementAndGet() == 0) {
            super.close();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Fresh installs get the full version-5 schema, so they need no upgrade step or later
        // column repair.
        db.execSQL(
                "CREATE TABLE custom (id INTEGER AUTO_INCREMENT, aio1 BOOL, aio2 BOOL, wear BOOL, tile BOOL, shortcut BOOL, name TEXT, package TEXT, icon TEXT, ord INTEGER, status TEXT);");
        db.execSQL("CREATE TABLE kaeufe (id INTEGER, state INTEGER, productId TEXT, time INTEGER);");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Each branch tests for one exact old version, so a single call runs at most one step;
        // errors such as a column that already exists are printed and ignored.
        if (oldVersion == 1) {
            try {
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS custom (id INTEGER AUTO_INCREMENT, aio1 BOOL, aio2 BOOL, shortcut BOOL, name TEXT, package TEXT, icon TEXT, ord INTEGER);");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion == 2) {
            try {
                db.execSQL("ALTER TABLE custom ADD COLUMN status TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion == 3) {
            try {
                db.execSQL("ALTER TABLE custom ADD COLUMN wear BOOL;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion == 4) {
            try {
                db.execSQL("ALTER TABLE custom ADD COLUMN tile BOOL;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
