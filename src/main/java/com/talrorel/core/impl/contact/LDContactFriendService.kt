/*
 * Provides the current user's friend operations as suspend functions that return Result. Each one
 * first resolves the signed-in user id through ContactHelper and fails with
 * SDK_USER_SCOPE_NOT_READY when there is none. Otherwise it delegates to that user's repository.
 * Deleting, syncing and updating a remark emit a friend-relation-changed event once the repository
 * call returns. Every server getter goes through refreshFriendsFromServer, which syncs and then
 * rebuilds the list from local storage, so server and local reads return the same FriendContext
 * shape. Errors are captured into Result, except CancellationException, which is rethrown so
 * coroutine cancellation still propagates.
 */
package com.talrorel.core.impl.contact

import com.talrorel.core.common.contact.LDFriendAddScene
import com.talrorel.core.common.contact.LDFriendRelationChangeReason
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import app.util.ContactHelper
import app.sdk.core.api.model.contact.FriendContext
import app.sdk.core.api.model.contact.FriendProfile
import sdk.contact.api.model.friend.request.DeleteFriendRequest
import sdk.contact.api.model.friend.request.FriendRemarkUpdate
import sdk.contact.api.model.friend.request.FriendRequest
import java.util.concurrent.CancellationException

/**
 * 联系人 SDK 的朋友 / 好友关系服务边界。
 *
 * 这一层负责：
 * 1. 好友搜索、加好友、删好友
 * 2. 好友关系列表、好友是否存在的判断
 * 3. 服务器与本地的好友关系同步
 */
internal object LDContactFriendService {

    /**
     * Only toUserId is taken from the request, and the scene is always LDFriendAddScene.Unknown.
     * Unlike delete, sync and remark update, no relation-changed event is sent.
     */
    suspend fun addFriendRequest(friendRequest: FriendRequest): Result<Unit> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            ContactHelper.repositoryFor(currentUserId)
                .addFriendRequest(friendRequest.toUserId, LDFriendAddScene.Unknown)
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun deleteFriend(deleteFriendRequest: DeleteFriendRequest): Result<Unit> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            ContactHelper.repositoryFor(currentUserId).deleteFriend(deleteFriendRequest.friendId)
            // The REMOVED event fires only if deleteFriend returns normally. A repository
            // exception skips the notification and comes back as a failed Result.
            LDContactEventCenter.notifyFriendRelationChanged(LDFriendRelationChangeReason.REMOVED)
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * The four server getters differ only in two flags. fullSync is passed as force to the
     * repository sync. withRelations selects the relation list, which drops blocked users, over
     * the plain friend list.
     */
    suspend fun getAllFriendRelationsFromServer(): Result<List<FriendContext>> {
        return refreshFriendsFromServer(
            fullSync = true,
            withRelations = true,
        )
    }

    suspend fun getAllFriendsFromServer(): Result<List<FriendContext>> {
        return refreshFriendsFromServer(
            fullSync = true,
            withRelations = false,
        )
    }

    suspend fun getFriendContextFromLocal(userId: String): Result<FriendContext?> {
        // Trimming happens before the blank check, so "" or "   " returns success(null) without
        // needing a user scope. Surrounding spaces never reach the DAO lookup.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            return Result.success(null)
        }

        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            val friendRepo = ContactHelper.repositoryFor(currentUserId)
            val relation = friendRepo.friendDao.getFriendRecordById(normalizedUserId)
            val relationFriend = relation?.let(ContactHelper::toFriendContext)
            // The cached profile is read even when no relation record exists, so non-friends can
            // still be described.
            val profile = LDUserProfileManagerImpl.getUserProfileFromLocal(normalizedUserId)

            // The result is null only when both sources are empty. For example, a stranger with a
            // cached profile yields a FriendContext whose relationFriend is null.
            if (relationFriend == null && profile == null) {
                null
            } else {
                ContactHelper.buildFriendContext(
                    userId = normalizedUserId,
                    relationFriend = relationFriend,
                    profile = profile,
                )
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun getFriendRelationsFromLocal(): Result<List<FriendContext>> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            loadFriendRelationSummaries(currentUserId)
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun getFriendRelationsFromServer(): Result<List<FriendContext>> {
        return refreshFriendsFromServer(
            fullSync = false,
            withRelations = true,
        )
    }

    suspend fun getFriendsFromLocal(): Result<List<FriendContext>> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            loadFriendSummaries(currentUserId)
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun getFriendsFromServer(): Result<List<FriendContext>> {
        return refreshFriendsFromServer(
            fullSync = false,
            withRelations = false,
        )
    }

    suspend fun checkFriendshipExists(userId: String): Result<Boolean> {
        val normalizedUserId = userId.trim()
        // A blank id answers false, not a failure, and this check runs before the user-scope
        // check. So blank input succeeds even when no user is signed in.
        if (normalizedUserId.isBlank()) {
            return Result.success(false)
        }

        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            // The current user is passed explicitly as userId, and the trimmed id is passed as the
            // target.
            ContactHelper.repositoryFor(currentUserId).checkFriendshipExists(
                userId = currentUserId,
                targetId = normalizedUserId,
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun searchFriend(keyword: String): Result<List<FriendProfile>> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            val repo = ContactHelper.repositoryFor(currentUserId)
            // Repository search results go through filterBlockedUsers before they are returned.
            // Searching never bypasses the block list.
            repo.filterBlockedUsers(
                ContactHelper.repositoryFor(currentUserId).searchFriend(keyword)
            )
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun syncFriendsFromServer(): Result<Unit> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            // No force argument is given here, unlike refreshFriendsFromServer, which passes its
            // fullSync flag.
            ContactHelper.repositoryFor(currentUserId).syncFriendsFromServer()
            LDContactEventCenter.notifyFriendRelationChanged(LDFriendRelationChangeReason.SYNCED)
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun updateFriendRemark(friendRemarkUpdate: FriendRemarkUpdate): Result<Unit> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            ContactHelper.repositoryFor(currentUserId)
                .updateFriendRemark(friendRemarkUpdate.friendId, friendRemarkUpdate.newRemark)
            // The UPDATED event follows a successful remark write, so listeners re-reading local
            // data see the new remark.
            LDContactEventCenter.notifyFriendRelationChanged(LDFriendRelationChangeReason.UPDATED)
        }.onFailure { if (it is CancellationException) throw it }
    }

    /**
     * 本地列表统一补齐资料。
     */
    private suspend fun loadFriendSummaries(currentUserId: String): List<FriendContext> {
        // Unlike the relation variant, no blocked-user filtering happens here. Each friend
        // triggers its own local profile lookup, so cost grows with list size.
        val contactRepo = ContactHelper.repositoryFor(currentUserId)
        return contactRepo
            .getFriendsFromLocal()
            .map { relationFriend ->
                ContactHelper.buildFriendContext(
                    userId = relationFriend.userId,
                    relationFriend = ContactHelper.toFriendContext(relationFriend),
                    profile = LDUserProfileManagerImpl.getUserProfileFromLocal(relationFriend.userId),
                )
            }
    }

    /**
     * 关系列表在返回前过滤拉黑用户。
     */
    private suspend fun loadFriendRelationSummaries(currentUserId: String): List<FriendContext> {
        val contactRepo = ContactHelper.repositoryFor(currentUserId)
        // Blocked entries are removed before mapping, so they never cost a profile lookup and
        // never appear in the result.
        return contactRepo
            .getFriendRelationsFromLocal()
            .filterNot(ContactHelper::isBlocked)
            .map { relationFriend ->
                ContactHelper.buildFriendContext(
                    userId = relationFriend.userId,
                    relationFriend = ContactHelper.toFriendContext(relationFriend),
                    profile = LDUserProfileManagerImpl.getUserProfileFromLocal(relationFriend.userId),
                )
            }
    }

    private suspend fun refreshFriendsFromServer(
        fullSync: Boolean,
        withRelations: Boolean,
    ): Result<List<FriendContext>> {
        val currentUserId = ContactHelper.currentUserId()
            ?: return Result.failure(LDSdkException(LDSdkError.SDK_USER_SCOPE_NOT_READY))

        return runCatching {
            // The sync has to finish before the local load, or the returned list would show data
            // from before the refresh. If the sync throws, nothing is loaded and no event is sent.
            ContactHelper.repositoryFor(currentUserId).syncFriendsFromServer(force = fullSync)
            // SYNCED is emitted before the list is built, so listeners may read local storage at
            // the same time as this method does.
            LDContactEventCenter.notifyFriendRelationChanged(LDFriendRelationChangeReason.SYNCED)
            // For example, getFriendRelationsFromServer passes withRelations = true and gets the
            // blocked-filtered relation list. getAllFriendsFromServer passes false and gets every
            // local friend, blocked users included.
            if (withRelations) {
                loadFriendRelationSummaries(currentUserId)
            } else {
                loadFriendSummaries(currentUserId)
            }
        }.onFailure { if (it is CancellationException) throw it }
    }
}
