package app.chat.history

/** Builds the server's conversation id of a single chat: `d:` and the two user ids, sorted, joined by `_`. */
object ConversationIdBuilder {
    fun buildConvId(conversationId: String, ownerUserId: String): String {
        val peer = conversationId.trim()
        val owner = ownerUserId.trim()
        if (peer.isEmpty() || owner.isEmpty()) return ""
        // A local id that is already scoped is the server id itself.
        if (peer.startsWith("d:") || peer.startsWith("g:")) return peer
        return "d:" + listOf(peer, owner).sorted().joinToString("_")
    }
}
