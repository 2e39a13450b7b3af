package app.message.outgoing

import app.chat.outgoing.SendMessageEvent

/** The send events under the name the scheduled-run listener uses. */
typealias OutgoingMessageEvent = SendMessageEvent
