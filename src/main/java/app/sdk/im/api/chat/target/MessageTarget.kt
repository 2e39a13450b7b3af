package app.sdk.im.api.chat.target

/** Which conversation a query or a send is about. */
sealed class MessageTarget {
    abstract val conversationId: String

    /** A single chat with [userId]; its local conversation id is the peer's user id. */
    data class Chat(val userId: String) : MessageTarget() {
        override val conversationId: String
            get() = userId
    }
}
