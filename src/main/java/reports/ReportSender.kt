/*
 * Sends each report through the current delivery runtime, using the DeliveryContext that the
 * transport holder must already hold.
 */
package reports

import common.ValueHolder
import crash.Report
import transport.DeliveryContext
import transport.DeliveryRuntime

class ReportSender(val transport: ValueHolder) {
    fun send(report: Report) = DeliveryRuntime.current().send(transport.value as DeliveryContext, report)
}
