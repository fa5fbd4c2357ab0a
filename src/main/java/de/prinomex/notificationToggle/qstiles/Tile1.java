package de.prinomex.notificationToggle.qstiles;

import de.prinomex.notificationToggle.ToggleTileService;

/**
 * QS tile 1
 */
public class Tile1 extends ToggleTileService {
}
