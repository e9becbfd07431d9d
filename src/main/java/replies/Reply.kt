/*
 * A reply callback with an optional wrapped delegate, and the decoding of a pigeon reply list into
 * a Result.
 */
package replies

fun interface Reply {
    val delegate: Any?
        get() = null

    fun reply(reply: Any?)
}

/** A pigeon reply: `[result]` succeeds, `[code, message, details]` or no reply fails. */
fun replyResult(reply: Any?, channel: String = ""): Result<Any?> {
    val list = reply as List<*>?
    return when {
        list == null -> Result.failure(IllegalStateException("Unable to establish connection on channel: '$channel'."))
        // A three-element reply such as c, m, null fails with "c: m", while a one-element reply
        // [x] succeeds with x.
        list.size > 1 -> Result.failure(IllegalStateException("${list[0]}: ${list[1]}"))
        else -> Result.success(list[0])
    }
}
