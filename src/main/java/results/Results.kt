/*
 * Defines how a call is answered, and keeps restoration data together with a slot for a get that
 * arrived before the data.
 */
package results

interface CallResult {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}

class RestorationData(var waitForData: Boolean) {
    var data: ByteArray? = null
    var dataRequested = false
    var dataReceived = false
    var pendingResult: CallResult? = null

    /** The engine's restoration data arrives; a parked get is answered with it. */
    fun receive(data: ByteArray?) {
        this.data = data
        dataReceived = true
        pendingResult?.success(pack(data))
        // Cleared after answering, so a later receive does not answer the same call twice.
        pendingResult = null
    }

    companion object {
        /**
         * The map always marks restoration as enabled and carries the array itself.
         */
        @JvmStatic
        fun pack(data: ByteArray?): HashMap<String, Any?> = hashMapOf("enabled" to true, "data" to data)
    }
}
