package com.talrorel.core.common.chat.model

/** Send state of an outgoing message. */
enum class LDSendStatus { PENDING, SENDING, SENT, FAILED, CANCELED }
