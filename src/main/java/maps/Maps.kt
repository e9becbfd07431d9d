/*
 * Supports tile requests on the maps callback API: a tile coordinate, the API's messenger and
 * channel suffix, an overlay controller, and a codec that writes tile points as two-element
 * arrays.
 */
package maps

import channels.JsonValueCodec
import messaging.Messenger
import org.json.JSONArray

data class TilePoint(val x: Int, val y: Int)

/** The Dart maps callback API: its messenger and the channel-name suffix. */
class MapsCallbackApi(val messenger: Messenger, val channelSuffix: String)

class TileOverlayController(val overlayId: String, val api: MapsCallbackApi)

class MapsCodec : JsonValueCodec() {
    /**
     * TilePoint(4, 5) becomes [4,5]; every other value is wrapped by the JSON value codec.
     */
    override fun wrap(value: Any?): Any? =
        if (value is TilePoint) JSONArray().put(value.x).put(value.y) else super.wrap(value)

    companion object {
        @JvmField
        val INSTANCE = MapsCodec()
    }
}
