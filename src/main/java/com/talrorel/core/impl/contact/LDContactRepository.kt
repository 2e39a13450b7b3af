package com.talrorel.core.impl.contact

/**
 * Blocks or unblocks userId, passing localUpdatedAt through unchanged.
 */
suspend fun LDContactRepository.updateFriendBlacklist(
    userId: String,
    blocked: Boolean,
    localUpdatedAt: Long
) {
    // The last two parameters of updateBlacklistState keep their default values
    updateBlacklistState(userId, blocked, localUpdatedAt)
}
