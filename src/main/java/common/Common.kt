/*
 * Holds app settings, a kind-tagged value with a flag, and a factory that wraps a JavaScript reply
 * proxy boundary object in a ReplyProxy.
 */
package common

import app.handlers.ReplyProxy
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import java.util.concurrent.Callable

class AppSettings

class ValueHolder(val kind: Int, val flag: Boolean, var value: Any? = null)

/** Makes the peer of a boundary object: a [ReplyProxy] for a JS reply proxy. */
class PeerFactory(val source: Any?, val kind: Int) : Callable<Any?> {
    /**
     * Throws ClassCastException when source is not a JsReplyProxyBoundaryInterface.
     */
    override fun call(): Any? = ReplyProxy(source as JsReplyProxyBoundaryInterface)
}
