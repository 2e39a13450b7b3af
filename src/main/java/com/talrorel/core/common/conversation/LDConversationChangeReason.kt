/*
 * Reasons a conversation change is reported, from new messages to deletion.
 */
package com.talrorel.core.common.conversation

enum class LDConversationChangeReason { NEW_MESSAGE, LAST_MESSAGE, UNREAD, PIN, ARCHIVE, CLEARED, DELETED }
