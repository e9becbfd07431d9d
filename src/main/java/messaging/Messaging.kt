/*
 * Sends encoded messages on named channels and decodes their replies. ValueChannel encodes with
 * its codec and wraps the caller's reply, so the raw bytes are decoded before a task built from
 * the wrapper and the decoded value runs, on the task queue if one is set.
 */
package messaging

import app.tasks.TaskRunnable
import replies.Reply
import java.nio.ByteBuffer
import java.util.concurrent.Executor

interface Messenger {
    fun send(channel: String, message: ByteBuffer?, reply: Reply?)
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, Reply) -> Unit)?)
}

interface MessageCodec {
    fun encode(message: Any?): ByteBuffer?
    fun decode(message: ByteBuffer?): Any?
}

class ValueChannel(val messenger: Messenger, val name: String, val codec: MessageCodec, val taskQueue: Executor?) {
    fun send(message: Any?, callback: Reply?) {
        messenger.send(name, codec.encode(message), callback?.let { DecodedReply(it) })
    }

    private inner class DecodedReply(override val delegate: Reply) : Reply {
        override fun reply(reply: Any?) {
            val task = TaskRunnable(8, this, codec.decode(reply as ByteBuffer?))
            // execute returns Unit, so the task runs inline only when no queue is set.
            taskQueue?.execute(task) ?: task.run()
        }
    }
}
