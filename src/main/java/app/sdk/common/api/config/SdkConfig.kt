package app.sdk.common.api.config

import app.sdk.core.api.model.contact.FriendProfile

/** The contact entry the other SDK parts use (implemented by LDContactManagerImpl). */
interface SdkConfig {
    suspend fun getUserProfileFromServer(userId: String): Result<FriendProfile>

    suspend fun refreshUserProfiles(userIds: List<String>): Result<List<FriendProfile>>
}
