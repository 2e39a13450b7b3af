/*
 * Request that sets or clears the pinned flag of one conversation.
 */
package app.sdk.core.api.conversation.request

data class LDSetConversationPinnedRequest(val conversationId: String, val isPinned: Boolean)
