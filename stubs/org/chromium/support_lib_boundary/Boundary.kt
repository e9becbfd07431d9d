// Stand-in for the WebView's boundary interfaces: the calls the app makes across the boundary, and which
// features the WebView on the device supports.
package org.chromium.support_lib_boundary

import android.net.Uri
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable

object WebViewSupport {
    /**
     * This is a fixed, editable set; AndroidX WebKit asks the installed WebView provider for its
     * features.
     */
    val features = mutableSetOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
}

interface IsomorphicObjectBoundaryInterface {
    fun getOrCreatePeer(factory: Callable<Any?>): Any?
}

interface JsReplyProxyBoundaryInterface : IsomorphicObjectBoundaryInterface

interface WebMessageBoundaryInterface {
    fun getData(): String?
    fun getPorts(): Array<InvocationHandler>
    fun getMessagePayload(): InvocationHandler?
}

interface WebMessagePayloadBoundaryInterface {
    fun getType(): Int
    fun getAsString(): String?
    fun getAsArrayBuffer(): ByteArray?
}

interface WebMessagePortBoundaryInterface

interface WebMessageListenerBoundaryInterface {
    fun onPostMessage(view: WebView?, message: InvocationHandler?, sourceOrigin: Uri?, isMainFrame: Boolean, replyProxy: InvocationHandler?)
    fun getSupportedFeatures(): Array<String>
}
