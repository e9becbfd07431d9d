/*
 * Aliases the value channel as a message channel, and declares a callback that produces an untyped
 * result on demand.
 */
package app.tasks

typealias MessageChannel = messaging.ValueChannel

fun interface ResultProducer {
    fun produce(): Any?
}
