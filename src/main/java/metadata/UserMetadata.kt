/*
 * Session metadata: the current session id, its store and workers, and a user id paired with a
 * mark, both starting null and unmarked.
 */
package metadata

import storage.MetadataStore
import workers.BackgroundWorkers
import java.util.concurrent.atomic.AtomicMarkableReference

class UserMetadata(var sessionId: String, val store: MetadataStore, val workers: BackgroundWorkers) {
    val identifier = AtomicMarkableReference<String?>(null, false)
    val current get() = sessionId
}
