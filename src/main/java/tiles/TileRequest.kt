/*
 * A tile request's overlay controller and zoom, together with the tile or the error that its reply
 * stores.
 */
package tiles

import maps.TileOverlayController

class TileRequest(val controller: TileOverlayController, val zoom: Int) {
    var tile: Any? = null
    var error: Throwable? = null
}
