/*
 * An empty marker type for a loaded ad, used as the cache's values.
 */
package adformats

class LoadedAd
