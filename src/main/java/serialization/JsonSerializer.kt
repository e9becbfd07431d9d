package serialization

import org.json.JSONArray
import org.json.JSONObject

object JsonSerializer {
    /** JSON values to Kotlin values: objects to maps, arrays to lists, JSON null to null. */
    fun decode(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONObject -> json.keys().asSequence().associateWith { decode(json.opt(it)) }
        is JSONArray -> (0 until json.length()).map { decode(json.opt(it)) }
        else -> json
    }
}
