/*
 * Drives the Quick Settings tiles under Robolectric. bind starts a tile service the way the panel
 * would, a first tap shows a dialog listing the toggles, and pick clicks one entry by its label.
 * The tile stores the chosen toggle's code in the qsTiles preferences under its own class name,
 * and later taps run that toggle. Removing the tile clears both the stored code and the custom
 * toggle's tile mark in the database.
 */
package de.prinomex.notificationToggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import de.prinomex.notificationToggle.qstiles.Tile1;
import de.prinomex.notificationToggle.qstiles.Tile2;

/**
 * Quick Settings tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class TileTest extends TestSupport {

    /**
     * Mode 0 is private. Keys are tile class names and values are toggle codes, and the tests read
     * them with -1 as the absent marker.
     */
    private final SharedPreferences tiles = app.getSharedPreferences("qsTiles", 0);

    @Test
    public void firstTapListsTheTogglesAndTheChoiceRunsOnTheNextTap() throws Exception {
        // WiFi in the notification, the flashlight on a tile only
        prefs.edit().putBoolean("main_0", true).commit();
        enable(1);
        final Tile1 tile = bind(Tile1.class);
        tile.onClick();
        pick("Flashlight");
        // The stored choice is the picked toggle's code: 9 for the flashlight.
        assertEquals(9, tiles.getInt("Tile1", -1));
        assertEquals("Flashlight", tile.getQsTile().getLabel());

        // The second tap no longer opens the list; it runs toggle 9.
        settle(tile::onClick);
        // no camera with a flash: the screen lights up instead
        assertEquals(Flashlight.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ToggleRegistry.getToggle(9, app).on);
    }

    @Test
    public void removedTileForgetsItsChoice() throws Exception {
        // an app toggle taken out of the notification on the Custom page
        final ToggleDatabase db = ToggleDatabase.getInstance(app);
        final int id = db.insertCustomToggle("Example", "com.example.app", false);
        db.setToggleFlag("aio1", id, false);
        ToggleRegistry.refresh(app);
        final Tile2 tile = bind(Tile2.class);
        tile.onClick();
        pick("Example");
        // An app toggle's code is 48 plus its database id.
        assertEquals(48 + id, tiles.getInt("Tile2", -1));

        tile.onTileRemoved();
        assertFalse(tiles.contains("Tile2"));
        // Checks the database side as well: after removal, no custom row is still marked for a
        // tile.
        final Cursor onTiles = db.queryCustom(new String[]{"id"}, "tile = '1'");
        assertEquals(0, onTiles.getCount());
        onTiles.close();
        db.close();
    }

    /**
     * Binds a tile as the Quick Settings panel does, with a stand-in for its IQSService.
     */
    private <T extends TileService> T bind(final Class<T> tile) {
        final Binder panel = new Binder();
        // Attaching under the interface's own name makes a local lookup by that descriptor return
        // the proxy, so binding needs no real service connection.
        panel.attachInterface((IQSService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IQSService.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null),
                IQSService.class.getName());
        final Bundle extras = new Bundle();
        extras.putBinder(TileService.EXTRA_SERVICE, panel);
        final T service = Robolectric.buildService(tile, new Intent(TileService.ACTION_QS_TILE)
                .setClass(app, tile).putExtras(extras)).create().bind().get();
        // Added comes before listening, the order in which the panel calls them.
        service.onTileAdded();
        service.onStartListening();
        return service;
    }

    /**
     * Taps the toggle with this label in the list the tile shows.
     */
    private static void pick(final String label) {
        final ListView list = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                ListView.class).get(0);
        // The loop does not stop at the first match, so every entry equal to the label is clicked.
        // With no match nothing is clicked, and the asserts that follow fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
    }
}
