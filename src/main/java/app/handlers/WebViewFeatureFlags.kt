/*
 * Checks named WebView features against the supported feature set, and wraps a JavaScript reply
 * proxy boundary object for the app's handlers.
 */
package app.handlers

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebViewSupport

class WebViewFeature(val name: String) {
    /**
     * Evaluated on every call, so the answer follows the current contents of
     * WebViewSupport.features.
     */
    fun isSupported() = name in WebViewSupport.features
}

class WebViewFeatureFlags {
    companion object {
        @JvmField
        val messagePayloadFeature = WebViewFeature("WEB_MESSAGE_ARRAY_BUFFER")
    }
}

class ReplyProxy(val boundary: JsReplyProxyBoundaryInterface)
