package com.talrorel.core.impl.contact

import app.log.Logger
import com.talrorel.core.common.contact.LDFriendRelationChangeReason

/**
 * Where contact changes are announced. No public contact listener exists in the SDK yet, so each
 * change is logged for the app's log pipeline.
 */
internal object LDContactEventCenter {
    private const val TAG = "ContactEvents"

    fun notifyFriendRelationChanged(reason: LDFriendRelationChangeReason) {
        Logger.debug(TAG, "friend relations changed reason=$reason")
    }

    fun notifyFriendOnlineIdsChanged(onlineIds: Set<String>) {
        Logger.debug(TAG, "friends online count=${onlineIds.size}")
    }

    fun notifyContactNotificationChanged(userIds: Set<String>) {
        Logger.debug(TAG, "contact notification changed ids=$userIds")
    }

    fun notifyCurrentUserProfileChanged(userId: String) {
        Logger.debug(TAG, "current user profile changed id=$userId")
    }

    fun notifyFriendProfileChanged(userIds: List<String>) {
        Logger.debug(TAG, "friend profiles changed ids=$userIds")
    }
}
