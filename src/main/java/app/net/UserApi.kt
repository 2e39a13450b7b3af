/*
 * User endpoints: search by a nullable account, update the current profile, and set the
 * allow-friend-add flag.
 */
package app.net

import app.transfer.upload.result.UploadResult
import lib.sdk.core.common.network.model.user.UserProfile
import lib.sdk.core.common.network.model.user.UserSearchResult

interface UserApi {
    suspend fun searchUser(account: String?): UploadResult<UserSearchResult>
    suspend fun updateCurrentUserProfile(profile: UserProfile): UploadResult<Unit>
    suspend fun allowFriendAdd(allow: Boolean): UploadResult<Boolean>
}
