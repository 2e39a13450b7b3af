/*
 * A singleton implementing SdkConfig that gathers contact operations behind one entry point and
 * delegates each call to a separate service: profiles, presence, notifications and friend
 * requests, friendships, the blacklist, and the settings manager for no-disturb flags. It holds no
 * state of its own, so calls can be made in any order and their results come straight from the
 * services. Most methods forward their arguments unchanged or wrap them in a request object. Only
 * the server profile lookup and the remark update add logic of their own.
 */
package com.talrorel.core.impl.contact

import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl
import app.sdk.common.api.config.SdkConfig
import app.sdk.core.api.model.contact.FriendProfile
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import sdk.contact.api.model.friend.request.DeleteFriendRequest
import sdk.contact.api.model.friend.request.FriendRemarkUpdate
import sdk.contact.api.model.friend.request.FriendRequest
import sdk.im.client.api.model.update.ProfileUpdate
import app.sdk.base.internal.store.settings.FriendNoDisturbSetting
import kotlin.coroutines.cancellation.CancellationException

/**
 * @Description 联系人管理类
 */
object LDContactManagerImpl : SdkConfig {

    /**
     * The local lookup returns whatever the service gives, including a missing profile, unlike
     * getUserProfileFromServer, which turns a missing profile into an error.
     */
    suspend fun getUserProfileFromLocal(userId: String) =
        LDContactUserProfileService.getUserProfileFromLocal(userId)

    suspend fun currentUserProfile() =
        LDContactUserProfileService.currentUserProfile()

    /**
     * mapCatching turns a success holding null into a failure with USER_PROFILE_EMPTY, since the
     * exception thrown inside it is caught. A failure from the service passes through unchanged,
     * so callers only ever get a non-null profile on success.
     */
    override suspend fun getUserProfileFromServer(userId: String): Result<FriendProfile> {
      return  LDContactUserProfileService.getUserProfileFromServer(userId)
          .mapCatching { it ?: throw LDSdkException(LDSdkError.USER_PROFILE_EMPTY) }
    }

    override suspend fun refreshUserProfiles(userIds: List<String>): Result<List<FriendProfile>> =
        LDContactUserProfileService.refreshUserProfiles(userIds)

    suspend fun refreshCurrentUserProfile() =
        LDContactUserProfileService.refreshCurrentUserProfile()

    /**
     * Only nickname, avatarUrl and signature are copied into the update, so any other field set on
     * the passed profile is not sent.
     */
    suspend fun updateCurrentUserProfile(profile: FriendProfile) =
        LDContactUserProfileService.updateCurrentUserProfile(
            ProfileUpdate(nickname = profile.nickname, avatarUrl = profile.avatarUrl, signature = profile.signature)
        )

    /**
     * 免打扰设置保存在设置管理中
     */
    suspend fun updateFriendNoDisturb(userId: String, noDisturb: Boolean) =
        LDSettingsManagerImpl.updateFriendNoDisturb(FriendNoDisturbSetting(userId, noDisturb))

    suspend fun syncFriendOnline(userIds: List<String>) =
        LDContactPresenceService.syncFriendOnline(userIds)

    suspend fun getFriendNotificationsFromLocal() =
        LDContactNotificationService.getFriendNotificationsFromLocal()

    suspend fun getFriendContextFromLocal(userId: String) =
        LDContactFriendService.getFriendContextFromLocal(userId)

    suspend fun checkFriendshipExists(userId: String) =
        LDContactFriendService.checkFriendshipExists(userId)

    suspend fun getFriendsFromLocal() =
        LDContactFriendService.getFriendsFromLocal()

    suspend fun getFriendRelationsFromLocal() =
        LDContactFriendService.getFriendRelationsFromLocal()

    suspend fun getFriendsFromServer() =
        LDContactFriendService.getFriendsFromServer()

    suspend fun getAllFriendsFromServer() =
        LDContactFriendService.getAllFriendsFromServer()

    suspend fun getFriendRelationsFromServer() =
        LDContactFriendService.getFriendRelationsFromServer()

    suspend fun getAllFriendRelationsFromServer() =
        LDContactFriendService.getAllFriendRelationsFromServer()

    /**
     * The nullable cursor and the reset flag are forwarded unchanged, so paging behaviour is
     * decided by the notification service.
     */
    suspend fun refreshContactRequests(cursor: String?, reset: Boolean) =
        LDContactNotificationService.refreshContactRequests(cursor, reset)

    suspend fun getNotificationUnreadSummary() =
        LDContactNotificationService.getNotificationUnreadSummary()

    suspend fun markFriendRequestsRead() =
        LDContactNotificationService.markFriendRequestsRead()

    suspend fun syncFriendsFromServer() =
        LDContactFriendService.syncFriendsFromServer()

    /**
     * The request carries only the target user id.
     */
    suspend fun addFriendRequest(userId: String) =
        LDContactFriendService.addFriendRequest(FriendRequest(toUserId = userId))

    suspend fun acceptFriendRequest(userId: String) =
        LDContactNotificationService.acceptFriendRequest(userId)

    suspend fun rejectFriendRequest(userId: String) =
        LDContactNotificationService.rejectFriendRequest(userId)

    suspend fun deleteFriend(userId: String) =
        LDContactFriendService.deleteFriend(DeleteFriendRequest(userId))

    /** One remark update per entry, in order; the first failure stops the rest. */
    suspend fun updateFriendRemark(remarks: Map<String, String>) = runCatching {
        // getOrThrow rethrows each service failure so the surrounding runCatching returns it as
        // this method's result. Remarks applied before the failing entry are not rolled back. An
        // empty map makes no calls and succeeds with Unit. The onFailure step rethrows
        // CancellationException so that a cancelled coroutine is not reported as an ordinary
        // failure.
        remarks.forEach { (friendId, remark) ->
            LDContactFriendService.updateFriendRemark(FriendRemarkUpdate(friendId, remark)).getOrThrow()
        }
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun searchFriend(keyword: String) =
        LDContactFriendService.searchFriend(keyword)

    suspend fun getBlacklistFromLocal() =
        LDContactBlacklistService.getBlacklistFromLocal()

    suspend fun getBlacklistFromServer() =
        LDContactBlacklistService.getBlacklistFromServer()

    suspend fun getAllBlacklistFromServer() =
        LDContactBlacklistService.getAllBlacklistFromServer()

    suspend fun checkFriendBlacklist(userId: String) =
        LDContactBlacklistService.checkFriendBlacklist(userId)

    /**
     * Blocking and unblocking share one call, chosen by the blocked flag.
     */
    suspend fun updateFriendBlacklist(userId: String, blocked: Boolean) =
        LDContactBlacklistService.updateFriendBlacklist(userId, blocked)

}
