package de.prinomex.notificationToggle.qstiles;

import de.prinomex.notificationToggle.ToggleTileService;

/**
 * QS tile 3
 */
public class Tile3 extends ToggleTileService {
}
