// Stand-in for the phone's join of the repeater's Wi-Fi hotspot, which this machine can't make:
// it answers the NetworkCallback that the app registered with Robolectric's ConnectivityManager,
// as the system does once the user confirms (available) or cancels (unavailable). The Network it
// hands over opens its connections on this machine's own network, which Robolectric's can't.
package com.evdetra.otaworkbench.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.Shadows.shadowOf

class WifiHotspot(private val context: Context) {
    private val network = object : Network(4242) {
        override fun openConnection(url: URL): URLConnection = url.openConnection()
    }

    fun answer(available: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Answers every registered callback; the system answers only those whose request the
        // network matches.
        shadowOf(cm).networkCallbacks.toList().forEach { if (available) it.onAvailable(network) else it.onUnavailable() }
    }
}
