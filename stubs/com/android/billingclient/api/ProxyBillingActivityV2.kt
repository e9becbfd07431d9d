// Stand-in for the billing library's proxy activity: it only holds the receiver [d] that the billing result goes to.
package com.android.billingclient.api

import android.app.Activity
import android.os.ResultReceiver

class ProxyBillingActivityV2 : Activity() {
    var d: ResultReceiver? = null
}
