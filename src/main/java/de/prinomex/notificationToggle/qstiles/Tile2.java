package de.prinomex.notificationToggle.qstiles;

import de.prinomex.notificationToggle.ToggleTileService;

/**
 * QS tile 2
 */
public class Tile2 extends ToggleTileService {
}
