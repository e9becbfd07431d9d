/*
 * Checks, under Robolectric, the jobs that TypedHolder and TaskRunnable perform for different
 * targets: passing a billing result to a receiver and finishing the activity, validating product
 * types, storing a loaded ad, answering consent success, recording a store message, and defaulting
 * and range-checking heatmap settings. Each test builds the target, runs it through TypedHolder or
 * TaskRunnable, and asserts on the state that the target exposes afterwards.
 */
package billing

import activityresult.ActivityOutcome
import adcache.AdCache
import adformats.LoadedAd
import adloading.AdRequestKey
import adtasks.AdLoadTask
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import app.handlers.TypedHolder
import app.tasks.TaskRunnable
import com.android.billingclient.api.ProxyBillingActivityV2
import com.unity3d.services.store.core.api.Store
import heatmap.HeatmapBuilder
import heatmap.HeatmapDefaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import results.CallResult

@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    @Test
    fun billingResultReachesReceiverAndFinishes() {
        val got = ArrayList<Any?>()
        // RESULT_OK expects no log under the activity's tag, and RESULT_CANCELED expects one.
        for ((code, logs) in listOf(Activity.RESULT_OK to 0, Activity.RESULT_CANCELED to 1)) {
            val activity = Robolectric.buildActivity(ProxyBillingActivityV2::class.java).create().get()
            activity.d = object : ResultReceiver(null) {
                override fun onReceiveResult(c: Int, data: Bundle?) {
                    got.add(c to data?.getString("k"))
                }
            }
            // Logs are cleared each round so that the count covers only this result.
            ShadowLog.clear()
            TypedHolder(activity, 0).onResult(ActivityOutcome(code, Intent().putExtra("RESPONSE_CODE", 0).putExtra("k", "v")))
            assertEquals(logs, ShadowLog.getLogsForTag("ProxyBillingActivityV2").size)
            assertTrue(activity.isFinishing)
        }
        // RESULT_OK is -1, yet both rounds deliver 0, so the code the receiver gets matches the
        // RESPONSE_CODE extra rather than the activity's result code.
        assertEquals(listOf(0 to "v", 0 to "v"), got)
    }

    @Test
    fun validateProductsChecksTypes() {
        val holder = TypedHolder(null, 0)
        // An empty list, and a list mixing inapp with subs, are both rejected.
        assertThrows(IllegalArgumentException::class.java) { holder.validateProducts(arrayListOf()) }
        assertThrows(IllegalArgumentException::class.java) {
            holder.validateProducts(arrayListOf(ProductEntry("inapp"), ProductEntry("subs")))
        }
        val list = arrayListOf<Any>(ProductEntry("subs"), ProductEntry("play_pass_subs"))
        holder.validateProducts(list)
        assertEquals(list, holder.target)
        // The stored target equals the list but refuses additions.
        assertThrows(UnsupportedOperationException::class.java) { (holder.target as MutableList<Any?>).add(null) }
    }

    @Test
    fun adConsentAndStoreJobs() {
        val cache = AdCache()
        val ad = LoadedAd()
        TypedHolder(AdLoadTask(cache, AdRequestKey("id"), ad), 0).onAdLoaded()
        assertSame(ad, cache.loadedAds["id"])
        val answers = ArrayList<Any?>()
        TypedHolder(object : CallResult {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(c: String, m: String?, d: Any?) { answers.add(c) }
            override fun notImplemented() { answers.add(0) }
        }, 0).onConsentInfoUpdateSuccess()
        // Exactly one success with null, and neither an error nor a not-implemented answer.
        assertEquals(listOf(null), answers)
        // Store.received is shared, so it is emptied before the message is recorded.
        Store.received.clear()
        TaskRunnable(10, 7, "msg").run()
        assertEquals(listOf(7 to "msg"), Store.received)
    }

    @Test
    fun heatmapDefaultsAndCheckedSetters() {
        val holder = TypedHolder(22)
        val b = holder.target as HeatmapBuilder
        // A fresh builder from kind 22 starts at radius 20, opacity 0.7 and intensity 0.
        assertEquals(listOf(20, 0.7, 0.0), listOf(b.radius, b.opacity, b.intensity))
        assertSame(HeatmapDefaults.DEFAULT_GRADIENT, b.gradient)
        // Radius 9 and 51 and opacity -0.1 and 1.1 are refused, as is an empty point list, while
        // 50 and 0.0 are accepted below.
        for (r in listOf(9, 51)) assertThrows(IllegalArgumentException::class.java) { holder.setRadius(r) }
        for (a in listOf(-0.1, 1.1)) assertThrows(IllegalArgumentException::class.java) { holder.setOpacity(a) }
        assertThrows(IllegalArgumentException::class.java) { holder.setPoints(arrayListOf<Any>()) }
        holder.setRadius(50)
        holder.setOpacity(0.0)
        holder.setPoints(arrayListOf(1))
        assertEquals(listOf(50, 0.0, listOf(1)), listOf(b.radius, b.opacity, b.points))
    }
}
