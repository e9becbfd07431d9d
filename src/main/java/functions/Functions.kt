/*
 * Describes callable-function failures: an exception with a message, error code and details, the
 * codes themselves, a stream callback for messages or such errors, and a result handler that drops
 * its result.
 */
package functions

class CallException(message: String, val code: ErrorCode, val details: Any?) : Exception(message)

enum class ErrorCode {
    OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, PERMISSION_DENIED, RESOURCE_EXHAUSTED,
    ABORTED, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, UNAUTHENTICATED
}

interface StreamCallback {
    fun onMessage(message: String)
    fun onError(exception: CallException)
}

/** The pigeon callback that ignores its result. */
class ResultHandler(val kind: Int) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {}
}
