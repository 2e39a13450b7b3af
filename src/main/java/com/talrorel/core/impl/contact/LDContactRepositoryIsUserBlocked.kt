/*
 * Blank ids and users with no stored relation count as not blocked.
 */
package com.talrorel.core.impl.contact

internal suspend fun LDContactRepository.isUserBlocked(userId: String): Boolean {
    if (userId.isBlank()) {
        return false
    }
    val relation = friendDao.getRelation(userId)
    return relation?.let { isBlockedUser(it) } ?: false
}
