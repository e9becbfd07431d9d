/*
 * Carries method calls over one named messenger channel through the JSON call codec.
 * setCallHandler decodes each incoming message into an invocation and gives the handler a result
 * whose three answers are encoded back as the reply. sendCall encodes an invocation and decodes
 * the reply envelope into the caller's result.
 */
package calls

import channels.CallHandler
import channels.JsonCallCodec
import channels.MethodInvocation
import messaging.Messenger
import replies.Reply
import results.CallResult
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CallChannel(val messenger: Messenger, val name: String, val codec: JsonCallCodec, val taskQueue: Executor?) {
    fun setCallHandler(handler: CallHandler?) {
        // A null handler is handed to the messenger as null; otherwise each message is decoded and
        // answered through the result below.
        messenger.setMessageHandler(name, handler?.let { { message, reply ->
            it.onCall(codec.decodeCall(message), object : CallResult {
                override fun success(result: Any?) = reply.reply(codec.encodeEnvelope(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply.reply(codec.encodeEnvelope(errorCode, errorMessage, errorDetails))
                // A null reply decodes on the calling side to a null list, which decodeEnvelope
                // turns into notImplemented.
                override fun notImplemented() = reply.reply(null)
            })
        } })
    }

    fun sendCall(method: String, arguments: Any?, callback: CallResult?) {
        // Without a callback the messenger gets no reply; with one, the raw reply is cast to a
        // ByteBuffer and decoded into it.
        messenger.send(name, codec.encodeCall(MethodInvocation(method, arguments)),
            callback?.let { Reply { reply -> codec.decodeEnvelope(reply as ByteBuffer?, it) } })
    }
}
