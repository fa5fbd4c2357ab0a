/*
 * Backs a quick-settings tile that runs one chosen toggle. Each concrete subclass is its own tile
 * slot, because its simple class name is the key for the stored choice in the qsTiles preferences.
 * A first click with no stored choice shows a sorted list of toggle labels; picking one saves the
 * id, sets the tile flag on the toggle's custom row, reloads the registry and draws the tile.
 * Later clicks broadcast the saved id to Toggler, onStartListening draws the tile once per service
 * instance, and removing the tile clears both the preference and the flag.
 */
package de.prinomex.notificationToggle;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.N)
public abstract class ToggleTileService extends TileService {

    /**
     * Set once the tile has been drawn, from the dialog or from onStartListening, so later
     * listening callbacks do not redraw it.
     */
    private boolean initialized = false;

    @Override
    public void onClick() {
        // The stored int is narrowed to a byte; the default -1 stays -1 and means no toggle has
        // been chosen yet.
        byte toggleId = (byte) getSharedPreferences("qsTiles", MODE_PRIVATE)
                .getInt(getClass().getSimpleName(), -1);

        if (toggleId == -1) {
            // no toggle selected yet -> present the selection dialog
            ListView listView = new ListView(this);

            final HashMap<Byte, ToggleItem> toggles = ToggleRegistry.getToggleMap(this);
            final String[] labels = new String[toggles.size()];

            int i = 0;
            for (ToggleItem item : toggles.values()) {
                labels[i++] = item.getLabel(this);
            }
            // Sorting means a list position no longer matches map order, so the click handler
            // finds the toggle again by comparing label text.
            Arrays.sort(labels);

            listView.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_list_item_1, labels));

            final Dialog d = new AlertDialog.Builder(this).setView(listView).create();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The first toggle whose label equals the picked text is used, so toggles with
                    // the same label resolve to whichever the map yields first.
                    for (ToggleItem item : toggles.values()) {
                        if (item.getLabel(ToggleTileService.this)
                                .equals(labels[position])) {
                            // mark this toggle as used in the tiles
                            ToggleDatabase db =
                                    ToggleDatabase.getInstance(ToggleTileService.this);
                            // The custom row id is the toggle id minus 48; for example, toggle 50
                            // updates row 2.
                            db.setToggleFlag("tile", item.id - 48, true);
                            db.close();
                            // save the selection
                            getSharedPreferences("qsTiles", MODE_PRIVATE).edit()
                                    .putInt(ToggleTileService.this.getClass().getSimpleName(),
                                            item.id)
                                    .apply();
                            ToggleRegistry.reload(ToggleTileService.this);

                            Tile tile = getQsTile();
                            tile.setLabel(labels[position]);
                            String customIconPath = item.getIconPath();
                            // A custom icon file is used before the toggle's resource icon for its
                            // current on or off state.
                            Icon icon = customIconPath != null ? Icon
                                    .createWithFilePath(customIconPath) : Icon
                                    .createWithResource(ToggleTileService.this,
                                            item.getIconRes());
                            tile.setIcon(icon);
                            tile.updateTile();

                            d.dismiss();
                            ToggleTileService.this.initialized = true;
                            break;
                        }
                    }
                }
            });
            showDialog(d);
        } else {
            // a toggle is selected, run it
            sendBroadcast(new Intent(this, Toggler.class).putExtra("what", toggleId));
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (!initialized) {
            // set the tile label and icon
            byte toggleId = (byte) getSharedPreferences("qsTiles", MODE_PRIVATE)
                    .getInt(getClass().getSimpleName(), -1);

            if (toggleId != -1) {
                // If the tile is null or the saved id is no longer in the registry, drawing is
                // skipped, but initialized is still set.
                ToggleItem item = ToggleRegistry.getToggleMap(this).get(toggleId);
                Tile tile = getQsTile();

                if (item != null && tile != null) {
                    tile.setLabel(item.getLabel(this));
                    String customIconPath = item.getIconPath();
                    Icon icon = customIconPath != null ? Icon
                            .createWithFilePath(customIconPath) : Icon
                            .createWithResource(this, item.getIconRes());
                    tile.setIcon(icon);
                    tile.updateTile();
                }
            }
            initialized = true;
        }
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        // mark toggle as "not used in any tile"
        SharedPreferences prefs = getSharedPreferences("qsTiles", MODE_PRIVATE);
        // With no saved choice this is -1, so the flag update goes to row -49.
        int toggleId = prefs.getInt(getClass().getSimpleName(), -1);
        prefs.edit().remove(getClass().getSimpleName()).apply();
        ToggleDatabase db = ToggleDatabase.getInstance(this);
        db.setToggleFlag("tile", toggleId - 48, false);
        db.close();
    }
}
