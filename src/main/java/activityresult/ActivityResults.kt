/*
 * Holds an activity's result code with its optional intent, and a callback that receives an
 * untyped result.
 */
package activityresult

import android.content.Intent

class ActivityOutcome(val resultCode: Int, val data: Intent?)

fun interface ResultCallback {
    fun onResult(activityResult: Any?)
}
