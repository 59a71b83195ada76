/*
 * Checks that NetworkMonitor's isOnline tracks the callbacks it registers on ConnectivityManager,
 * beginning from the capabilities present when the monitor is built.
 */
package com.valbelor.player.data.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    @Test fun followsTheSystemCallbacks() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        // The active network gets the internet capability before the monitor exists, so the first
        // recorded value is true.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(network, internet)
        val monitor = NetworkMonitor(app)
        val seen = mutableListOf(monitor.isOnline.value)
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        seen += monitor.isOnline.value
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        seen += monitor.isOnline.value
        // Capabilities without the internet entry turn isOnline false even though the network
        // itself was never lost.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance()) }
        seen += monitor.isOnline.value
        assertEquals(listOf(true, false, true, false), seen)
    }
}
