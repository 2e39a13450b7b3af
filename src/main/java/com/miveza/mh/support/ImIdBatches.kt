package com.miveza.mh.support

import shared.sdk.core.api.model.ConversationInfo

object ImIdBatches {
    /** Ids per business API lookup: getuserbyimid answers one user, which ImChatModel caches under the id it asked for. */
    private const val IDS_PER_LOOKUP = 1

    /** The conversations' user ids, at most [size] (and [IDS_PER_LOOKUP]) at a time, each batch joined by ",". */
    fun batch(conversations: List<ConversationInfo>, size: Int): List<String> =
        conversations.mapNotNull { ImConversationUtils.targetIdOf(it) }.distinct().chunked(minOf(size, IDS_PER_LOOKUP)).map { it.joinToString(",") }
}
