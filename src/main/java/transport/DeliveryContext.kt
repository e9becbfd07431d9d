/*
 * Names a delivery backend and priority; atPriority returns a copy and leaves the original
 * unchanged.
 */
package transport

import scheduling.DeliveryPriority

data class DeliveryContext(val backend: String, val priority: DeliveryPriority = DeliveryPriority.DEFAULT) {
    fun atPriority(priority: DeliveryPriority) = copy(priority = priority)
}
