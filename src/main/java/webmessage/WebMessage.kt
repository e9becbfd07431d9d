package webmessage

import android.net.Uri
import android.webkit.WebView
import app.handlers.ReplyProxy

/** A web message's data: a String or a ByteArray. */
class MessageData(val data: Any?)

fun interface MessageListener {
    fun onPostMessage(view: WebView?, message: MessageData, sourceOrigin: Uri?, isMainFrame: Boolean, replyProxy: ReplyProxy)
}
