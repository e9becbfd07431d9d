/*
 * Answers every navigation call with success(null), whatever its method or arguments.
 */
package navigation

import channels.CallHandler
import channels.MethodInvocation
import results.CallResult

class NavigationCallHandler : CallHandler {
    override fun onCall(call: MethodInvocation, result: CallResult) = result.success(null)
}
