/*
 * Checks, under Robolectric, the channel work behind TypedHolder and TaskRunnable by playing the
 * other side of each channel on runner.dart. A test installs a handler there with dart, which
 * records the decoded message in got and answers with an encoded value. It then runs the job and
 * asserts on the message sent and on what the caller received: a tile, an error text, a decoded
 * map, or the entries a Rec collects.
 */
package channels

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.handlers.TypedHolder
import app.tasks.TaskRunnable
import calls.CallChannel
import common.ValueHolder
import dispatch.Dispatcher
import engine.DartRunner
import handlers.MessageHandler
import io.flutter.plugin.editing.SpellCheckPlugin
import maps.MapsCallbackApi
import maps.TileOverlayController
import maps.TilePoint
import messaging.ValueChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import plugin.ErrorNotifier
import replies.Reply
import results.CallResult
import results.RestorationData
import spellchecker.SpellChecker
import support.Globals
import tiles.TileRequest
import webview.PigeonRegistrar
import webview.ScriptChannel
import webview.ScriptChannelApi

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    /**
     * Records success values as they are, error codes, and "none" for not implemented, in call
     * order.
     */
    class Rec : CallResult {
        val got = ArrayList<Any?>()
        override fun success(result: Any?) { got.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { got.add(errorCode) }
        override fun notImplemented() { got.add("none") }
    }

    private val runner = DartRunner()
    private val json = JsonValueCodec.INSTANCE
    private var got: Any? = null

    /**
     * A null answer encodes to a null buffer, which a pigeon reply reads as a failed connection.
     */
    private fun dart(channel: String, answer: Any?) =
        runner.dart.setMessageHandler(channel) { b, r -> got = json.decode(b); r.reply(json.encode(answer)) }

    @Test
    fun tileFromDartOrError() {
        val api = MapsCallbackApi(runner, "_1")
        dart("dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile_1", listOf(mapOf("w" to 1)))
        val ok = TileRequest(TileOverlayController("o", api), 3)
        TaskRunnable(1, ok, TilePoint(4, 5)).run()
        // The message holds the overlay id, the tile point written as [4,5] by the maps codec, and
        // the zoom.
        assertEquals(listOf("o", listOf(4, 5), 3), got)
        // The one-element reply succeeds, so its map becomes the tile.
        assertEquals(mapOf("w" to 1), ok.tile)
        dart("dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile_1", listOf("c", "m", null))
        val failed = TileRequest(TileOverlayController("o", api), 3)
        TaskRunnable(1, failed, TilePoint(4, 5)).run()
        // The three-element reply fails as "c: m" and leaves the tile null.
        assertEquals("c: m", failed.error!!.message)
        assertEquals(null, failed.tile)
    }

    @Test
    fun scriptMessageAndErrorNotice() {
        dart("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", null)
        TaskRunnable(13, ScriptChannel("ch", ScriptChannelApi(PigeonRegistrar(runner))), "msg").run()
        // The ScriptChannel is encoded as its name, followed by the message.
        assertEquals(listOf("ch", "msg"), got)
        dart("errors", null)
        TaskRunnable(9, ErrorNotifier(CallChannel(runner, "errors", JsonCallCodec.INSTANCE, null)), JSONObject().put("a", 1)).run()
        // The JSONObject arrives as its string form in the call's args.
        assertEquals(mapOf("method" to "notifyError", "args" to "{\"a\":1}"), got)
        // got is reset so that a missing send shows as null rather than as the earlier message.
        got = null
        TaskRunnable(9, ErrorNotifier(null), JSONObject()).run()
        assertEquals(null, got)
    }

    @Test
    fun keyEventNavigationAndResults() {
        val m: Messenger = runner
        dart("flutter/keyevent", mapOf("handled" to true))
        // The channel taken from the holder encodes the key map, and the reply is decoded before
        // it reaches this Reply.
        var answer: Any? = null
        (TypedHolder(m).target as ValueChannel).send(mapOf("keyCode" to 65), Reply { answer = it })
        assertEquals(mapOf("keyCode" to 65), got)
        assertEquals(mapOf("handled" to true), answer)
        TypedHolder(runner)
        val r = Rec()
        // Sent from runner.dart; the null recorded first came through success, so the reply
        // envelope held a single null.
        CallChannel(runner.dart, "flutter/navigation", JsonCallCodec.INSTANCE, null).sendCall("pushRoute", "/x", r)
        TaskRunnable(15, Dispatcher(r), hashMapOf("e" to 1)).run()
        TaskRunnable(16, MessageHandler(r), "text").run()
        // The Dispatcher and MessageHandler tasks then add their map and text to the same Rec
        // through success.
        assertEquals(listOf(null, hashMapOf("e" to 1), "text"), r.got)
    }

    @Test
    fun connectivityCheck() {
        // SharedState.checkStatus reads this context, so it is set before the check.
        Globals.applicationContext = RuntimeEnvironment.getApplication()
        val cm = Globals.applicationContext.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Only wifi is set on the active network's capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        CallChannel(runner, "connectivity", JsonCallCodec.INSTANCE, null).setCallHandler(TypedHolder(store.SharedState(5), 1))
        val r = Rec()
        CallChannel(runner.dart, "connectivity", JsonCallCodec.INSTANCE, null).sendCall("check", null, r)
        // The check reply carries the transport list [wifi] as one success value.
        assertEquals(listOf(listOf("wifi")), r.got)
    }

    @Test
    fun restorationData() {
        val data = RestorationData(true)
        val h = TypedHolder(data, 11)
        val parked = Rec()
        h.onCall(MethodInvocation("get", null), parked)
        // A get before any data is parked without an answer.
        assertTrue(parked.got.isEmpty())
        val first = byteArrayOf(1)
        data.receive(first)
        // Arrays compare by identity inside the map, so this holds because the array passed to
        // receive is the one answered.
        assertEquals(listOf(hashMapOf("enabled" to true, "data" to first)), parked.got)
        val r = Rec()
        val second = byteArrayOf(2)
        h.onCall(MethodInvocation("put", second), r)
        h.onCall(MethodInvocation("get", null), r)
        h.onCall(MethodInvocation("delete", null), r)
        // put answers null, get then answers the new array at once, and delete is answered as not
        // implemented.
        assertEquals(listOf(null, hashMapOf("enabled" to true, "data" to second), "none"), r.got)
    }

    @Test
    fun spellCheck() {
        val h = TypedHolder(ValueHolder(2, false, SpellCheckPlugin(SpellChecker(mapOf("en" to setOf("hello", "world"))))), 0)
        val r = Rec()
        h.onCall(MethodInvocation("SpellCheck.initiateSpellCheck", arrayListOf("en", "hello wrld")), r)
        h.onCall(MethodInvocation("SpellCheck.initiateSpellCheck", arrayListOf("fr", "salut")), r)
        // "wrld" starts at 6, after "hello ", and its last letter is at 9, so endIndex here is the
        // index of the last letter.
        val span = mapOf("startIndex" to 6, "endIndex" to 9, "suggestions" to listOf("world"))
        // fr has no dictionary in the checker, and that call is answered with the error code
        // "error".
        assertEquals(listOf(listOf(span), "error"), r.got)
    }
}
