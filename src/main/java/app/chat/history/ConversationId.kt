package app.chat.history

/** A history batch's delivery state: the server conversation id and the delivered seq. */
data class ConversationId(val conversationId: String, val seq: Long)

/** A history batch's read state: [userId] read up to [readSeq]; [targetUserId] is the batch entry's extra. */
data class ReadReceipt(val userId: String, val readSeq: Long, val targetUserId: String?)
