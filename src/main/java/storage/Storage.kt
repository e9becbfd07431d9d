/*
 * Writes session metadata as text files, and trims stored strings to a maximum length.
 */
package storage

import org.json.JSONArray
import java.io.File

/** Keeps each session's metadata in its own folder under [root]. */
class MetadataStore(private val root: File) {
    fun writeUserId(sessionId: String, id: String?) = write(sessionId, "user", id.orEmpty())

    fun writeList(sessionId: String?, list: List<*>?) = write(sessionId!!, "list", JSONArray(list).toString())

    /**
     * mkdirs creates the session folder if it is missing, and writeText replaces any earlier file,
     * so the last write wins.
     */
    private fun write(sessionId: String, name: String, text: String) =
        File(root, sessionId).run { mkdirs(); File(this, name).writeText(text) }
}

class ValueSanitizer {
    companion object {
        /**
         * sanitize(3, "  abcd ") trims to "abcd", then keeps "abc"; null stays null, and a
         * negative max throws.
         */
        @JvmStatic
        fun sanitize(max: Int, value: String?) = value?.trim()?.take(max)
    }
}
