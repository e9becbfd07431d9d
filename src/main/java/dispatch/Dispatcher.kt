/*
 * Forwards an event map as success to a stored call result; a null dispatcher throws
 * NullPointerException.
 */
package dispatch

import results.CallResult

class Dispatcher(val result: CallResult) {
    companion object {
        @JvmStatic
        fun dispatch(d: Dispatcher?, event: HashMap<*, *>?) = d!!.result.success(event)
    }
}
