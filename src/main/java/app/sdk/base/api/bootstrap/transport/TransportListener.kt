package app.sdk.base.api.bootstrap.transport

import com.talrorel.core.common.event.AppEvent

/** A listener registered through TransportInfo.addListener; told of network changes and SDK push events. */
interface TransportListener {
    fun onNetworkChanged(connected: Boolean) {}

    fun onPushEvent(event: AppEvent) {}
}
