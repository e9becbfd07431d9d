/*
 * Provides thread settings, a future completed through set and setException, and an executor that
 * queues tasks and hands them to a delegate while semaphore permits last.
 */
package concurrent

import android.os.StrictMode
import app.tasks.TaskRunnable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore

class ThreadConfig(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)

class TaskFuture : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)
    fun setException(e: Throwable) = completeExceptionally(e)
}

/** Runs at most [permits] tasks at once on [delegate]. */
class ThrottledExecutor(private val delegate: Executor, permits: Int) : Executor {
    val permits = Semaphore(permits)
    private val queue = ConcurrentLinkedQueue<Runnable>()

    override fun execute(command: Runnable) {
        // Each command is queued wrapped together with this executor, then a drain is tried at
        // once.
        queue.add(TaskRunnable(7, this, command))
        scheduleNext()
    }

    fun scheduleNext() {
        while (permits.tryAcquire()) {
            // An empty queue gives back the permit just taken and ends the drain; with 2 permits
            // and 3 queued tasks, two are handed over and the third waits for a permit.
            val next = queue.poll() ?: return permits.release()
            delegate.execute(next)
        }
    }
}
