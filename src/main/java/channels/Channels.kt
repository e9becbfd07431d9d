/*
 * Turns values and method calls into JSON bytes and back. JsonValueCodec wraps maps, collections
 * and arrays into org.json values, writes them as UTF-8 text and decodes text through
 * JsonSerializer; subclasses override wrap to write their own types. JsonCallCodec uses its shared
 * instance to frame calls as maps and replies as lists.
 */
package channels

import messaging.MessageCodec
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import results.CallResult
import serialization.JsonSerializer
import java.nio.ByteBuffer

typealias Messenger = messaging.Messenger

class MethodInvocation(val method: String, val arguments: Any?)

fun interface CallHandler {
    fun onCall(call: MethodInvocation, result: CallResult)
}

open class JsonValueCodec : MessageCodec {
    override fun encode(message: Any?): ByteBuffer? = message?.let {
        val json = wrap(it)
        // A wrapped string is quoted so it is written as a JSON string: hi becomes "hi" with its
        // quotes, while a map of a to 1 becomes {"a":1}.
        ByteBuffer.wrap((if (json is String) JSONObject.quote(json) else json.toString()).toByteArray())
    }

    override fun decode(message: ByteBuffer?): Any? =
        message?.let { JsonSerializer.decode(JSONTokener(Charsets.UTF_8.decode(it).toString()).nextValue()) }

    /**
     * Recursive, so values nested in maps and lists also pass through a subclass's override;
     * arrays are first copied to lists.
     */
    open fun wrap(value: Any?): Any? = when (value) {
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), wrap(v)) } }
        is Collection<*> -> JSONArray(value.map { wrap(it) })
        is Array<*> -> wrap(value.toList())
        else -> JSONObject.wrap(value)
    }

    companion object {
        @JvmField
        val INSTANCE = JsonValueCodec()
    }
}

/** Method calls as `{"method", "args"}`; replies as `[result]` or `[code, message, details]`. */
class JsonCallCodec {
    private val json = JsonValueCodec.INSTANCE

    fun encodeCall(call: MethodInvocation) = json.encode(mapOf("method" to call.method, "args" to call.arguments))

    /**
     * Throws when the message does not decode to a map or its method entry is not a string.
     */
    fun decodeCall(message: ByteBuffer?) =
        (json.decode(message) as Map<*, *>).let { MethodInvocation(it["method"] as String, it["args"]) }

    /**
     * One value frames a success and three frame an error: encodeEnvelope(null) gives [null],
     * which decodes back to success(null).
     */
    fun encodeEnvelope(vararg values: Any?) = json.encode(values.toList())

    fun decodeEnvelope(envelope: ByteBuffer?, result: CallResult) {
        val list = json.decode(envelope) as List<*>?
        when (list?.size) {
            null -> result.notImplemented()
            1 -> result.success(list[0])
            else -> result.error(list[0] as String, list[1] as String?, list[2])
        }
    }

    companion object {
        @JvmField
        val INSTANCE = JsonCallCodec()
    }
}
