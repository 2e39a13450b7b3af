/*
 * Stamps a blacklist change with the current wall-clock time and applies it.
 */
package com.talrorel.core.impl.contact

internal suspend fun LDContactRepository.checkFriendBlacklistAction(
    userId: String,
    blocked: Boolean
) {
    val now = System.currentTimeMillis()
    updateFriendBlacklist(userId, blocked, now)
}
