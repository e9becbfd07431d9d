// Stand-in for the report transport's upload service: keeps each event and each upload it is asked for.
package transport

class DeliveryRuntime {
    val events = ArrayList<Pair<DeliveryContext, Any?>>()
    val scheduler = Scheduler()

    /**
     * Only records it; the real runtime queues events for upload.
     */
    fun send(context: DeliveryContext, event: Any?) {
        events.add(context to event)
    }

    class Scheduler {
        val scheduled = ArrayList<Pair<DeliveryContext, Int>>()

        fun schedule(context: DeliveryContext, attempt: Int) {
            scheduled.add(context to attempt)
        }
    }

    companion object {
        private val runtime = DeliveryRuntime()

        @JvmStatic
        fun current() = runtime
    }
}
