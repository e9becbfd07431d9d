/*
 * Writes values as JSON through JsonWriter. Strings, booleans, numbers, maps and collections are
 * written directly; any other value is looked up by its exact class, first among object encoders,
 * then value encoders, and otherwise goes to the fallback. Encoders call back into add, so nesting
 * recurses.
 */
package encoding

import android.util.JsonWriter
import java.io.Writer

typealias Encoder = (Any, JsonWriterEncoder) -> Unit

class EncoderConfig(
    val objectEncoders: Map<Class<*>, Encoder>,
    val valueEncoders: Map<Class<*>, Encoder>,
    val fallbackEncoder: Encoder,
    val ignoreNulls: Boolean,
)

/** Writes values as JSON: an object encoder adds the named fields of its object, a value encoder adds one value. */
class JsonWriterEncoder(
    out: Writer,
    private val objectEncoders: Map<Class<*>, Encoder>,
    private val valueEncoders: Map<Class<*>, Encoder>,
    private val fallbackEncoder: Encoder,
    private val ignoreNulls: Boolean,
) {
    val writer = JsonWriter(out)

    fun add(value: Any?) {
        when (value) {
            null -> writer.nullValue()
            is String -> writer.value(value)
            is Boolean -> writer.value(value)
            is Number -> writer.value(value)
            is Map<*, *> -> {
                writer.beginObject()
                value.forEach { (k, v) -> add(k.toString(), v) }
                writer.endObject()
            }
            is Collection<*> -> {
                writer.beginArray()
                value.forEach { add(it) }
                writer.endArray()
            }
            else -> objectEncoders[value.javaClass]?.let {
                writer.beginObject()
                it(value, this)
                writer.endObject()
            } ?: (valueEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
        }
    }

    fun add(name: String, value: Any?) {
        // Skipping returns before the name is written, so with ignoreNulls a map of a to null
        // writes {} rather than {"a":null}.
        if (value == null && ignoreNulls) return
        writer.name(name)
        add(value)
    }

    /**
     * Only flushes; the underlying Writer is left open.
     */
    fun close() = writer.flush()
}
