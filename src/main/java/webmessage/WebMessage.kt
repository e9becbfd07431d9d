/*
 * Carries a posted web message, and the listener that gets it together with its source origin,
 * main-frame flag and a reply proxy.
 */
package webmessage

import android.net.Uri
import android.webkit.WebView
import app.handlers.ReplyProxy
import common.ValueHolder

/** A web message's data (a String or a ByteArray) and the ports it transfers. */
class MessageData(val data: Any?, val ports: Array<ValueHolder?>)

fun interface MessageListener {
    fun onPostMessage(view: WebView?, message: MessageData, sourceOrigin: Uri?, isMainFrame: Boolean, replyProxy: ReplyProxy)
}
