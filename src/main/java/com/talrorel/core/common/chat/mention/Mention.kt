package com.talrorel.core.common.chat.mention

/** A user mentioned (@) in a message. */
data class Mention(val userId: String, val nickname: String)
