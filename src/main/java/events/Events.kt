/*
 * Wraps any value, null included, as a payload; the subscriber is lambda-friendly and may receive
 * a null event.
 */
package events

class EventPayload(val data: Any?)

fun interface EventSubscriber {
    fun onEvent(event: EventPayload?)
}
