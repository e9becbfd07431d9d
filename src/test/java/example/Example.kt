/*
 * Runs one Robolectric pass that sets a call handler on the connectivity channel of a DartRunner,
 * sends two calls from its Dart end and prints each reply, then runs one task on a single-thread
 * executor and prints its result.
 */
package example

import app.handlers.TypedHolder
import app.tasks.ResultProducer
import app.tasks.TaskRunnable
import calls.CallChannel
import channels.JsonCallCodec
import com.google.android.gms.tasks.TaskCompletionSource
import engine.DartRunner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import results.CallResult
import store.SharedState
import support.Globals
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Plays the hosts' part: the engine's Dart side calls two channels, and an executor runs a task. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Prefixing every outcome with the channel name keeps the replies of the two channels apart in
     * the output.
     */
    private fun printer(channel: String) = object : CallResult {
        override fun success(result: Any?) = println("$channel: success $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$channel: error $errorCode $errorMessage")
        override fun notImplemented() = println("$channel: not implemented")
    }

    @Test
    fun run() {
        Globals.applicationContext = RuntimeEnvironment.getApplication()
        val runner = DartRunner()
        TypedHolder(runner)
        CallChannel(runner, "connectivity", JsonCallCodec.INSTANCE, null).setCallHandler(TypedHolder(SharedState(5), 1))
        // Sent from the Dart end, so the call reaches whatever handler the platform end registered
        // for this channel; with none, DartRunner answers null.
        CallChannel(runner.dart, "flutter/navigation", JsonCallCodec.INSTANCE, null)
            .sendCall("pushRouteInformation", mapOf("location" to "/home"), printer("flutter/navigation"))
        CallChannel(runner.dart, "connectivity", JsonCallCodec.INSTANCE, null).sendCall("check", null, printer("connectivity"))

        val completion = TaskCompletionSource<Any?>()
        val executor = Executors.newSingleThreadExecutor()
        // Kind 0 completes the source with the producer's value, here "produced on " plus the
        // executor thread's name.
        executor.execute(TaskRunnable(0, ResultProducer { "produced on " + Thread.currentThread().name }, completion))
        executor.shutdown()
        // Waiting for termination first matters because Task.getResult throws while the task is
        // still incomplete.
        executor.awaitTermination(10, TimeUnit.SECONDS)
        println("task: " + completion.task.result)
    }
}
