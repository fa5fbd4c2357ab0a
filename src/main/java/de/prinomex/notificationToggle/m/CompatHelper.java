package de.prinomex.notificationToggle.m;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.TileService;

import de.prinomex.notificationToggle.qstiles.Tile1;
import de.prinomex.notificationToggle.qstiles.Tile2;
import de.prinomex.notificationToggle.qstiles.Tile3;
import de.prinomex.notificationToggle.qstiles.Tile4;
import de.prinomex.notificationToggle.qstiles.Tile5;
import de.prinomex.notificationToggle.qstiles.Tile6;

@TargetApi(Build.VERSION_CODES.N)
public abstract class CompatHelper {

    private static final Class<?>[] tiles = new Class<?>[]{Tile1.class, Tile2.class, Tile3.class,
            Tile4.class, Tile5.class, Tile6.class};

    /**
     * Asks the system to bind every Quick Settings tile that has a toggle chosen, so a tile not
     * bound yet loads its toggle's label and icon.
     */
    public static void applyCompat(Activity act) {
        SharedPreferences chosen = act.getSharedPreferences("qsTiles", Context.MODE_PRIVATE);
        for (Class<?> tile : tiles) {
            if (chosen.contains(tile.getSimpleName())) {
                TileService.requestListeningState(act, new ComponentName(act, tile));
            }
        }
    }
}
