package com.talrorel.core.common.chat.payload

/** Content of a share-card message. */
data class LDShareCardPayload(
    val cardType: LDShareCardType,
    val id: String,
    val title: String,
    val content: String,
    val avatar: String,
)
