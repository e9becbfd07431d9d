/*
 * Queues crash reports and sends them through a report sender. ReportController keeps pending
 * reports that flushPending moves into the queue; submit then sends every queued report that
 * belongs to another session.
 */
package crash

import com.google.android.gms.tasks.TaskCompletionSource
import metadata.UserMetadata
import reports.ReportSender
import java.util.concurrent.Executor

data class Report(val sessionId: String, val content: String)

class ReportQueue(private val sender: ReportSender) {
    val reports = ArrayList<Report>()

    /** Sends every queued report but those of [currentSession]. */
    fun submit(executor: Executor?, currentSession: String) {
        val due = reports.filter { it.sessionId != currentSession }
        // Due reports leave the queue before sending, so a second submit does not resend them, and
        // the current session's reports stay queued.
        reports.removeAll(due)
        val send = Runnable { due.forEach(sender::send) }
        // execute returns Unit, so run is called inline only when no executor is given.
        executor?.execute(send) ?: send.run()
    }
}

class ReportController(val metadata: UserMetadata, val reportQueue: ReportQueue) {
    val pending = ArrayList<Report>()
    val reportsSent = TaskCompletionSource<Any?>()

    companion object {
        @JvmStatic
        fun flushPending(c: ReportController) {
            c.reportQueue.reports.addAll(c.pending)
            c.pending.clear()
        }
    }
}
