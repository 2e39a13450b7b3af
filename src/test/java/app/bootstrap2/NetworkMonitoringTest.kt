/*
 * Checks how NetworkStateHolder reflects the SDK's monitors under Robolectric. The first test
 * registers an ActivityTracker and drives a real Activity through start, resume, pause and stop,
 * reading the two NetworkState flags after each step. The second test feeds NetworkMonitorCallback
 * a validated Wi-Fi network with little downstream bandwidth, then reports it unavailable, and
 * reads the snapshot and isConnected after each call.
 */
package app.bootstrap2

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.talrorel.core.impl.bootstrap.LDSdkNetworkQuality
import com.talrorel.core.impl.bootstrap.LDSdkNetworkTransportType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J11: activity lifecycle and default-network changes as the SDK's monitors publish them. */
@RunWith(RobolectricTestRunner::class)
class NetworkMonitoringTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun activityLifecycleDrivesTheForegroundFlags() {
        val tracker = ActivityTracker()
        // Counts of other tests' activities (the app's SDK start registers a tracker too) are cleared.
        NetworkMonitor.startedCount.set(0); NetworkMonitor.resumedCount.set(0); NetworkStateHolder.stateFlow.value = NetworkState(false, false)
        // The tracker is registered only after the counters and state are reset, so its callbacks
        // start from zero.
        app.registerActivityLifecycleCallbacks(tracker)
        try {
            Robolectric.buildActivity(Activity::class.java).use { controller ->
                controller.create().start()
                // After start without resume, only hasConnected is set.
                assertEquals(NetworkState(hasConnected = true, isConnected = false), NetworkStateHolder.stateFlow.value)
                controller.resume()
                // Once resumed, both flags are true.
                assertEquals(NetworkState(hasConnected = true, isConnected = true), NetworkStateHolder.stateFlow.value)
                controller.pause().stop()
                // Pausing and stopping clears both flags again.
                assertEquals(NetworkState(hasConnected = false, isConnected = false), NetworkStateHolder.stateFlow.value)
            }
        } finally {
            // Unregistering in finally keeps this tracker from receiving later tests' activity
            // callbacks, even when an assertion fails.
            app.unregisterActivityLifecycleCallbacks(tracker)
        }
    }

    @Test
    fun defaultNetworkChangesBecomeSnapshots() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The callback gets Robolectric's system ConnectivityManager.
        val callback = NetworkMonitorCallback(connectivity)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // 500 kbps downstream on validated Wi-Fi is expected to rate as POOR.
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(500)

        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities)
        val snapshot = NetworkStateHolder.snapshotFlow.value
        assertEquals(LDSdkNetworkTransportType.WIFI, snapshot.transport)
        assertEquals(LDSdkNetworkQuality.POOR, snapshot.quality)
        assertTrue(snapshot.validated)
        assertTrue(NetworkStateHolder.isConnected())

        // Losing the network turns the snapshot to OFFLINE and makes isConnected false, replacing
        // the earlier Wi-Fi state.
        callback.onUnavailable()
        assertEquals(LDSdkNetworkQuality.OFFLINE, NetworkStateHolder.snapshotFlow.value.quality)
        assertFalse(NetworkStateHolder.isConnected())
    }
}
