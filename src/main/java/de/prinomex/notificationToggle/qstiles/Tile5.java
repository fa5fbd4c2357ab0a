package de.prinomex.notificationToggle.qstiles;

import de.prinomex.notificationToggle.ToggleTileService;

/**
 * QS tile 5
 */
public class Tile5 extends ToggleTileService {
}
