/*
 * Syncs online status for the given user ids through the online manager under the friends scope
 * and returns its result.
 */
package com.talrorel.core.impl.contact

import app.transfer.upload.state.OnlineScope
import com.talrorel.core.impl.online.LDOnlineManagerImpl

object LDContactPresenceService {
    suspend fun syncFriendOnline(uids: List<String>): Result<Unit> {
        return LDOnlineManagerImpl.syncOnline(scope = OnlineScope.friends, userIds = uids)
    }
}
