/*
 * Runs many of TaskRunnable's numbered kinds and several TypedHolder helpers synchronously on the
 * test thread and asserts each observable effect. The cases cover producers and callables
 * completing tasks or futures, one-shot deferred values, lazy collections, event delivery,
 * per-thread setup and a throttled executor. They also cover JSON conversion and encoding, a
 * messaging store backed by shared preferences, tagging auth results with their context, an index
 * of collection parents and the merging of document changes.
 */
package tasks

import android.os.Process
import android.os.StrictMode
import app.handlers.TypedHolder
import app.tasks.*
import auth.*
import authapi.AuthException
import com.google.android.gms.tasks.*
import completion.FutureHolder
import components.*
import concurrent.*
import core.*
import encoding.*
import events.*
import inject.ValueSource
import model.*
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import support.Globals
import java.util.concurrent.Callable
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class TaskJobsTest {
    private fun src(v: Any?) = object : ValueSource {
        override fun get() = v
    }

    @Test
    fun producerAndCallable() {
        val e = IllegalStateException()
        // Kind 0 completes the task with the producer's value or with the very exception it threw;
        // a null producer is expected to fail the task with NullPointerException.
        val tasks = listOf(ResultProducer { 1 }, ResultProducer { throw e }, null)
            .map { p -> TaskCompletionSource<Any?>().also { TaskRunnable(0, p, it).run() }.task }
        assertEquals(1, tasks[0].result)
        assertSame(e, tasks[1].exception)
        assertTrue(tasks[2].exception is NullPointerException)
        // Kind 6 fills a future; a throwing callable surfaces as the cause of the
        // ExecutionException from get.
        val (ok, bad) = listOf(Callable { 2 }, Callable { throw e }).map { c -> FutureHolder().also { TaskRunnable(6, c, it).run() }.future }
        assertEquals(2, ok.get())
        assertSame(e, runCatching { bad.get() }.exceptionOrNull()?.cause)
    }

    @Test
    fun deferredAndLazy() {
        val d = DeferredValue()
        val got = ArrayList<ValueSource>()
        d.handler = DeferredValue.Handler { got.add(it) }
        val s = src(1)
        TaskRunnable(2, d, s).run()
        // A second provide through kind 2 must throw, and must neither reach the handler nor
        // replace the delegate.
        val e = assertThrows(IllegalStateException::class.java) { TaskRunnable(2, d, src(2)).run() }
        assertEquals("provide() can be called only once.", e.message)
        assertEquals(listOf(s), got)
        assertSame(s, d.delegate)
        val c = LazyCollection()
        TaskRunnable(3, c, src(1)).run()
        // Kind 3 defers: values stays null until the first get(), after which later additions show
        // up in values directly.
        assertNull(c.values)
        assertEquals(listOf(1), c.get())
        TaskRunnable(3, c, src(2)).run()
        assertEquals(listOf(1, 2), c.values)
    }

    @Test
    fun eventAndThreadConfig() {
        var seen: Any? = null
        val p = EventPayload(1)
        // The executor here drops every runnable, yet the subscriber still sees the payload, so
        // kind 4 is expected to deliver on the calling thread.
        TaskRunnable(4, mapOf(EventSubscriber { seen = it } to Executor { }).entries.first(), p).run()
        assertSame(p, seen)
        val old = StrictMode.getThreadPolicy()
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        // Kind 5 applies the priority and StrictMode policy to the current thread before running
        // the body. The old policy is put back afterwards so that detectAll does not leak into
        // later tests on this thread.
        TaskRunnable(5, ThreadConfig(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable {
            seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}"
        }).run()
        StrictMode.setThreadPolicy(old)
        assertEquals("${Process.THREAD_PRIORITY_BACKGROUND} $policy", seen)
    }

    @Test
    fun throttledExecutor() {
        val queued = ArrayList<Runnable>()
        val log = ArrayList<Int>()
        // With limit 1, only one task is handed to the underlying executor at a time. The next one
        // is passed on only when the running one ends, even if it ends by throwing.
        val ex = ThrottledExecutor({ queued.add(it) }, 1)
        ex.execute { log.add(1); throw IllegalStateException() }
        ex.execute { log.add(2) }
        assertEquals(1, queued.size)
        assertThrows(IllegalStateException::class.java) { queued[0].run() }
        assertEquals(2, queued.size)
        queued[1].run()
        assertEquals(listOf(1, 2), log)
    }

    @Test
    fun jsonAndEncoding() {
        // Nested arrays and objects are expected to convert recursively into lists and maps.
        assertEquals(listOf(1, mapOf("a" to listOf("b"))), TypedHolder.jsonArrayToList(JSONArray("""[1,{"a":["b"]}]""")))
        assertEquals(mapOf("a" to mapOf("b" to listOf(listOf(2)))), TypedHolder.jsonObjectToMap(JSONObject("""{"a":{"b":[[2]]}}""")))
        val enc = mapOf<Class<*>, Encoder>(Pair::class.java to { o, e -> e.add("x", (o as Pair<*, *>).first); e.add("y", o.second) })
        // The last EncoderConfig argument decides null fields: true omits y, giving {"x":1}, while
        // false writes "y":null.
        assertEquals(listOf("""{"x":1}""", """{"x":1,"y":null}"""),
            listOf(true, false).map { TypedHolder(EncoderConfig(enc, mapOf(), { _, _ -> }, it), 0).toJson(1 to null) })
    }

    @Test
    fun messagingStore() {
        Globals.applicationContext = RuntimeEnvironment.getApplication()
        // notification_ids is a comma-terminated id list, and "x" holds malformed JSON so the
        // failing read can be checked.
        Globals.applicationContext.getSharedPreferences("io.flutter.plugins.firebase.messaging", 0).edit()
            .putString("a", """{"n":{"k":1}}""").putString("x", "{").putString("notification_ids", "a,b,").commit()
        // Cleared so that getInstance builds a new instance over the preferences just written.
        TypedHolder.instance = null
        val h = TypedHolder.getInstance()
        // A stored message is expected back wrapped under "message", with "to" set to its id.
        assertEquals(mapOf("message" to mapOf("n" to mapOf("k" to 1), "to" to "a")), h.loadMessage("a"))
        assertNull(h.loadMessage("x"))
        // Removing "a" is expected to drop its stored message and turn "a,b," into "b,".
        h.removeNotificationId("a")
        assertNull(h.loadMessage("a"))
        assertEquals("b,", h.preferences.getString("notification_ids", null))
    }

    @Test
    fun authContext() {
        // With context "c", a successful result gains that context and a failed task's
        // AuthException is tagged with it; a null context returns the very same task.
        val ok = TypedHolder(AuthRequest("c"), 0).then(Tasks.forResult<Any?>(AuthResultHolder("u", "i", null))) as Task<*>
        val r = ok.result as AuthResultHolder
        assertEquals(listOf("u", "i", "c"), listOf(r.user, r.additionalInfo, r.context))
        val e = AuthException("no")
        assertSame(e, (TypedHolder(AuthRequest("c"), 0).then(Tasks.forException<Any?>(e)) as Task<*>).exception)
        assertEquals("c", e.context)
        val t = Tasks.forResult<Any?>(1)
        assertSame(t, TypedHolder(AuthRequest(null), 0).then(t))
    }

    @Test
    fun collectionParentsAndGet() {
        val h = TypedHolder(8)
        h.addCollectionParent(CollectionPath("p1", "c"))
        h.addCollectionParent(CollectionPath("p2", "c"))
        val parents = h.getCollectionParents("c")
        assertEquals(setOf("p1", "p2"), parents.toSet())
        (parents as MutableList<*>).clear()
        assertEquals(2, h.getCollectionParents("c").size)
        assertEquals(emptyList<Any>(), h.getCollectionParents("x"))
        val app = RuntimeEnvironment.getApplication()
        // Kind 2 is expected to return the application itself, and kind 5 over a kind-0 holder its
        // package name.
        assertSame(app, TypedHolder(app, 2).get())
        assertEquals(app.packageName, TypedHolder(TypedHolder(app, 0), 5).get())
    }

    @Test
    fun mergeChange() {
        // The two documents share a key and differ only by index, so the result shows which
        // change's document survived.
        val d = List(2) { Document(DocumentKey("k")) }
        // Each key is the earlier and the later change type. Each value is the surviving type with
        // its document index, empty when the pair cancels out, or "fail". For example, ADDED then
        // MODIFIED stays ADDED with document 1, and MODIFIED then REMOVED becomes REMOVED with
        // document 0.
        mapOf("MODIFIED MODIFIED" to "MODIFIED 1", "ADDED MODIFIED" to "ADDED 1", "ADDED REMOVED" to "",
            "MODIFIED REMOVED" to "REMOVED 0", "REMOVED ADDED" to "MODIFIED 1", "METADATA REMOVED" to "REMOVED 1",
            "ADDED METADATA" to "ADDED 1", "ADDED ADDED" to "fail").forEach { (pair, want) ->
            val (a, b) = pair.split(" ").map { ChangeType.valueOf(it) }
            val h = TypedHolder(0)
            h.mergeChange(DocumentChange(a, d[0]))
            // An illegal pair such as ADDED twice is expected to make mergeChange throw an
            // AssertionError, recorded as "fail".
            val got = try {
                h.mergeChange(DocumentChange(b, d[1]))
                (h.target as Map<*, *>).values.joinToString { it as DocumentChange; "${it.type} ${d.indexOf(it.document)}" }
            } catch (e: AssertionError) {
                "fail"
            }
            // The pair is the assertion message, so a failure names the case.
            assertEquals(pair, want, got)
        }
    }
}
