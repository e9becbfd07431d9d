// Stand-in for the ad SDK's store API: keeps each (id, message) it is given.
package com.unity3d.services.store.core.api

class Store {
    companion object {
        @JvmField
        val received = ArrayList<Pair<Int?, String?>>()

        @JvmStatic
        fun a(id: Int?, message: String?) {
            received.add(id to message)
        }
    }
}
