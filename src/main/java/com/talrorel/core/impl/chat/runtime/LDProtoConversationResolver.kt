package com.talrorel.core.impl.chat.runtime

/**
 * Maps the server's conversation ids to local ones. A single chat `d:<a>_<b>` is stored under the
 * peer's user id; a group `g:<id>` and an unscoped id stay as they are.
 */
object LDProtoConversationResolver {
    enum class ReadCursorTarget { LOCAL, REMOTE }

    data class ReadCursorResolution(val conversationId: String, val targetUserId: String?, val target: ReadCursorTarget)

    /** Null when the id is blank or a single chat that does not include [currentUserId]. */
    fun resolveConversationId(currentUserId: String, convId: String): String? {
        val owner = currentUserId.trim()
        val id = convId.trim()
        if (id.isEmpty()) return null
        if (!id.startsWith("d:")) return id
        val members = id.removePrefix("d:").split('_').filter { it.isNotBlank() }
        if (owner !in members) return null
        return members.firstOrNull { it != owner } ?: owner
    }

    /** Whose read cursor a receipt by [targetUserId] moves: the owner's own (LOCAL) or the peer's (REMOTE). */
    fun resolveReadCursorTarget(ownerId: String, convId: String, targetUserId: String): ReadCursorTarget? {
        val reader = targetUserId.trim()
        return when {
            reader.isEmpty() -> null
            reader == ownerId.trim() -> ReadCursorTarget.LOCAL
            reader == convId.trim() -> ReadCursorTarget.REMOTE
            else -> null
        }
    }
}
