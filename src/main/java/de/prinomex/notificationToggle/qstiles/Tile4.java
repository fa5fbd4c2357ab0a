package de.prinomex.notificationToggle.qstiles;

import de.prinomex.notificationToggle.ToggleTileService;

/**
 * QS tile 4
 */
public class Tile4 extends ToggleTileService {
}
