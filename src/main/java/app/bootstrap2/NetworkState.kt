package app.bootstrap2

/** hasConnected: some activity is started; isConnected: some activity is resumed (see ActivityTracker). */
data class NetworkState(
    val hasConnected: Boolean,
    val isConnected: Boolean,
)
