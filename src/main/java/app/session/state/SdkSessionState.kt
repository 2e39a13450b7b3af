package app.session.state

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The session user. link() makes a user the current (ready) one and runs the callbacks queued for
 * it by LDSdkSessionCoordinator.runWhenReady.
 */
object SdkSessionState {
    val state = MutableStateFlow<AccountState>(AccountState.Empty)
    val pendingCallbacks: MutableMap<String, MutableList<() -> Unit>> = mutableMapOf()

    fun currentUserId(): String? = (state.value as? AccountState.Active)?.userId

    fun linkedUserIdFor(userId: String?): String? = userId?.trim()?.takeIf { it.isNotEmpty() }

    fun link(userId: String?) {
        val id = linkedUserIdFor(userId)
        state.value = if (id == null) AccountState.Empty else AccountState.Active(id)
        val callbacks = if (id == null) null else synchronized(this) { pendingCallbacks.remove(id) }
        callbacks?.forEach { it() }
    }
}
