/*
 * Bundles the cache, request key and loaded ad that one load task needs.
 */
package adtasks

import adcache.AdCache
import adformats.LoadedAd
import adloading.AdRequestKey

class AdLoadTask(val cache: AdCache, val request: AdRequestKey, val ad: LoadedAd)
