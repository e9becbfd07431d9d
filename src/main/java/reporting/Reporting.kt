/*
 * A reporter bound to a report controller, and a store whose value and flag are only ever set
 * together.
 */
package reporting

import crash.ReportController

class Reporter(val controller: ReportController)

class SettingsStore {
    var value: String? = null
        private set
    var flag = false
        private set

    fun setValue(value: String?, flag: Boolean) {
        this.value = value
        this.flag = flag
    }
}
