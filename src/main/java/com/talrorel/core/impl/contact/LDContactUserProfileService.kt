/*
 * Wraps LDUserProfileManagerImpl in Result-returning calls that read, refresh and update user
 * profiles. Reads of the current user take the id from ContactHelper and go to the local store.
 * Bulk refreshes ask the server one uid at a time. An update is checked first and then sent
 * through the network user API. The sent fields are merged with the stored profile, saved, and
 * read back. During an update, errors come back as Result failures, except coroutine cancellation,
 * which is rethrown.
 */
package com.talrorel.core.impl.contact

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import app.util.ContactHelper
import app.sdk.core.api.model.contact.FriendProfile
import sdk.im.client.api.model.update.ProfileUpdate
import lib.sdk.core.common.network.model.user.UserProfile as UpdateProfileRequest
import app.transfer.upload.result.UploadResult
import java.util.concurrent.CancellationException

internal object LDContactUserProfileService {
    suspend fun currentUserProfile(): Result<FriendProfile?> {
        // A missing id or an all-whitespace id becomes blank after trimming, and the result is
        // success(null), not a failure.
        val uid = ContactHelper.currentUserId()?.trim().orEmpty()
        if (uid.isBlank()) return Result.success(null)
        return getUserProfileFromLocal(uid)
    }

    suspend fun getUserProfileFromLocal(uid: String): Result<FriendProfile?> = runCatching {
        LDUserProfileManagerImpl.getUserProfileFromLocal(uid)
    }

    suspend fun getUserProfileFromServer(uid: String): Result<FriendProfile?> =
        LDUserProfileManagerImpl.getUserProfileFromServer(uid)

    suspend fun refreshCurrentUserProfile(): Result<FriendProfile?> =
        LDUserProfileManagerImpl.refreshCurrentUserProfile()

    suspend fun refreshUserProfiles(uids: Collection<String>): Result<List<FriendProfile>> = runCatching {
        val normalizedUids = uids.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // Returning here leaves the whole function, because runCatching is inline. An input like
        // [" a", "a", ""] is reduced to ["a"] before any server call.
        if (normalizedUids.isEmpty()) return Result.success(emptyList())
        // A uid whose server call fails or returns null is dropped, so the list can be shorter
        // than the number of distinct uids.
        normalizedUids.mapNotNull { uid -> LDUserProfileManagerImpl.getUserProfileFromServer(uid).getOrNull() }
    }

    suspend fun updateCurrentUserProfile(update: ProfileUpdate): Result<FriendProfile?> {
        val nickname = update.nickname?.trim()
        // A null field means "leave unchanged". A field that is present but blank, such as "  ",
        // trims to "" and is rejected.
        if (update.nickname != null && nickname.isNullOrEmpty()) {
            return Result.failure(LDSdkException(LDSdkError.INVALID_ARGUMENT, "nickname is blank"))
        }
        val avatarUrl = update.avatarUrl?.trim()
        if (update.avatarUrl != null && avatarUrl.isNullOrEmpty()) {
            return Result.failure(LDSdkException(LDSdkError.INVALID_ARGUMENT, "avatarUrl is blank"))
        }
        // Signature is neither trimmed nor checked for blank, so an empty signature alone is
        // enough to pass this check.
        if (nickname == null && update.signature == null && avatarUrl == null) {
            return Result.failure(LDSdkException(LDSdkError.INVALID_ARGUMENT, "no current user profile fields"))
        }

        val uid = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))
        return try {
            val api = LDSdkNetworkApiImpl.userApi
            val response = api.updateCurrentUserProfile(
                UpdateProfileRequest(
                    userId = uid,
                    nickname = nickname,
                    signature = update.signature,
                    avatar = avatarUrl,
                ),
            )
            // The failure is thrown so that the catch below turns it into Result.failure with
            // NETWORK_REQUEST_FAILED.
            if (response is UploadResult.Failure) {
                throw LDSdkException(
                    LDSdkError.NETWORK_REQUEST_FAILED,
                    response.message,
                )
            }

            // 未提交的字段沿用本地已有画像
            val current = LDUserProfileManagerImpl.getUserProfileFromLocal(uid)
            // Nickname falls back to an empty string when there is no local profile. Region,
            // starred and isBlocked come only from the local copy.
            val profile = FriendProfile(
                userId = uid,
                nickname = nickname ?: current?.nickname.orEmpty(),
                avatarUrl = avatarUrl ?: current?.avatarUrl,
                signature = update.signature ?: current?.signature,
                region = current?.region,
                starred = current?.starred,
                isBlocked = current?.isBlocked,
            )
            LDUserProfileManagerImpl.saveUserProfile(uid, profile)
            // 重新读取不到时返回刚写入的画像
            Result.success(LDUserProfileManagerImpl.getUserProfileFromLocal(uid) ?: profile)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine stops instead of the cancellation
            // being reported as a failed update.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
