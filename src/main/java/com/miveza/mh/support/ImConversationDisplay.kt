package com.miveza.mh.support

import core.im.chat.data.ImCache
import shared.sdk.core.api.model.ConversationInfo

object ImConversationDisplay {
    /** The business nickname of the conversation's user when looked up, else its IM id. */
    fun titleOf(conversation: ConversationInfo): String {
        val target = ImConversationUtils.targetIdOf(conversation) ?: return conversation.conversationId
        return ImCache.userOf(target)?.nickname?.takeIf { it.isNotEmpty() } ?: target
    }

    /** Business users carry no avatar: the default image shows. */
    fun avatarOf(conversation: ConversationInfo): String? = null
}
