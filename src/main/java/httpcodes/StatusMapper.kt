/*
 * Maps HTTP status codes to call error codes; only the listed statuses match, each exactly, and
 * every other status becomes UNKNOWN.
 */
package httpcodes

import functions.ErrorCode

class StatusMapper {
    companion object {
        @JvmStatic
        fun fromHttpStatus(status: Int): ErrorCode = when (status) {
            // Exact matches only: 502 or 418 fall through to UNKNOWN, while 503 gives UNAVAILABLE.
            200 -> ErrorCode.OK
            400 -> ErrorCode.INVALID_ARGUMENT
            401 -> ErrorCode.UNAUTHENTICATED
            403 -> ErrorCode.PERMISSION_DENIED
            404 -> ErrorCode.NOT_FOUND
            409 -> ErrorCode.ABORTED
            429 -> ErrorCode.RESOURCE_EXHAUSTED
            499 -> ErrorCode.CANCELLED
            500 -> ErrorCode.INTERNAL
            501 -> ErrorCode.UNIMPLEMENTED
            503 -> ErrorCode.UNAVAILABLE
            504 -> ErrorCode.DEADLINE_EXCEEDED
            else -> ErrorCode.UNKNOWN
        }
    }
}
