/*
 * Runs crash-report jobs through TaskRunnable by numeric kind, against a temporary folder for
 * session files, a single-thread disk executor and the process-wide DeliveryRuntime. Because that
 * runtime is shared, its event and schedule lists are cleared each time a test instance is built,
 * so assertions see only the current test's traffic.
 */
package reporting

import app.handlers.TypedHolder
import app.tasks.TaskRunnable
import common.AppSettings
import common.ValueHolder
import crash.Report
import crash.ReportController
import crash.ReportQueue
import io.flutter.plugin.editing.ReportControllerHolder
import metadata.UserMetadata
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reports.ReportSender
import scheduling.DeliveryPriority
import storage.MetadataStore
import transport.DeliveryContext
import transport.DeliveryRuntime
import workers.BackgroundWorkers
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val disk = Executors.newSingleThreadExecutor()
    private val context = DeliveryContext("b")
    private val runtime = DeliveryRuntime.current().apply { events.clear(); scheduler.scheduled.clear() }
    /**
     * Lazy, so tmp.root is read only after the TemporaryFolder rule has created the folder;
     * property initializers run before rules apply.
     */
    private val metadata by lazy { UserMetadata("s1", MetadataStore(tmp.root), BackgroundWorkers(disk)) }
    private val controller by lazy {
        ReportController(metadata, ReportQueue(ReportSender(ValueHolder(2, false, context))))
    }

    @Test
    fun userIdIsTrimmedCutAndWrittenOnce() {
        val reporter = Reporter(controller)
        val file = File(tmp.root, "s1/user")
        TaskRunnable(12, reporter, "  id  ").run()
        // Waiting on an empty job flushes the single-thread disk executor, so the write the
        // reporter queued has finished before the file is read.
        disk.submit {}.get()
        assertEquals("id", file.readText())
        file.delete()
        // Setting the same id again is expected to skip the write, so the deleted file stays
        // absent.
        TaskRunnable(12, reporter, "id").run()
        disk.submit {}.get()
        assertFalse(file.exists())
        // An 1100-character id is expected to be cut to 1024 characters.
        TaskRunnable(12, reporter, "x".repeat(1100)).run()
        disk.submit {}.get()
        assertEquals("x".repeat(1024), file.readText())
    }

    @Test
    fun listIsWrittenToTheSession() {
        TaskRunnable(14, metadata, listOf("a", 1)).run()
        val read = JSONArray(File(tmp.root, "s1/list").readText())
        assertEquals(listOf<Any>("a", 1), List(read.length(), read::get))
    }

    @Test
    fun cachedReportsAreSentWithSettingsOnly() {
        val old = Report("s0", "r0")
        val current = Report("s1", "r1")
        controller.pending.addAll(listOf(old, current))
        val holder = TypedHolder(ReportControllerHolder(controller), 0)
        // Null settings are expected to leave both cached reports pending and the sent signal
        // incomplete.
        holder.then(null as Any?)
        assertEquals(2, controller.pending.size)
        assertFalse(controller.reportsSent.task.isComplete)
        // With settings, the report from the earlier session s0 goes straight to the transport,
        // while the current session's report is queued.
        holder.then(AppSettings())
        assertTrue(controller.pending.isEmpty())
        assertEquals(listOf(context to old), runtime.events)
        assertEquals(listOf(current), controller.reportQueue.reports)
        assertTrue(controller.reportsSent.task.isComplete)
    }

    @Test
    fun uploadIsScheduledAndLatchReleasedEvenOnFailure() {
        val latch = CountDownLatch(1)
        // Kind 99 is expected to schedule one upload at HIGHEST priority with attempt 1 and to
        // count the latch down.
        TaskRunnable(99, ReportSender(ValueHolder(2, false, context)), latch).run()
        assertEquals(listOf(context.atPriority(DeliveryPriority.HIGHEST) to 1), runtime.scheduler.scheduled)
        assertEquals(0, latch.count)
        val failing = CountDownLatch(1)
        // Without a delivery context nothing new is scheduled, yet the latch must still be
        // released.
        TaskRunnable(99, ReportSender(ValueHolder(2, false)), failing).run()
        assertEquals(1, runtime.scheduler.scheduled.size)
        assertEquals(0, failing.count)
    }

    @Test
    fun settingsValueIsKeptWithFlagFalse() {
        val store = SettingsStore().apply { setValue("x", true) }
        // Kind 11 is expected to replace the value set above and leave the flag false.
        TaskRunnable(11, store, "v").run()
        assertEquals("v", store.value)
        assertFalse(store.flag)
    }
}
