/*
 * Document keys ordered by path, documents, collection paths and index markers.
 */
package model

data class DocumentKey(val path: String) : Comparable<DocumentKey> {
    /**
     * Plain string order: "a/b" sorts before "a/c", and "a" before "a/b".
     */
    override fun compareTo(other: DocumentKey) = path.compareTo(other.path)
}

class Document(val key: DocumentKey)

/** A collection's path: the path of its [parent] document and its own [id]. */
data class CollectionPath(val parent: String, val id: String)

class IndexDefinition

class IndexOffset {
    companion object {
        @JvmField
        val NONE = IndexOffset()
    }
}
