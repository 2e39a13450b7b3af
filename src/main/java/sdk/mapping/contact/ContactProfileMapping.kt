package sdk.mapping.contact

import app.sdk.core.api.model.contact.FriendProfile
import sdk.im.client.core.storage.db.contact.entity.ContactProfile

/** The stored profile row as the SDK hands it out. */
fun ContactProfile.toFriendProfile(): FriendProfile =
    FriendProfile(userId = userId, nickname = nickname, avatarUrl = avatar, signature = signature)

/** The profile fields that differ from [updated]; with no stored row every field counts as changed. */
fun ContactProfile?.diffFields(updated: ContactProfile): Set<String> = buildSet {
    if (this@diffFields?.nickname != updated.nickname) add("nickname")
    if (this@diffFields?.avatar != updated.avatar) add("avatar")
    if (this@diffFields?.signature != updated.signature) add("signature")
    if (this@diffFields?.status != updated.status) add("status")
}
