/*
 * Builds the codec for JavaScript channel messages and turns pigeon replies into results for a
 * callback.
 */
package webview

import channels.JsonValueCodec
import messaging.MessageCodec
import messaging.Messenger
import replies.Reply
import replies.replyResult

class ScriptChannel(val name: String, val api: ScriptChannelApi)

class ScriptChannelApi(val registrar: PigeonRegistrar)

class PigeonRegistrar(val value: Messenger) {
    private val codec = object : JsonValueCodec() {
        // A ScriptChannel is written as its name alone, so the script channel test sees ch
        // followed by msg.
        override fun wrap(value: Any?): Any? = if (value is ScriptChannel) value.name else super.wrap(value)
    }

    fun codec(): MessageCodec = codec
}

class ReplyHandler(val callback: (Result<Any?>) -> Unit, val kind: Int) : Reply {
    override fun reply(reply: Any?) = callback(replyResult(reply))
}
