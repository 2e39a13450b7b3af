package app.helper.ext

import app.util.ContactHelper
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat.ChatMessageType
import com.talrorel.core.common.chat.payload.LDShareCardType

/** A URL trimmed; blank gives null. */
fun String?.normalizeUrl(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/** A failure detail trimmed; blank gives null (ContactHelper.normalize). */
fun sanitizeDetail(detail: String?): String? = ContactHelper.normalize(detail)

/** Every share card travels as a SHARE_CARD chat message. */
fun LDShareCardType.toMessageType(): Int = ChatMessageType.SHARE_CARD.number
