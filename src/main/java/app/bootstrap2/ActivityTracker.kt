/*
 * Counts started and resumed activities in NetworkMonitor's shared counters and reports only the
 * edges to NetworkStateHolder. The first start calls updateMetered(true) and the last stop calls
 * updateMetered(false), while the first resume and the last pause do the same through
 * updateConnected. start() in SdkBootstrap registers it once.
 */
package app.bootstrap2

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        // Only the 0-to-1 step reports, so a second started activity raises the count to 2 and
        // sends nothing.
        if (NetworkMonitor.startedCount.incrementAndGet() == 1) {
            NetworkStateHolder.updateMetered(true)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (NetworkMonitor.resumedCount.incrementAndGet() == 1) {
            NetworkStateHolder.updateConnected(true)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        val value = NetworkMonitor.resumedCount.decrementAndGet()
        // Clamping keeps an unmatched pause, such as one from an activity resumed before this
        // tracker was registered, from leaving the count at -1. A count of -1 would swallow the
        // next resume's true.
        val remaining = if (value < 0) 0 else value
        NetworkMonitor.resumedCount.set(remaining)
        if (remaining == 0) {
            NetworkStateHolder.updateConnected(false)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val value = NetworkMonitor.startedCount.decrementAndGet()
        // Same clamp as in onActivityPaused, applied to the started count.
        val remaining = if (value < 0) 0 else value
        NetworkMonitor.startedCount.set(remaining)
        if (remaining == 0) {
            NetworkStateHolder.updateMetered(false)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
