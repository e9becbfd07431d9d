/*
 * Receives a pigeon reply for a tile request and stores either the decoded tile or the failure on
 * that request, never both from one reply.
 */
package callbacks

import replies.Reply
import replies.replyResult
import tiles.TileRequest

class ReplyCallback(val kind: Int, val request: TileRequest, val channelName: String) : Reply {
    override fun reply(reply: Any?) {
        replyResult(reply, channelName).fold({ request.tile = it }, { request.error = it })
    }
}
