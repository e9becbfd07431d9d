/*
 * Checks three adapters built with TypedHolder: an OkHttp callback that turns a streamed response
 * into messages or exactly one CallException, a ParcelFileDescriptor wrapper that yields a
 * readable file channel or refuses a closed descriptor, and a web-message listener bridge that
 * unpacks each kind of boundary message. The HTTP cases run against a MockWebServer holding one
 * queued response. The web-message cases fake every boundary object with reflection
 * InvocationHandlers that answer by method name.
 */
package network

import android.net.Uri
import android.os.ParcelFileDescriptor
import app.handlers.TypedHolder
import common.ValueHolder
import functions.CallException
import functions.ErrorCode
import functions.StreamCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import webmessage.MessageListener
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.InvocationHandler
import java.nio.channels.Channels
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    /**
     * Queues one response, makes one request with a TypedHolder around the collecting callback,
     * and blocks until OkHttp's dispatcher pool drains, so both lists are final when returned;
     * timeoutMs is the read timeout.
     */
    private fun exchange(response: MockResponse, timeoutMs: Long = 30000): Pair<List<String>, List<CallException>> {
        val server = MockWebServer()
        server.enqueue(response)
        val client = OkHttpClient.Builder().readTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        val messages = mutableListOf<String>()
        val errors = mutableListOf<CallException>()
        val callback = object : StreamCallback {
            override fun onMessage(message: String) { messages += message }
            override fun onError(exception: CallException) { errors += exception }
        }
        client.newCall(Request.Builder().url(server.url("/")).build()).enqueue(TypedHolder(callback, 0))
        // Shutdown still lets the enqueued call and its callback finish, so awaitTermination
        // returns only after the callback has run.
        client.dispatcher.executorService.shutdown()
        assertTrue(client.dispatcher.executorService.awaitTermination(60, TimeUnit.SECONDS))
        server.shutdown()
        return messages to errors
    }

    @Test
    fun streamsMessagesAndReportsEachFailureOnce() {
        // Events end at a blank line, and the data and result lines of one event are expected to
        // join with newlines: the first event gives "a\nb\n", the second "c\n", and there are no
        // errors.
        assertEquals(listOf("a\nb\n", "c\n") to listOf<CallException>(), exchange(MockResponse().setBody("data: a\nresult: b\n\ndata: c\n\n")))
        // A 404 is expected to give no message and a single NOT_FOUND error whose message carries
        // the raw HTML body.
        val (m404, e404) = exchange(MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html; charset=utf-8").setBody("<p>gone</p>"))
        assertEquals(listOf<String>(), m404)
        assertEquals(ErrorCode.NOT_FOUND, e404.single().code)
        assertEquals("URL not found. Raw response: <p>gone</p>", e404.single().message)
        // For a 500 with a JSON error body, the code is expected to come from error.status, and
        // the details to hold the whole error object as a map.
        val (m500, e500) = exchange(MockResponse().setResponseCode(500).setBody("""{"error": {"status": "INTERNAL", "message": "boom"}}"""))
        assertEquals(listOf<String>(), m500)
        assertEquals(ErrorCode.INTERNAL, e500.single().code)
        assertEquals(mapOf("status" to "INTERNAL", "message" to "boom"), e500.single().details)
        // NO_RESPONSE never answers, so the 300 ms read timeout fires; that must become one
        // DEADLINE_EXCEEDED error.
        val (mt, et) = exchange(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE), 300)
        assertEquals(listOf<String>(), mt)
        assertEquals(ErrorCode.DEADLINE_EXCEEDED, et.single().code)
    }

    @Test
    fun descriptorBecomesFileChannelOrIsRefused() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "bytes")
        file.writeText("hello")
        // A descriptor on a regular file gives a channel that reads back the five bytes written.
        TypedHolder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0).getChannel().use {
            assertEquals("hello", Channels.newInputStream(it).readBytes().decodeToString())
        }
        val broken = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // Closing a stream built on the same descriptor closes it underneath the
        // ParcelFileDescriptor, so statSize now reports -1 and the wrapper must refuse it with
        // "Not a file".
        FileInputStream(broken.fileDescriptor).close()
        assertEquals(-1L, broken.statSize)
        assertTrue(assertThrows(IllegalArgumentException::class.java) { TypedHolder(broken, 0).getChannel() }.message!!.startsWith("Not a file"))
        assertThrows(IllegalStateException::class.java) { broken.fd }
    }

    @Test
    fun webMessagesReachListenerWithReplyProxy() {
        val got = mutableListOf<Any?>()
        val ports = mutableListOf<List<ValueHolder?>>()
        // For each post that reaches the listener, four entries are recorded (data, origin,
        // main-frame flag and the reply proxy's boundary), and the ports are kept separately.
        val holder = TypedHolder(MessageListener { _, m, origin, main, reply -> got.addAll(listOf(m.data, origin, main, reply.boundary)); ports += m.ports.toList() }, 0)
        // getOrCreatePeer runs the factory it is given, so a fresh peer is built. Every other
        // method returns the answer keyed by its own name, or null when there is none.
        fun boundary(vararg answers: Pair<String, Any?>) =
            InvocationHandler { _, m, args -> if (m.name == "getOrCreatePeer") (args[0] as Callable<*>).call() else mapOf(*answers)[m.name] }
        val origin = Uri.parse("https://example.org")
        // getPorts defaults to an empty array; a later pair with the same key overrides it,
        // because mapOf keeps the last value.
        fun post(vararg answers: Pair<String, Any?>) =
            holder.onPostMessage(null, boundary("getPorts" to emptyArray<InvocationHandler>(), *answers), origin, true, boundary())
        post("getPorts" to arrayOf(boundary()), "getMessagePayload" to boundary("getType" to 0, "getAsString" to "hi"))
        post("getMessagePayload" to boundary("getType" to 1, "getAsArrayBuffer" to byteArrayOf(1, 2)))
        // Payload type 2 is neither string (0) nor array buffer (1) and is expected not to reach
        // the listener. That is why four posts record only 12 entries and the legacy post's data
        // sits at index 8.
        post("getMessagePayload" to boundary("getType" to 2))
        // Without the array-buffer feature, the bridge is expected to read the plain getData
        // string. The finally block restores the shared set so that later tests still see the
        // feature.
        WebViewSupport.features.remove("WEB_MESSAGE_ARRAY_BUFFER")
        try {
            post("getData" to "old")
        } finally {
            WebViewSupport.features.add("WEB_MESSAGE_ARRAY_BUFFER")
        }
        assertEquals(12, got.size)
        assertEquals(listOf("hi", origin, true), got.subList(0, 3))
        assertEquals(listOf(1.toByte(), 2.toByte()), (got[4] as ByteArray).toList())
        assertEquals("old", got[8])
        assertTrue(got[3] is JsReplyProxyBoundaryInterface)
        assertTrue(ports[0].single()!!.value is WebMessagePortBoundaryInterface)
        // Only the first post supplied a port, so the other two recorded posts have empty port
        // lists.
        assertEquals(listOf(0, 0), ports.drop(1).map { it.size })
    }
}
