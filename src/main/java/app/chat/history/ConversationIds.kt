package app.chat.history

/**
 * The conversation each UI owner has in the foreground; the most recently bound owner is on top
 * of [ownerStack], and its conversation is the foreground one. Changed under [lock].
 */
object ConversationIds {
    val lock = Any()
    val conversationByOwner: MutableMap<String, String> = HashMap()
    val ownerStack: MutableList<String> = ArrayList()

    fun bind(owner: String, conversationId: String) {
        synchronized(lock) {
            conversationByOwner[owner] = conversationId
            ownerStack.removeAll { it == owner }
            ownerStack.add(owner)
        }
    }

    fun currentForegroundConversationId(): String? =
        synchronized(lock) { ownerStack.lastOrNull()?.let { conversationByOwner[it] } }

    fun isForegroundConversation(conversationId: String): Boolean =
        conversationId.isNotBlank() && currentForegroundConversationId() == conversationId
}
