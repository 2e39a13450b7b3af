/*
 * Sends each setting change to its manager and, only on success, updates the profile copy, passing
 * null for the setting it left untouched.
 */
package com.talrorel.core.impl.client

import app.sdk.base.internal.store.settings.FriendAddSetting
import com.talrorel.core.impl.online.LDOnlineManagerImpl
import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl

/**
 * Writes runtime settings and mirrors successful changes into the current user profile.
 */
internal object LDRuntimeSettingsService {
    suspend fun updateAllowFriendAdd(allow: Boolean): Result<Unit> {
        val result = LDSettingsManagerImpl.updateAllowFriendAdd(FriendAddSetting(allow))
        // A failed write skips mirroring and returns the manager's failure unchanged to the
        // caller.
        if (result.isSuccess) {
            mirrorCurrentUserProfileSettings(allow, null)
        }
        return result
    }

    suspend fun updateMyOnlineVisibility(visible: Boolean): Result<Unit> {
        val result = LDOnlineManagerImpl.updateMyOnlineVisibility(visible)
        if (result.isSuccess) {
            mirrorCurrentUserProfileSettings(null, visible)
        }
        return result
    }
}
