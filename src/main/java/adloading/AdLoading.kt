/*
 * A request key wrapping an ad id, and a callback for when an ad has loaded.
 */
package adloading

class AdRequestKey(val id: String)

fun interface AdLoadListener {
    fun onAdLoaded()
}
