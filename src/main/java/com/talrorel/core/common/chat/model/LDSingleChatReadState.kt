package com.talrorel.core.common.chat.model

/** Delivery/read state of a one-to-one message as seen by its sender. */
enum class LDSingleChatReadState { UNKNOWN, DELIVERED, READ }
