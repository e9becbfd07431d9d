/*
 * Holds one TaskFuture, created with the holder, for completing a result later.
 */
package completion

import concurrent.TaskFuture

class FutureHolder {
    val future = TaskFuture()
}
