package com.talrorel.core.common.chat.payload

/** State of the message a reply quotes. */
enum class LDQuoteMessageState { NORMAL, DELETED, REVOKED }
