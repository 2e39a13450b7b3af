/*
 * Emits the current user's profile stream: a single null when uid is null, otherwise every profile
 * value the manager's Flow gives for that uid.
 */
package com.talrorel.core.impl.contact

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import app.sdk.core.api.model.contact.FriendProfile

/**
 * `observeCurrentUserProfile` 的转换函数。
 *
 * @param uid 当前用户 id；为 null 时发出 `null`，否则转发 [LDUserProfileManagerImpl] 的画像 Flow。
 */
internal suspend fun FlowCollector<FriendProfile?>.observeCurrentUserProfileTransform(
    uid: String?,
) {
    val source: Flow<FriendProfile?> = if (uid == null) {
        flowOf(null)
    } else {
        LDUserProfileManagerImpl.observeUserProfile(uid)
    }
    emitAll(source)
}
