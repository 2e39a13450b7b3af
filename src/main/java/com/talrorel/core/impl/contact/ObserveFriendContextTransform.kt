package com.talrorel.core.impl.contact

import app.common.contact.mergeWithProfile
import app.sdk.core.api.model.contact.FriendContext
import app.sdk.core.api.model.contact.FriendProfile

/**
 * Combines one friend context and nullable profile snapshot into a public friend context.
 *
 * @param normalizedUserId Contact user id being observed.
 */
internal class ObserveFriendContextTransform(
    private val normalizedUserId: String,
) {

    /**
     * Combines the latest friend context and profile cache state.
     *
     * @param record Current friend context, or `null`.
     * @param profile Cached profile snapshot, or `null`.
     * @return Complete friend context or `null` when neither source has data.
     */
    suspend operator fun invoke(
        record: FriendContext?,
        profile: FriendProfile?,
    ): FriendContext? {
        // Null is returned only when both sources are empty. A profile without a friend context,
        // or a context without a profile, still goes through the merge.
        return if (record == null && profile == null) {
            null
        } else {
            mergeWithProfile(normalizedUserId, record, profile)
        }
    }
}
