/*
 * Runs one of several deferred actions, chosen by the integer kind given at construction. Kinds 0
 * to 16 each have their own branch, and any other value falls through to the report-sender branch.
 * Each branch casts payload and argument to the types it expects, so a kind paired with the wrong
 * objects throws ClassCastException. The branches complete tasks and futures, send Flutter
 * platform-channel messages, hand values to deferred or lazy holders, run wrapped work under
 * thread settings or a permit, and store user data. The runnable holds no mutable state of its
 * own; all state lives in the payload objects.
 */
package app.tasks

import android.os.Process
import android.os.StrictMode
import callbacks.ReplyCallback
import com.google.android.gms.tasks.TaskCompletionSource
import com.unity3d.services.store.core.api.Store
import completion.FutureHolder
import components.DeferredValue
import components.LazyCollection
import concurrent.ThreadConfig
import concurrent.ThrottledExecutor
import dispatch.Dispatcher
import events.EventPayload
import events.EventSubscriber
import functions.ResultHandler
import handlers.MessageHandler
import inject.ValueSource
import io.flutter.plugin.platform.UserIdWriter
import maps.MapsCodec
import maps.TilePoint
import metadata.UserMetadata
import org.json.JSONObject
import plugin.ErrorNotifier
import replies.Reply
import reporting.Reporter
import reporting.SettingsStore
import reports.ReportSender
import scheduling.DeliveryPriority
import storage.ValueSanitizer
import tiles.TileRequest
import transport.DeliveryContext
import transport.DeliveryRuntime
import util.ArrayUtils
import webview.ReplyHandler
import webview.ScriptChannel
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

/**
 * Runnable that performs one of several deferred actions, selected by [kind].
 */
class TaskRunnable(
    val kind: Int,
    val payload: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val completion = argument as TaskCompletionSource<Any?>
                val producer = payload as ResultProducer?
                try {
                    // A null producer throws NullPointerException inside the try, so it also ends
                    // up in setException; either way the completion source is always settled.
                    completion.setResult(producer!!.produce())
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            1 -> {
                val request = payload as TileRequest
                val controller = request.controller
                // Zoom is widened to Long before it goes into the message list.
                val zoom = request.zoom.toLong()
                val api = controller.api
                val channelName =
                    "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile" + api.channelSuffix
                val codec = MapsCodec.INSTANCE
                val messenger = api.messenger
                val channel = MessageChannel(messenger, channelName, codec, null)
                // The message list is ordered as overlay id, then point, then zoom, and the reply
                // is handled by ReplyCallback.
                val point = argument as TilePoint?
                channel.send(
                    ArrayList(listOf(controller.overlayId, point, zoom)),
                    ReplyCallback(17, request, channelName)
                )
            }

            2 -> {
                val deferred = payload as DeferredValue
                val source = argument as ValueSource?
                if (deferred.delegate === DeferredValue.EMPTY) {
                    // Under the lock, the pending handler is taken and cleared and the delegate is
                    // set, so a later call sees a non-EMPTY delegate and throws; the handler is
                    // notified after the lock is released.
                    val handler = synchronized(deferred) {
                        val pending = deferred.handler
                        deferred.handler = null
                        deferred.delegate = source
                        pending
                    }
                    handler.onAvailable(source)
                } else {
                    throw IllegalStateException("provide() can be called only once.")
                }
            }

            3 -> {
                val collection = payload as LazyCollection
                val source = argument as ValueSource
                // Holding the collection's lock keeps a source from slipping between the null
                // check and a concurrent change to values: before values exist, sources are
                // queued; afterwards each source is resolved at once with get().
                synchronized(collection) {
                    val values = collection.values
                    if (values == null) {
                        collection.sources.add(source)
                    } else {
                        values.add(source.get())
                    }
                }
            }

            4 -> {
                // Only the key of the map entry is used, as the subscriber; the entry's value is
                // ignored.
                val subscriber = (payload as Map.Entry<*, *>).key as EventSubscriber
                subscriber.onEvent(argument as EventPayload?)
            }

            5 -> {
                val config = payload as ThreadConfig
                // The priority and the optional StrictMode policy apply to the current thread
                // before the wrapped runnable runs, so that runnable executes under them.
                Process.setThreadPriority(config.priority)
                val threadPolicy = config.threadPolicy
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy)
                }
                (argument as Runnable).run()
            }

            6 -> {
                val callable = payload as Callable<*>
                val future = (argument as FutureHolder).future
                try {
                    // This is the same pattern as kind 0 but for a Callable: its result or its
                    // exception goes into the holder's future.
                    future.set(callable.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }

            7 -> {
                val runnable = argument as Runnable?
                val executor = payload as ThrottledExecutor
                val semaphore = executor.permits
                try {
                    runnable!!.run()
                } finally {
                    semaphore.release()
                    executor.scheduleNext()
                }
            }

            8 -> {
                // The call is forwarded to the Reply held as the outer reply's delegate.
                val reply = (payload as Reply).delegate as Reply
                reply.reply(argument)
            }

            9 -> {
                payload as ErrorNotifier
                val channel = payload.channel
                // If the channel is null, nothing is sent; the JSON object is sent as its string
                // form.
                channel?.sendCall("notifyError", (argument as JSONObject).toString(), null)
            }

            10 -> {
                Store.a(payload as Int?, argument as String?)
            }

            11 -> {
                payload as SettingsStore
                payload.setValue(
                    argument as String?, false)
            }

            12 -> {
                val reporter = payload as Reporter
                val value = argument as String?
                val userMetadata = reporter.controller.metadata
                // The value is sanitized with a limit of 1024 before comparison, so the stored
                // identifier is the sanitized form.
                val sanitized = ValueSanitizer.sanitize(1024, value)
                val atomicMarkableReference = userMetadata.identifier
                synchronized(atomicMarkableReference) {
                    val markedValue = atomicMarkableReference.reference
                    // Setting the same id twice returns from run on the second call, skipping the
                    // disk write; a new value is stored with its mark set to true.
                    if (sanitized == markedValue) {
                        return
                    }
                    atomicMarkableReference.set(sanitized, true)
                }
                // The disk write is submitted after the lock is released.
                userMetadata.workers.diskWriter.submit(UserIdWriter(userMetadata, 5))
            }

            13 -> {
                val resultHandler = ResultHandler(6)
                val args = arrayOfNulls<Any>(2)
                val channel = payload as ScriptChannel
                val api = channel.api
                args[0] = channel
                // The arguments are the channel followed by the message string, sent to the
                // JavaScriptChannel postMessage channel.
                args[1] = argument as String
                val binding = api.registrar
                val codec = binding.codec()
                val messenger = binding.value
                MessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null)
                    .send(ArrayUtils.toList(args), ReplyHandler(resultHandler, 15))
            }

            14 -> {
                payload as UserMetadata
                // The list is written under the metadata's session id.
                payload.store.writeList(payload.sessionId, argument as List<*>?)
            }

            15 -> {
                Dispatcher.dispatch(payload as Dispatcher?, argument as HashMap<*, *>?)
            }

            16 -> {
                MessageHandler.handleMessage(payload as MessageHandler?, argument as String?)
            }

            else -> {
                val sender = payload as ReportSender
                try {
                    val binding = sender.transport
                    val context = (binding.value as DeliveryContext).atPriority(DeliveryPriority.HIGHEST)
                    // Any failure while scheduling at HIGHEST priority is swallowed, and the latch
                    // is still counted down afterwards, so a thread waiting on it is released
                    // either way.
                    DeliveryRuntime.current().scheduler.schedule(context, 1)
                } catch (e: Exception) {
                    // Failures are ignored.
                }
                (argument as CountDownLatch).countDown()
            }
        }
    }
}
