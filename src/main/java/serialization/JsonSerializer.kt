/*
 * Converts parsed org.json values into plain Kotlin maps and lists, recursing through nested
 * values.
 */
package serialization

import org.json.JSONArray
import org.json.JSONObject

class JsonSerializer {
    companion object {
        /** JSON values to Kotlin values: objects to maps, arrays to lists, JSON null to null. */
        @JvmStatic
        fun decode(json: Any?): Any? = when (json) {
            // Checked first so JSON null becomes null; strings, numbers and booleans fall through
            // unchanged.
            JSONObject.NULL -> null
            is JSONObject -> json.keys().asSequence().associateWith { decode(json.opt(it)) }
            is JSONArray -> (0 until json.length()).map { decode(json.opt(it)) }
            else -> json
        }
    }
}
