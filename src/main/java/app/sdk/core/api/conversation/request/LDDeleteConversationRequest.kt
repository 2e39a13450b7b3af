/*
 * Request naming the one conversation to delete.
 */
package app.sdk.core.api.conversation.request

data class LDDeleteConversationRequest(val conversationId: String)
