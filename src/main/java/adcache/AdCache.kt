/*
 * Caches loaded ads in a hash map keyed by their request id string.
 */
package adcache

import adformats.LoadedAd

class AdCache {
    val loadedAds = HashMap<String, LoadedAd>()
}
