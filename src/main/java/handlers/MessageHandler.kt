/*
 * Forwards a message string as success to a stored call result; a null handler throws
 * NullPointerException.
 */
package handlers

import results.CallResult

class MessageHandler(val result: CallResult) {
    companion object {
        @JvmStatic
        fun handleMessage(h: MessageHandler?, message: String?) = h!!.result.success(message)
    }
}
