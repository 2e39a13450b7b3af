/*
 * Tracks the SDK's authentication phase in a state flow and answers user-identity questions from
 * SdkSessionState. beginAuthentication marks AUTHENTICATING, and onLoginSucceeded resets per-login
 * state before marking ONLINE. refreshAuthState lowers those phases to LOCAL_READY or NONE.
 * runWhenReady either runs a callback now or parks it under the linked user id.
 */
package com.talrorel.core.impl.session

import app.session.state.AccountState
import app.session.state.SdkSessionState
import app.store.state.MessageStorageRegistry
import app.transfer.upload.state.ScopeStatusStore
import com.talrorel.core.impl.chat.runtime.LDChatStateSyncCoordinator
import com.talrorel.core.impl.contact.LDContactEventCenter
import com.talrorel.core.impl.protocol.receive.LDAckAwaiter
import com.talrorel.core.impl.protocol.receive.LDProtocolAuthAwaiter
import com.talrorel.core.impl.storage.message.migration.LDLegacyDataMigrator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.util.concurrent.atomic.AtomicReference

object LDSdkSessionCoordinator {
    val authState: MutableStateFlow<LDSdkAuthState> = MutableStateFlow(LDSdkAuthState.NONE)

    /** The session id of the last successful login (LOGIN_RESPONSE user.sessionId); null after logout. */
    val sessionId = AtomicReference<String?>(null)

    fun currentSessionId(): String? = sessionId.get()

    fun getCurrentUserId(): String? = SdkSessionState.currentUserId()

    fun getSessionUserId(): String? {
        return when (val state = SdkSessionState.state.value) {
            AccountState.Empty -> null
            is AccountState.Pending -> state.userId
            is AccountState.Active -> state.userId
        }
    }

    /**
     * Maps the id through linkedUserIdFor and compares the result with the current user; an
     * unlinked or null id gives false.
     */
    fun isCurrentUser(userId: String?): Boolean {
        val linkedUserId = SdkSessionState.linkedUserIdFor(userId) ?: return false
        return SdkSessionState.currentUserId() == linkedUserId
    }

    fun observeReadyUserId(): Flow<String?> {
        return SdkSessionState.state.asStateFlow().map { state ->
            (state as? AccountState.Active)?.userId
        }.distinctUntilChanged()
    }

    fun refreshAuthState() {
        // Only ONLINE and AUTHENTICATING are lowered; any other state is left as it is.
        if (authState.value == LDSdkAuthState.ONLINE || authState.value == LDSdkAuthState.AUTHENTICATING) {
            authState.value = if (getCurrentUserId() == null) LDSdkAuthState.NONE else LDSdkAuthState.LOCAL_READY
        }
    }

    fun beginAuthentication(userId: String?) {
        // A blank id becomes null and links nothing, so " u1 " links as "u1", and it links only
        // when it differs from the session user.
        val normalizedUserId = userId?.trim()?.takeIf { it.isNotEmpty() }
        if (normalizedUserId != null && normalizedUserId != getSessionUserId()) {
            SdkSessionState.link(normalizedUserId)
        }
        authState.value = LDSdkAuthState.AUTHENTICATING
    }

    fun onLoginSucceeded(userId: String?) {
        // Clears awaiters, sequence caches, upload scope status and friend online ids before
        // linking, so state from before this login is not reused for the new user.
        LDAckAwaiter.clear()
        LDProtocolAuthAwaiter.reset()
        LDChatStateSyncCoordinator.clearSeqCaches()
        ScopeStatusStore.state.value = emptyMap()
        LDContactEventCenter.notifyFriendOnlineIdsChanged(emptySet())
        SdkSessionState.link(userId)
        MessageStorageRegistry.setOwner(userId)
        LDLegacyDataMigrator.instance.migrate(userId)
        authState.value = LDSdkAuthState.ONLINE
    }

    fun runWhenReady(localUserId: String?, callback: () -> Unit) {
        // An unlinked id drops the callback. Otherwise the id is mapped to its linked id and back,
        // and the callback runs at once only if that round trip equals the current user.
        val expectedRemoteUserId = SdkSessionState.linkedUserIdFor(localUserId) ?: return
        val expectedLocalUserId = SdkSessionState.linkedUserIdFor(expectedRemoteUserId)
        if (expectedLocalUserId != null && expectedLocalUserId == SdkSessionState.currentUserId()) {
            callback()
            return
        }
        // Not ready yet: keep the callback until the linked user becomes current.
        synchronized(SdkSessionState) {
            // The SdkSessionState lock keeps getOrPut and add together, so concurrent callers do
            // not lose entries.
            SdkSessionState.pendingCallbacks
                .getOrPut(expectedRemoteUserId) { mutableListOf() }
                .add(callback)
        }
    }
}
