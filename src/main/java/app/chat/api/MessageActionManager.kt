/*
 * Suspend actions on stored messages, each reporting its outcome as a Result<Unit>.
 */
package app.chat.api

import app.sdk.core.api.message.attachment.AttachmentLocalUri

/** Actions on stored messages of the current user. */
interface MessageActionManager {
    suspend fun updateAttachmentLocalUri(attachment: AttachmentLocalUri): Result<Unit>

    /**
     * Local delete takes a single local id, while the server delete takes a list of ids.
     */
    suspend fun deleteMessage(conversationId: String, localMessageId: String): Result<Unit>

    suspend fun deleteMessageFromServer(conversationId: String, messageIds: List<String>): Result<Unit>

    suspend fun markConversationRead(conversationId: String): Result<Unit>
}
