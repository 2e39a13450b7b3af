package app.sdk.core.impl.message.init

import com.talrorel.core.impl.protocol.model.OutgoingMessage

/** A protocol event kept for the session user it arrived for. */
data class UserEvent(val userId: String, val event: OutgoingMessage)
