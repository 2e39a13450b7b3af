package com.miveza.mh.support

import shared.sdk.core.api.model.ConversationInfo

object ImConversationUtils {
    /** The IM user a conversation is with; null for none. */
    fun targetIdOf(conversation: ConversationInfo): String? = conversation.targetId.trim().takeIf { it.isNotEmpty() }
}
