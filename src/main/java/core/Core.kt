/*
 * Pairs a Document with one of four change kinds; QueryTarget holds no state.
 */
package core

import model.Document

enum class ChangeType { ADDED, REMOVED, MODIFIED, METADATA }

class DocumentChange(val type: ChangeType, val document: Document)

class QueryTarget
