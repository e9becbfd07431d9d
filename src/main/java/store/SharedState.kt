/*
 * Tracks each collection id's parent paths and reports the transports of the active network.
 * checkStatus reads Globals.applicationContext, so that must be set first.
 */
package store

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import model.CollectionPath
import support.Globals

class SharedState(val kind: Int) {
    /** Collection id to the paths of its parents. */
    val entries = HashMap<String, HashSet<String>>()

    fun addParent(path: CollectionPath) {
        // Parents are kept in a set, so adding the same path twice stores it once.
        entries.getOrPut(path.id) { HashSet() }.add(path.parent)
    }

    /** The transports of the active network, or `none`. */
    fun checkStatus(): List<String> {
        val manager = Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no capabilities for the active network, the answer is none.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return listOf("none")
        // Names follow this fixed order, so wifi plus vpn gives [wifi, vpn], and capabilities with
        // none of these give [other].
        return listOf(TRANSPORT_WIFI to "wifi", TRANSPORT_ETHERNET to "ethernet", TRANSPORT_VPN to "vpn",
            TRANSPORT_CELLULAR to "mobile", TRANSPORT_BLUETOOTH to "bluetooth")
            .filter { capabilities.hasTransport(it.first) }.map { it.second }.ifEmpty { listOf("other") }
    }
}
