package com.talrorel.core.common.chat.model

/** Message type of a chat message as the SDK exposes it. */
enum class LDChatMessageType { TEXT, IMAGE, VIDEO, AUDIO, FILE, EMOJI, SHARE_CARD, CUSTOM, UNKNOWN }
