/*
 * Declares the operations of an index registry: starting, recording and reading collection
 * parents, adding and deleting index definitions, creating and choosing indexes for a query
 * target, and reading or advancing offsets and entries.
 */
package local

import core.QueryTarget
import model.CollectionPath
import model.IndexDefinition
import model.IndexOffset
import sorted.SortedEntries

interface IndexRegistry {
    fun start()
    fun addCollectionParent(path: CollectionPath)
    fun getCollectionParents(str: String): List<*>
    fun addIndex(index: IndexDefinition)
    fun deleteIndex(a: IndexDefinition?)
    fun deleteAllIndexes()
    fun getIndexes(): Collection<*>
    fun createIndexes(k: QueryTarget)
    fun indexType(query: QueryTarget): Int
    fun documentsMatching(query: QueryTarget): List<*>?
    fun nextGroupToUpdate(): String?
    fun updateGroup(s1: String?, a: IndexOffset?)
    /**
     * Both offset getters return a non-null IndexOffset, of which IndexOffset.NONE is a shared
     * instance.
     */
    fun minOffsetForTarget(k: QueryTarget): IndexOffset
    fun minOffsetForGroup(str: String): IndexOffset
    fun updateEntries(entries: SortedEntries)
}
