/*
 * A single class implements many callback, provider and listener interfaces, and each instance
 * keeps the object it works on in the mutable `target`. Constructors set both `kind` and `target`.
 * Each interface method casts `target` to the type it needs, so a method works only on an instance
 * whose `target` holds that type; any other type gives a ClassCastException. `kind` picks the
 * branch only in `get` and `onCall`. The companion offers a lazily created shared instance and
 * recursive JSON-to-collection conversion, which `loadMessage` uses on messages read through the
 * lazily opened `preferences`.
 */
package app.handlers

import activityresult.ActivityOutcome
import activityresult.ResultCallback
import adloading.AdLoadListener
import adtasks.AdLoadTask
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import android.util.Log
import android.webkit.WebView
import auth.AuthRequest
import auth.AuthResultHolder
import authapi.AuthException
import billing.ProductEntry
import calls.CallChannel
import channels.CallHandler
import channels.JsonCallCodec
import channels.JsonValueCodec
import channels.Messenger
import channels.MethodInvocation
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.internal.play_billing.zzco
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import common.AppSettings
import common.PeerFactory
import common.ValueHolder
import components.RegisteredComponent
import consent.ConsentUpdateListener
import core.ChangeType
import core.DocumentChange
import core.QueryTarget
import crash.ReportController
import encoding.EncoderConfig
import encoding.JsonWriterEncoder
import engine.DartRunner
import functions.CallException
import functions.ErrorCode
import functions.StreamCallback
import gradients.ColorGradient
import heatmap.HeatmapBuilder
import heatmap.HeatmapDefaults
import httpcodes.StatusMapper
import inject.InstanceProvider
import io.flutter.plugin.editing.ReportControllerHolder
import io.flutter.plugin.editing.SpellCheckPlugin
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.StringWriter
import java.lang.reflect.InvocationHandler
import java.nio.channels.FileChannel
import java.util.Collections
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import local.IndexRegistry
import messaging.ValueChannel
import model.CollectionPath
import model.DocumentKey
import model.IndexDefinition
import model.IndexOffset
import navigation.NavigationCallHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody
import options.HeatmapSettings
import org.chromium.net.FileChannelProvider
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import results.CallResult
import results.RestorationData
import serialization.JsonSerializer
import sorted.SortedEntries
import store.SharedState
import support.Globals
import util.Checks
import webmessage.MessageData
import webmessage.MessageListener

/**
 * `target` is a `var` because some members replace it after construction: the `preferences`
 * getter, `validateProducts` and several constructors. Several index-registry overrides are empty
 * or return fixed values and never touch `target`.
 */
class TypedHolder(var target: Any?, val kind: Int) :
    ResultCallback,
    ConsentUpdateListener,
    Continuation<Any?, Any?>,
    HeatmapSettings,
    AdLoadListener,
    WebMessageListenerBoundaryInterface,
    Callback,
    IndexRegistry,
    RegisteredComponent,
    FileChannelProvider,
    InstanceProvider,
    CallHandler,
    SuccessContinuation<Any?, Any?> {
    companion object {
        /**
         * Shared instance that stays null until `getInstance` is first called.
         */
        @JvmField
        var instance: TypedHolder? = null

        @JvmStatic
        fun getInstance(): TypedHolder {
            if (instance == null) {
                // Goes through the `(kind, flag)` constructor, so `target` starts as null and the
                // `preferences` getter fills it on first use.
                instance = TypedHolder(18, false)
            }

            return instance!!
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun jsonArrayToList(array: JSONArray): ArrayList<Any> {
            val list = ArrayList<Any>()

            for (i in 0 until array.length()) {
                var value = array[i]
                if (value is JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is JSONObject) {
                    value = jsonObjectToMap(value)
                }

                list.add(value)
            }

            return list
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun jsonObjectToMap(`object`: JSONObject): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()

            val iterator: Iterator<String> = `object`.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                var value = `object`[key]
                if (value is JSONArray) {
                    value = jsonArrayToList(value)
                } else if (value is JSONObject) {
                    value = jsonObjectToMap(value)
                }

                map[key] = value
            }

            return map
        }
    }


    /**
     * Kind 22 gets a preset heatmap builder, kind 8 a SharedState, kind 13 a counter at zero, and
     * every other kind an empty TreeMap, which `mergeChange` expects.
     */
    constructor(kind: Int) : this(null, kind) {
        when (kind) {
            22 -> {
                val proto = HeatmapBuilder()
                // These defaults are written straight to the builder, so the range checks in
                // `setRadius` and `setOpacity` are skipped. The values 20 and 0.7 lie inside those
                // ranges anyway.
                proto.radius = 20
                proto.gradient = HeatmapDefaults.DEFAULT_GRADIENT
                proto.opacity = 0.7
                proto.intensity = 0.0
                target = proto
            }

            8 -> target = SharedState(5)
            13 -> target = AtomicInteger(0)
            else -> target = TreeMap<DocumentKey, DocumentChange>()
        }
    }

    /**
     * `flag` is not read, and `target` stays null.
     */
    constructor(kind: Int, flag: Boolean) : this(null, kind)
    /**
     * Kind 9 wraps the messenger in a value channel named "flutter/keyevent" that uses the JSON
     * value codec.
     */
    constructor(keyEventChannel: Messenger) : this(
        ValueChannel(
            keyEventChannel,
            "flutter/keyevent",
            JsonValueCodec.INSTANCE,
            null
        ), 9
    )

    /**
     * Kind 10 stores the navigation channel in `target` and then installs a NavigationCallHandler
     * on it.
     */
    constructor(engine: DartRunner) : this(null, 10) {
        val handler = NavigationCallHandler()
        val channel = CallChannel(engine, "flutter/navigation", JsonCallCodec.INSTANCE, null)
        target = channel
        channel.setCallHandler(handler)
    }

    /**
     * Kind 15 holds a boolean flag that can be read and changed atomically.
     */
    constructor(initial: Boolean) : this(AtomicBoolean(initial), 15)

    /**
     * Opens the messaging preferences on first access and caches them in `target`. A later read
     * casts `target` back, so it fails if `target` was set to some other non-null object.
     */
    val preferences: SharedPreferences
        get() {
            if (target == null) {
                val prefs = Globals.applicationContext.getSharedPreferences(
                    "io.flutter.plugins.firebase.messaging",
                    Context.MODE_PRIVATE
                )
                target = prefs
            }

            return target as SharedPreferences
        }


    /**
     * Continuation that needs an AuthRequest in `target`. With no context on the request, the
     * incoming task is returned unchanged. On success the result is rebuilt with the context
     * attached. On failure the context is set on an AuthException, and the same exception is
     * returned as a failed task.
     */
    override fun then(task: Task<Any?>): Any? {
        val request = this.target as AuthRequest
        val context = request.context ?: return task

        return if (task.isSuccessful) {
            val holder = task.getResult() as AuthResultHolder

            Tasks.forResult<AuthResultHolder?>(
                AuthResultHolder(
                    holder.user,
                    holder.additionalInfo,
                    context
                )
            )
        } else {
            val exception = task.getException()
            if (exception is AuthException) {
                exception.context = context
            }
            Tasks.forException<Any?>(exception!!)
        }
    }

    @Throws(IOException::class)
    override fun getChannel(): FileChannel {
        val parcelFileDescriptor = target as ParcelFileDescriptor
        if (parcelFileDescriptor.statSize == -1L) {
            parcelFileDescriptor.close()
            throw IllegalArgumentException("Not a file: $parcelFileDescriptor")
        }
        // The auto-closing stream owns the descriptor from here on and closes it when the stream
        // is closed.
        return ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor).getChannel()
    }

    /**
     * The index-registry methods that follow mostly do nothing or return fixed values: null, 1, an
     * empty list or `IndexOffset.NONE`. Only the collection-parent methods use `target`.
     */
    override fun addIndex(index: IndexDefinition) {
    }

    override fun updateEntries(entries: SortedEntries) {
    }

    override fun nextGroupToUpdate(): String? {
        return null
    }

    override fun documentsMatching(query: QueryTarget): List<*>? {
        return null
    }

    override fun indexType(query: QueryTarget): Int {
        return 1
    }

    override fun getIndexes(): Collection<*> {
        return Collections.EMPTY_LIST
    }

    /**
     * Collection parents are recorded in the SharedState held in `target`.
     */
    override fun addCollectionParent(path: CollectionPath) {
        (target as SharedState).addParent(path)
    }

    /**
     * Kind 2 returns `target` itself. Any other kind expects `target` to be another TypedHolder
     * whose own `target` is a Context, and returns that context's package name.
     */
    override fun get(): Any? {
        when (kind) {
            2 -> return target
            else -> {
                val packageName = ((target as TypedHolder).target as Context).packageName
                if (packageName == null) {
                    // A null package name raises an NPE instead of being returned, as the
                    // exception message states.
                    throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                }
                return packageName
            }
        }
    }

    /**
     * Kind 1 answers only "check", kind 11 serves restoration data through "get" and "put", and
     * every other kind handles spell-check requests.
     */
    override fun onCall(call: MethodInvocation, result: CallResult) {
        when (kind) {
            1 -> {
                if ("check" == call.method) {
                    result.success((target as SharedState).checkStatus())
                } else {
                    result.notImplemented()
                }
                return
            }

            11 -> {
                val method = call.method
                val state = target as RestorationData
                if (method != "get") {
                    if (method != "put") {
                        result.notImplemented()
                    } else {
                        // "put" replaces the stored bytes, which may be null, and replies with
                        // null.
                        state.data = call.arguments as ByteArray?
                        result.success(null)
                    }
                } else {
                    // The request is recorded before deciding whether to answer now or later.
                    state.dataRequested = true
                    // Wait for the data if it has not arrived yet.
                    if (!state.dataReceived && state.waitForData) {
                        // The result is parked in `pendingResult` to be completed once data
                        // arrives. Until then the caller gets no reply.
                        state.pendingResult = result
                    } else {
                        // Data that has already arrived, or was never awaited, is packed and
                        // returned at once.
                        result.success(RestorationData.pack(state.data))
                    }
                }
                return
            }

            else -> {
                val holder = target as ValueHolder
                // With no plugin in the holder, the call returns without touching `result`.
                if (holder.value as SpellCheckPlugin? != null) {
                    val method = call.method
                    val arguments = call.arguments
                    if (method != "SpellCheck.initiateSpellCheck") {
                        result.notImplemented()
                    } else {
                        try {
                            // Arguments must be a list of locale then text, and the plugin replies
                            // through `result`. Only IllegalStateException is turned into an error
                            // reply.
                            val list = arguments as ArrayList<*>
                            val locale = list[0] as String
                            val text = list[1] as String
                            (holder.value as SpellCheckPlugin).initiateSpellCheck(locale, text, result)
                        } catch (e: IllegalStateException) {
                            result.error("error", e.message, null)
                        }
                    }
                }
                return
            }
        }
    }

    /**
     * Runs once app settings are available. Null settings are logged and end the chain with a null
     * result. Otherwise pending reports are flushed first, then the queue is submitted with the
     * current metadata, and finally `reportsSent` is completed.
     */
    override fun then(o: Any?): Task<Any?> {
        val settings = o as AppSettings?
        if (settings == null) {
            Log.w(
                "FirebaseCrashlytics",
                "Received null app settings at app startup. Cannot send cached reports",
                null
            )

            return Tasks.forResult<Any?>(null)
        }

        val state = target as ReportControllerHolder
        ReportController.flushPending(state.controller)
        val controller = state.controller
        controller.reportQueue.submit(null, controller.metadata.current)
        controller.reportsSent.trySetResult(null)

        return Tasks.forResult<Any?>(null)
    }

    override fun deleteIndex(a: IndexDefinition?) {
    }

    override fun start() {
    }

    /**
     * Handles the billing proxy activity's result. The response code taken from the returned
     * intent goes to the result receiver, if there is one, together with the intent's extras. The
     * activity is finished in every case, including after logging an unsuccessful outcome.
     */
    override fun onResult(activityResult: Any?) {
        val outcome = activityResult as ActivityOutcome?
        val proxyActivity = target as ProxyBillingActivityV2?
        val data = outcome!!.data
        val responseCode: Int = zze.zzf(data, "ProxyBillingActivityV2").a
        val resultReceiver: ResultReceiver? = proxyActivity!!.d
        if (resultReceiver != null) {
            // The extras are null when the outcome carries no intent.
            resultReceiver.send(responseCode, if (data == null) null else data.getExtras())
        }

        val resultCode = outcome.resultCode
        // Logged whenever the activity result is not RESULT_OK or the billing response code
        // is non-zero.
        if (resultCode != Activity.RESULT_OK || responseCode != 0) {
            zze.zzl(
                "ProxyBillingActivityV2",
                "External offer dialog finished with resultCode: $resultCode and billing's responseCode: $responseCode"
            )
        }
        proxyActivity.finish()
    }

    /**
     * The list is stored on the builder before validation, so an empty list is already set when
     * the exception is thrown. A null list fails on `!!`.
     */
    override fun setPoints(list: ArrayList<*>?) {
        (target as HeatmapBuilder).points = list

        if (list!!.isEmpty()) {
            throw IllegalArgumentException("No input points.")
        }
    }

    override fun setIntensity(v: Double) {
        (target as HeatmapBuilder).intensity = v
    }

    override fun setRadius(r: Int) {
        (target as HeatmapBuilder).radius = r
        // Bounds are inclusive: 10 and 50 pass, while 9 or 51 is stored and then rejected.
        if (r < 10 || r > 50) {
            throw IllegalArgumentException("Radius not within bounds.")
        }
    }

    override fun setOpacity(opacity: Double) {
        (target as HeatmapBuilder).opacity = opacity
        // The check is inclusive: 0.0 and 1.0 are accepted, while 1.2 is stored and then rejected.
        if (opacity < 0.0 || opacity > 1.0) {
            throw IllegalArgumentException("Opacity must be in range [0, 1]")
        }
    }

    override fun setGradient(gradient: ColorGradient?) {
        (target as HeatmapBuilder).gradient = gradient
    }

    override fun onAdLoaded() {
        val task = target as AdLoadTask
        // The loaded ad is cached under its request id.
        task.cache.loadedAds.put(task.request.id, task.ad)
    }

    /**
     * Consent success is reported to the waiting result with a null value.
     */
    override fun onConsentInfoUpdateSuccess() {
        (target as CallResult).success(null)
    }

    override fun onFailure(call: Call, iOException: IOException) {
        val code: ErrorCode
        // Timeouts surface in OkHttp as InterruptedIOException subclasses, so they map to
        // DEADLINE_EXCEEDED. Every other I/O failure maps to INTERNAL, and the code's name becomes
        // the message.
        if (iOException is InterruptedIOException) {
            code = ErrorCode.DEADLINE_EXCEEDED
        } else {
            code = ErrorCode.INTERNAL
        }
        val exception = CallException(code.name, code, iOException)
        (target as StreamCallback).onError(exception)
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val callback = target as StreamCallback
        val body: ResponseBody? = response.body
        if (!response.isSuccessful) {
            val resp = when (response.code) {
                404 -> {
                    // A missing header becomes "", which parses to a null media type, so the 404
                    // is then handled by the JSON branch below.
                    val mediaType = response.header("Content-Type") ?: ""
                    val mimeType = mediaType.toMediaTypeOrNull()
                    // For an HTML 404, the raw body goes into the message and the error code comes
                    // from mapping status 404.
                    if (mimeType?.subtype == "html") {
                        CallException(
                            ("URL not found. Raw response: " + body?.string()).trimIndent(),
                            StatusMapper.fromHttpStatus(response.code),
                            null
                        )
                    } else {
                        // The body can be read only once, so it is captured as a string before
                        // parsing.
                        val bodyString = body?.string() ?: ""

                        try {
                            val jsonResp =
                                JSONObject(bodyString)
                            // The server's "error" field is decoded and becomes both the message
                            // and the details. Any parse failure instead yields a message holding
                            // the raw body.
                            val errorJson = JsonSerializer.decode(jsonResp.opt("error"))
                            CallException(errorJson.toString(), ErrorCode.INTERNAL, errorJson)
                        } catch (e: Throwable) {
                            CallException(
                                e.message + " Unexpected Response:\n" + bodyString + " ",
                                ErrorCode.INTERNAL,
                                e
                            )
                        }
                    }
                }

                else -> {
                    // Every other failing status is parsed the same way, and the error code is
                    // INTERNAL whatever the status was.
                    val bodyString = body?.string() ?: ""

                    try {
                        val jsonResp =
                            JSONObject(bodyString)
                        val errorJson = JsonSerializer.decode(jsonResp.opt("error"))
                        CallException(errorJson.toString(), ErrorCode.INTERNAL, errorJson)
                    } catch (e: Throwable) {
                        CallException(
                            e.message + " Unexpected Response:\n" + bodyString + " ",
                            ErrorCode.INTERNAL,
                            e
                        )
                    }
                }
            }
            callback.onError(resp)
            return
        }

        val byteStream = body?.byteStream()
        if (byteStream == null) {
            callback.onError(CallException("Response body is null", ErrorCode.INTERNAL, null))
        } else {
            BufferedReader(InputStreamReader(byteStream)).use { reader ->
                try {
                    val event = StringBuilder()
                    // A blank line ends one streamed event.
                    for (line in reader.lineSequence()) {
                        if (line.isBlank()) {
                            callback.onMessage(event.toString())
                            event.setLength(0)
                            continue
                        }

                        val payload: String =
                            if (line.startsWith("data:", false)) line.substringAfter("data:") else {
                                if (line.startsWith("result:", false)) line.substringAfter(
                                    "result:"
                                ) else continue
                            }
                        event.append(payload.trim())
                        event.append("\n")
                    }
                    // A final event not followed by a blank line is still delivered when the
                    // stream ends.
                    if (event.isNotEmpty()) {
                        callback.onMessage(
                            event.toString()
                        )
                    }
                } catch (e: Exception) {
                    callback.onError(
                        CallException(
                            e.message ?: "Error reading stream",
                            ErrorCode.INTERNAL,
                            e
                        )
                    )
                }
            }
        }
    }

    /**
     * A copy is returned, so callers cannot change the shared entries. An unknown group gives an
     * empty list.
     */
    override fun getCollectionParents(str: String): List<*> {
        val source = (target as SharedState).entries[str]
        if (source != null) {
            return ArrayList(source)
        }
        return Collections.EMPTY_LIST
    }

    override fun minOffsetForGroup(str: String): IndexOffset = IndexOffset.NONE


    override fun minOffsetForTarget(k: QueryTarget): IndexOffset {
        return IndexOffset.NONE
    }

    override fun updateGroup(s1: String?, a: IndexOffset?) {
    }

    override fun createIndexes(k: QueryTarget) {
    }

    /**
     * Declares support for message listeners and array-buffer payloads.
     */
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf<String>(
            "WEB_MESSAGE_LISTENER",
            "WEB_MESSAGE_ARRAY_BUFFER"
        )
    }

    /**
     * Converts a boundary message into MessageData and hands it to the MessageListener in
     * `target`. Each transferred port is wrapped in a ValueHolder. With the payload feature, type
     * 0 is a string, type 1 is an array buffer, and any other type leaves `data` null, so the
     * listener is not called.
     */
    override fun onPostMessage(
        view: WebView?,
        message: InvocationHandler?,
        sourceOrigin: Uri?,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler?
    ) {
        val internalMsg = Globals.castToBoundary(
            WebMessageBoundaryInterface::class.java, message
        ) as WebMessageBoundaryInterface
        val jsPorts = internalMsg.getPorts()
        val ports = arrayOfNulls<ValueHolder>(jsPorts.size)
        for (i in jsPorts.indices) {
            val internalPort = Globals.castToBoundary(
                WebMessagePortBoundaryInterface::class.java, jsPorts[i]
            ) as WebMessagePortBoundaryInterface
            val port = ValueHolder(2, false)
            port.value = internalPort
            ports[i] = port
        }

        var data: MessageData? = null

        if (WebViewFeatureFlags.messagePayloadFeature.isSupported()) {
            val messagePayload = Globals.castToBoundary(
                WebMessagePayloadBoundaryInterface::class.java,
                internalMsg.getMessagePayload()
            ) as WebMessagePayloadBoundaryInterface

            val type = messagePayload.getType()
            data = when (type) {
                0 -> {
                    MessageData(messagePayload.getAsString(), ports)
                }

                1 -> {
                    MessageData(messagePayload.getAsArrayBuffer(), ports)
                }

                else -> null
            }
        } else {
            // Without the payload feature, only the legacy data is passed along.
            val legacyData = internalMsg.getData()
            data = MessageData(legacyData, ports)
        }

        if (data != null) {
            val jsReplyProxyWithApiFlagged = Globals.castToBoundary(
                JsReplyProxyBoundaryInterface::class.java, replyProxy
            ) as IsomorphicObjectBoundaryInterface

            // The reply proxy's peer is obtained through a PeerFactory of kind 1 and passed to the
            // listener for replies.
            val replyProxyHandler =
                jsReplyProxyWithApiFlagged.getOrCreatePeer(
                    PeerFactory(jsReplyProxyWithApiFlagged, 1)
                ) as ReplyProxy

            (target as MessageListener).onPostMessage(view, data, sourceOrigin, isMainFrame, replyProxyHandler)
        }
    }

    override fun deleteAllIndexes() {
    }

    /**
     * Folds a new change into the pending change for the same document key. Order matters: the
     * METADATA rules run first, so a METADATA change following METADATA simply replaces it. ADDED
     * then REMOVED drops the key entirely. MODIFIED after ADDED stays ADDED with the new document.
     * REMOVED after MODIFIED keeps the old document. ADDED after REMOVED becomes MODIFIED.
     */
    fun mergeChange(change: DocumentChange) {
        val newDoc = change.document
        val key = newDoc.key
        val targetMap = target as TreeMap<DocumentKey, DocumentChange>

        val existingChange = targetMap[key]
        if (existingChange == null) {
            targetMap[key] = change
            return
        }

        val added = ChangeType.ADDED
        val metadata = ChangeType.METADATA
        val existingType = existingChange.type
        val newType = change.type

        if (newType != added && existingType == metadata) {
            targetMap[key] = change
            return
        }
        val removed = ChangeType.REMOVED
        // A METADATA-only update keeps the earlier change type but carries the newest document.
        if (newType == metadata && existingType != removed) {
            targetMap[key] = DocumentChange(existingType, newDoc)
            return
        }
        val modified = ChangeType.MODIFIED
        if (newType == modified && existingType == modified) {
            targetMap[key] = DocumentChange(modified, newDoc)
            return
        }
        if (newType == modified && existingType == added) {
            targetMap[key] = DocumentChange(added, newDoc)
            return
        }
        if (newType == removed && existingType == added) {
            targetMap.remove(key)
            return
        }
        if (newType == removed && existingType == modified) {
            targetMap[key] = DocumentChange(removed, existingChange.document)
            return
        }
        // The only pair that reaches the final assignment without being reported here is ADDED
        // after REMOVED.
        if (newType != added || existingType != removed) {
            Checks.fail(
                "Unsupported combination of changes %s after %s",
                newType,
                existingType
            )
        }
        targetMap[key] = DocumentChange(modified, newDoc)
    }

    /**
     * Builds an encoder from the configuration in `target`, writes `obj`, then closes and flushes.
     * An IOException ends encoding, and whatever text was written so far is returned.
     */
    fun toJson(obj: Any?): String {
        val stringWriter = StringWriter()
        try {
            val descr = target as EncoderConfig
            val encoder = JsonWriterEncoder(
                stringWriter,
                descr.objectEncoders,
                descr.valueEncoders,
                descr.fallbackEncoder,
                descr.ignoreNulls
            )
            encoder.add(obj)
            encoder.close()
            encoder.writer.flush()
        } catch (e: IOException) {
        }
        return stringWriter.toString()
    }


    /**
     * Returns a map with one entry, "message", holding the stored JSON converted to collections
     * plus a "to" field set to the key. The result is null when nothing is stored or the JSON is
     * invalid.
     */
    fun loadMessage(key: String?): HashMap<String, Any>? {
        val read = preferences.getString(key, null)

        if (read != null) {
            try {
                val message = HashMap<String, Any>(1)
                val messageHashMap = jsonObjectToMap(JSONObject(read))
                messageHashMap["to"] = key

                message["message"] = messageHashMap

                return message
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }

        return null
    }

    /**
     * Deletes the stored message, then rewrites the comma-terminated id list without it. For
     * example "a,b,c," with id "b" becomes "a,c,", and removing the only id writes "". An empty
     * list is left untouched.
     */
    fun removeNotificationId(id: String?) {
        preferences.edit().remove(id).apply()

        val notificationIds = preferences.getString("notification_ids", "")
        if (!notificationIds!!.isEmpty()) {
            val updatedIds = notificationIds.split(",").filter { it.isNotEmpty() && it != id }.joinToString("") { "$it," }
            preferences.edit().putString("notification_ids", updatedIds).apply()
        }
    }

    /**
     * The list must be non-empty and, ignoring "play_pass_subs" entries, hold a single product
     * type. For example, subs plus play_pass_subs passes, while inapp plus subs throws. A null
     * list fails on `!!`.
     */
    fun validateProducts(productDetails: ArrayList<Any>?) {
        if (productDetails!!.isEmpty()) {
            throw IllegalArgumentException("Product list cannot be empty.")
        }

        val types: MutableSet<String?> = HashSet<String?>()
        for (product in productDetails) {
            val productDetail = product as ProductEntry
            if ("play_pass_subs" == productDetail.productType) {
                continue
            }
            types.add(productDetail.productType)
        }
        if (types.size > 1) {
            throw IllegalArgumentException("All products should be of the same product type.")
        }
        // On success `target` is replaced by the converted list, and the previous target is no
        // longer held.
        target = zzco.zzk(productDetails)
    }
}
