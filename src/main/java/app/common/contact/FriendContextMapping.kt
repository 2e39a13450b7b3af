package app.common.contact

import app.client.data.local.store.friend.model.FriendRecord
import app.sdk.core.api.model.contact.FriendContext
import app.sdk.core.api.model.contact.FriendProfile

/** A stored friend relation as a public friend context (no profile yet). */
fun FriendRecord.toFriendContext(): FriendContext =
    FriendContext(userId = friendId, remark = remark, status = status, isBlocked = isBlocked, isDeleted = isDeleted)

/** A relation row whose friend id is blank cannot be shown. */
val FriendRecord.isInvalidContactUserId: Boolean
    get() = friendId.isBlank()

/** The relation (or a bare context for [userId]) with [profile] attached; null when both are absent. */
fun mergeWithProfile(userId: String, context: FriendContext?, profile: FriendProfile?): FriendContext? {
    if (context == null && profile == null) return null
    return (context ?: FriendContext(userId = userId)).copy(profile = profile)
}
