package com.talrorel.core.impl.contact

import sdk.im.client.core.storage.db.contact.entity.ContactProfile

// ld_user_profile keeps nickname, avatar and signature; remark lives on the friend relation, and gender, muted, starred
// and a sync version have no column, so the profile repository's rows read them as absent.
internal fun ContactProfile(
    userId: String,
    nickname: String,
    remark: String?,
    avatarUrl: String?,
    signature: String?,
    gender: Int?,
    isMuted: Boolean?,
    isStarred: Boolean?,
    syncVersion: Long,
    updatedAt: Long,
) = ContactProfile(userId = userId, nickname = nickname, avatar = avatarUrl, signature = signature, localUpdatedAt = updatedAt)

internal val ContactProfile.remark: String? get() = null
internal val ContactProfile.avatarUrl: String? get() = avatar
internal val ContactProfile.gender: Int? get() = null
internal val ContactProfile.isMuted: Boolean? get() = null
internal val ContactProfile.isStarred: Boolean? get() = null
internal val ContactProfile.syncVersion: Long get() = 0L
