/*
 * Writes a user id to the metadata store only when it has been marked since the last write.
 */
package io.flutter.plugin.platform

import metadata.UserMetadata

/** Writes the marked user id of [metadata] to its session and clears the mark. */
class UserIdWriter(val metadata: UserMetadata, val kind: Int) : Runnable {
    override fun run() {
        val identifier = metadata.identifier
        val id = synchronized(identifier) {
            // Reading the value and clearing the mark under one lock means two runs after a single
            // mark write the id once; the write itself happens outside the lock.
            if (!identifier.isMarked) return
            identifier.reference.also { identifier.set(it, false) }
        }
        metadata.store.writeUserId(metadata.sessionId, id)
    }
}
