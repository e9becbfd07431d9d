// Stand-in for the billing library's internal helpers: reading a billing result from an intent, logging, and
// immutable list copies.
package com.google.android.gms.internal.play_billing

import android.content.Intent
import android.util.Log
import java.util.Collections

/** A billing result: [a] is its response code. */
class zze(val a: Int) {
    companion object {
        /** The intent's RESPONSE_CODE; 6 (error) when there is no intent or code. */
        @JvmStatic
        fun zzf(intent: Intent?, tag: String) = zze(intent?.getIntExtra("RESPONSE_CODE", 6) ?: 6)

        @JvmStatic
        fun zzl(tag: String, message: String) {
            Log.w(tag, message)
        }
    }
}

class zzco {
    companion object {
        @JvmStatic
        fun zzk(items: Collection<*>): List<*> = Collections.unmodifiableList(ArrayList(items))
    }
}
