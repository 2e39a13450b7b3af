package com.talrorel.core.impl.client

import app.store.state.MessageStorageRegistry
import com.talrorel.core.impl.session.LDSdkSessionCoordinator

/**
 * Copies a setting the server accepted into the current user's row of ld_user_profile (1 = on,
 * 0 = off); null leaves that column as it is. Without a current user or a stored profile nothing
 * is written.
 */
internal suspend fun mirrorCurrentUserProfileSettings(allowFriendAdd: Boolean?, showOnlineStatus: Boolean?) {
    val userId = LDSdkSessionCoordinator.getCurrentUserId() ?: return
    val dao = MessageStorageRegistry.getDatabase(MessageStorageRegistry.normalizeOwner(userId)).userProfileDao()
    val profile = dao.getById(userId) ?: return
    dao.upsert(
        profile.copy(
            allowFriendAdd = allowFriendAdd?.let { if (it) 1 else 0 } ?: profile.allowFriendAdd,
            showOnlineStatus = showOnlineStatus?.let { if (it) 1 else 0 } ?: profile.showOnlineStatus,
            localUpdatedAt = System.currentTimeMillis(),
        )
    )
}
