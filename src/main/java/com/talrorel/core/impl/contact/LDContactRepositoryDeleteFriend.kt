/*
 * Deleting a friend soft-deletes the relation, keeping the row with status Deleted and the deleted
 * flag set, then hides that user's conversation with the same local timestamp.
 */
package com.talrorel.core.impl.contact

import com.talrorel.core.impl.network.model.friend.LDFriendStatus

internal suspend fun LDContactRepository.deleteFriendAction(
    friendId: String,
    localUpdatedAt: Long
) {
    friendDao.updateStatus(
        friendId = friendId,
        status = LDFriendStatus.Deleted.rawValue,
        isDeleted = true,
        localUpdatedAt = localUpdatedAt
    )
    conversationRepository.updateUserHiddenState(
        userId = friendId,
        hidden = true,
        localUpdatedAt = localUpdatedAt
    )
}
