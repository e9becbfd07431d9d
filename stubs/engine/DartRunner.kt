// Stand-in for the Flutter engine: plays the Dart side of every platform channel.
package engine

import messaging.Messenger
import replies.Reply
import java.nio.ByteBuffer

/**
 * The platform's end of the channels; [dart] is the Dart side's end. A message sent on one end reaches the
 * handler set for its channel on the other, and an unhandled one is answered with null.
 */
open class DartRunner : Messenger {
    private val handlers = HashMap<String, (ByteBuffer?, Reply) -> Unit>()

    open val dart: DartRunner by lazy {
        object : DartRunner() {
            override val dart = this@DartRunner
        }
    }

    override fun send(channel: String, message: ByteBuffer?, reply: Reply?) {
        val answer = reply ?: Reply {}
        // Delivery here is synchronous on the caller's thread; the Flutter engine passes messages
        // asynchronously.
        dart.handlers[channel]?.invoke(message, answer) ?: answer.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, Reply) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
