/*
 * Request that sets or clears the archived flag of one conversation.
 */
package app.sdk.core.api.conversation.request

data class LDSetConversationArchivedRequest(val conversationId: String, val isArchived: Boolean)
