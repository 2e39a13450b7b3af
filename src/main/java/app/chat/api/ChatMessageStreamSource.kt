package app.chat.api

/** The current chat session's source; LDCurrentChatSessionAgent implements it. */
interface ChatMessageStreamSource
