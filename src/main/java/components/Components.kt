/*
 * Resolves registered value sources once, on the first synchronized get, caches the values and
 * drops the sources; later gets return that same list.
 */
package components

import inject.ValueSource

interface RegisteredComponent : ValueSource

class LazyCollection {
    val sources = ArrayList<ValueSource>()
    var values: MutableList<Any?>? = null

    @Synchronized
    fun get(): List<Any?> = values ?: sources.mapTo(ArrayList()) { it.get() }.also { values = it; sources.clear() }
}
