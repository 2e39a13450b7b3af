package com.miveza.mh.support

import shared.sdk.core.api.model.ConversationInfo

object ImIdBatches {
    /** The conversations' user ids, [size] at a time, each batch joined by ",". */
    fun batch(conversations: List<ConversationInfo>, size: Int): List<String> =
        conversations.mapNotNull { ImConversationUtils.targetIdOf(it) }.distinct().chunked(size).map { it.joinToString(",") }
}
