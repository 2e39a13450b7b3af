/*
 * Request naming the one conversation whose history is to be cleared.
 */
package app.sdk.core.api.conversation.request

data class LDClearConversationHistoryRequest(val conversationId: String)
