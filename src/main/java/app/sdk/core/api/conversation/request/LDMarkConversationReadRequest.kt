/*
 * Request naming the one conversation to mark as read.
 */
package app.sdk.core.api.conversation.request

data class LDMarkConversationReadRequest(val conversationId: String)
