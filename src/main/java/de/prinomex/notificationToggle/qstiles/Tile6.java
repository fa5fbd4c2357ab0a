package de.prinomex.notificationToggle.qstiles;

import de.prinomex.notificationToggle.ToggleTileService;

/**
 * QS tile 6
 */
public class Tile6 extends ToggleTileService {
}
