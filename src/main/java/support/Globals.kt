/*
 * Holds the application context, which must be assigned before it is read, and builds dynamic
 * proxies over boundary objects.
 */
package support

import android.content.Context
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

class Globals {
    companion object {
        @JvmStatic
        lateinit var applicationContext: Context

        /** Wraps a boundary object handed over by the WebView in a proxy of [type]. */
        @JvmStatic
        fun <T> castToBoundary(type: Class<T>, handler: InvocationHandler?): T? =
            handler?.let { type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), it)) }
    }
}
