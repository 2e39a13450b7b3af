package com.talrorel.core.impl.contact

import androidx.room.withTransaction
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationType
import com.talrorel.core.common.contact.LDFriendAddScene
import com.talrorel.core.common.contact.model.LDNotificationScope
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.contact.store.LDNotificationUnreadStateStore
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import com.talrorel.core.impl.network.model.friend.LDFriendStatus
import com.talrorel.core.impl.storage.conversation.LDConversationReadModelUpdater
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sdk.common.ext.toLevelValue
import sdk.im.client.api.contact.model.FriendProfile
import sdk.im.client.api.contact.model.UnreadSummary
import app.net.NetworkApi
import sdk.im.client.internal.network.model.friend.FriendNotificationDto
import app.transfer.upload.result.UploadResult
import app.notification.FriendNotificationTypes
import app.notification.PendingFriendMessage
import sdk.im.client.internal.storage.local.contact.entity.ContactProfile
import sdk.im.client.internal.storage.local.contact.entity.ContactRelation
import sdk.im.client.internal.storage.local.contact.entity.FriendMessageRecord
import app.store.state.MessageStorageRegistry
import sdk.im.client.internal.storage.local.view.FriendRecord
import sdk.im.client.internal.util.common.buildException

/**
 * Blocks or unblocks userId, passing localUpdatedAt through unchanged.
 */
suspend fun LDContactRepository.updateFriendBlacklist(
    userId: String,
    blocked: Boolean,
    localUpdatedAt: Long
) {
    // The last two parameters of updateBlacklistState keep their default values
    updateBlacklistState(userId, blocked, localUpdatedAt)
}

/**
 * Keeps friend relations, profiles, the blacklist and friend notifications in the Room database in
 * step with the server. Network calls run first, and local writes happen only after a Success
 * result.
 */
internal class LDContactRepository(
    private val database: LDMessageDatabase,
    private val networkManager: NetworkApi,
    private val conversationRepository: LDConversationRepository
) {
    private val friendDao = database.friendRelationDao()
    private val profileDao = database.userProfileDao()
    private val friendRequestDao = database.notificationDao()
    private val notificationUnreadStateStore = LDNotificationUnreadStateStore(database)
    /**
     * Serialises friend syncs so that two syncs never read and advance the cursor at the same
     * time.
     */
    private val syncMutex = Mutex()

    suspend fun syncFriendsFromServer(force: Boolean = false) {
        syncMutex.withLock {
            // force restarts from 0, which fetches the full friend list instead of the changes
            // since the stored cursor.
            val time = if (force) 0L else friendDao.getSyncCursor()
            syncFriendsFromServerLocked(time)
        }
    }

    private suspend fun syncFriendsFromServerLocked(lastSyncTime: Long) {
        val response = networkManager.friendApi().fetchFriends(lastSyncTime)
        // Failure throws. Any other non-Success result returns silently and writes nothing. The
        // same pattern is used by every server call below.
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val serverFriends = response.data.orEmpty()
        // Ids are trimmed, blanks dropped and duplicates removed, so [" a", "a", ""] becomes
        // ["a"].
        val incomingFriendIds = serverFriends
            .mapNotNull { it.id?.trim()?.takeIf(String::isNotBlank) }
            .distinct()
        // An empty id list skips the DAO query entirely.
        val existingProfileIds = if (incomingFriendIds.isEmpty()) {
            emptySet()
        } else {
            profileDao.getProfiles(incomingFriendIds).mapTo(linkedSetOf(), ContactProfile::friendId)
        }
        // Profiles are fetched only for ids not yet stored locally. An id whose fetch fails gets
        // no profile row.
        val missingProfiles = incomingFriendIds
            .filterNot(existingProfileIds::contains)
            .mapNotNull { fetchProfileEntity(it) }
        // Taken once so that every row of this sync shares the same lastSync.
        val syncTime = System.currentTimeMillis()
        val localRelations = if (incomingFriendIds.isEmpty()) {
            emptyMap()
        } else {
            friendDao.getRelationsByIds(incomingFriendIds).associateBy(ContactRelation::friendId)
        }

        // Ids here are used as sent; only null ids are skipped.
        val entities = serverFriends.mapNotNull { item ->
            val id = item.id ?: return@mapNotNull null
            val local = localRelations[id]
            val status = LDFriendStatus.fromRawValue(item.status)
            ContactRelation(
                friendId = id,
                remark = item.remark?.trim()?.takeIf { it.isNotBlank() },
                level = item.level ?: local?.level ?: 0,
                status = item.status ?: LDFriendStatus.Normal.rawValue,
                blocked = if (status == LDFriendStatus.Blocked) true else localRelations[id]?.blocked ?: false,
                deleted = status == LDFriendStatus.Deleted,
                createdAt = item.createdAt ?: 0L,
                updatedAt = item.updatedAt ?: 0L,
                lastSync = syncTime
            )
        }

        // Relations and profiles are written in one transaction, so readers never see only half of
        // a snapshot.
        database.withTransaction {
            persistFriendsSnapshot(entities, missingProfiles, localRelations, syncTime)
        }
        // A failure to queue profile syncs is swallowed, so it cannot fail a sync whose data is
        // already committed.
        runCatching {
            LDUserProfileManagerImpl.enqueueMissingUserProfileSync(currentUserId(), incomingFriendIds)
        }
        val updater = LDConversationReadModelUpdater(database)
        if (incomingFriendIds.isNotEmpty()) {
            // lastSyncTime 0 refreshes disturb state for every synced friend, not only the ones
            // changed since the cursor.
            updater.refreshDisturbStates(
                lastSyncTime = 0,
                scopeFriendIds = incomingFriendIds,
                eventSource = LDInternalDomainEventSource.HTTP_SYNC
            )
        }
        updater.filterBlankIds(incomingFriendIds)
    }

    suspend fun refreshFriendUnreadState() {
        notificationUnreadStateStore.syncScope(LDNotificationScope.Friend, null, null)
    }

    private suspend fun syncPendingFriendMessages(messages: List<FriendNotificationDto>) {
        val ownerUserId = currentUserId()
        // Without a current owner there is nothing to attach the messages to.
        if (ownerUserId.isBlank()) return
        val pendingMessages = messages.mapNotNull { message ->
            val userId = message.friendId?.trim().orEmpty()
            val nickname = message.remark?.trim().orEmpty()
            // Messages without a friend id or remark are dropped. distinctBy then keeps only the
            // first message per user.
            if (userId.isBlank() || nickname.isBlank()) return@mapNotNull null
            PendingFriendMessage(
                userId = userId,
                nickname = nickname,
                text = message.message?.trim()?.takeIf { it.isNotBlank() },
                lastMessageTime = message.time?.toLong(),
                lastMessageJson = message.extra,
                messageCount = message.count
            )
        }.distinctBy(PendingFriendMessage::userId)
        if (pendingMessages.isEmpty()) return

        val requestIds = pendingMessages.map(PendingFriendMessage::nickname).distinct()
        val existingRequests = profileDao.getProfiles(requestIds)
        val existingRequestIds = existingRequests.mapTo(linkedSetOf(), ContactProfile::friendId)
        val missingProfiles = requestIds
            .filterNot(existingRequestIds::contains)
            .mapNotNull { fetchProfileEntity(it) }
        val ownerNickname = profileDao.getProfile(ownerUserId)?.remark?.takeIf { it.isNotBlank() }
        val lastSync = System.currentTimeMillis()

        database.withTransaction {
            savePendingFriendMessages(pendingMessages, missingProfiles, ownerUserId, ownerNickname, lastSync)
        }
    }

    /**
     * Returns Nothing, so it can be used as a when branch or an elvis target.
     */
    private fun throwRequestFailure(failure: UploadResult.Failure): Nothing {
        throw LDSdkError.NETWORK_REQUEST_FAILED.buildException(
            "ContactRepo",
            "code=${failure.errorCode}",
            failure.message
        )
    }

    suspend fun updateFriendBlacklist(friendId: String, blocked: Boolean) {
        // The timestamp is taken before the network call.
        val now = System.currentTimeMillis()
        val response = if (blocked) {
            networkManager.friendApi().addToBlacklist(friendId)
        } else {
            networkManager.friendApi().fetchBlacklistDelta(friendId)
        }
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        database.withTransaction {
            applyBlacklistChange(friendId, blocked, now)
        }
    }

    suspend fun updateFriendRemark(friendId: String, remark: String) {
        val response = networkManager.friendApi().updateRemark(friendId, remark)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val normalized = remark.trim().takeIf { it.isNotBlank() }
        val now = System.currentTimeMillis()
        friendDao.updateRemark(friendId, normalized, now)
    }

    private suspend fun upsertBlockedState(
        friendId: String,
        blocked: Boolean,
        timestamp: Long,
        messageTime: Long? = null,
        existingRelation: ContactRelation? = null
    ) {
        val relation = existingRelation ?: friendDao.getRelation(friendId)
        if (relation != null) {
            // This relation exists only as a block record: Unknown status, not deleted, and
            // blocked. Unblocking therefore clears the flag and unhides the conversation instead
            // of turning the user into a Normal friend.
            val shouldDeleteRelationFact = !blocked &&
                !relation.deleted &&
                relation.blocked &&
                LDFriendStatus.fromRawValue(relation.status) == LDFriendStatus.Unknown
            if (shouldDeleteRelationFact) {
                friendDao.clearBlockedFlag(friendId)
                conversationRepository.updateBlockHiddenState(friendId, false, timestamp)
                return
            }
            // Blocking keeps the current status. Unblocking keeps Deleted for a deleted relation
            // and otherwise sets Normal.
            val nextStatus = when {
                blocked -> relation.status
                relation.deleted -> LDFriendStatus.Deleted.rawValue
                LDFriendStatus.fromRawValue(relation.status) == LDFriendStatus.Blocked -> LDFriendStatus.Normal.rawValue
                else -> LDFriendStatus.Normal.rawValue
            }
            friendDao.updateRelationStatus(friendId, nextStatus, relation.deleted, timestamp)
            friendDao.updateBlockedFlag(friendId, blocked, timestamp)
            // The last message time is recorded only when blocking.
            if (blocked && messageTime != null) {
                friendDao.updateLastMessage(friendId, messageTime)
            }
        } else if (!blocked) {
            conversationRepository.updateBlockHiddenState(friendId, false, timestamp)
            return
        } else {
            // Blocking a user with no local relation creates a placeholder with Unknown status.
            // This is the shape that the unblock branch above recognises and clears.
            friendDao.saveRelation(
                ContactRelation(
                    friendId = friendId,
                    status = LDFriendStatus.Unknown.rawValue,
                    blocked = true,
                    createdAt = messageTime ?: 0L,
                    lastSync = timestamp
                )
            )
        }
        // Conversation visibility follows the final blocked state.
        conversationRepository.updateBlockHiddenState(friendId, blocked, timestamp)
    }

    suspend fun acceptFriendRequest(friendId: String) {
        val currentId = currentUserId()
        val response = networkManager.friendApi().acceptRequest(friendId)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val timestamp = System.currentTimeMillis()
        // With no local request, the server-side accept still stands, but nothing is written and
        // unread state is not refreshed.
        val request = friendRequestDao.getFriendRequest(friendId) ?: return
        // The other party of the request, seen from the current user.
        val requestedFriendId = request.friendId.takeIf { it != currentId } ?: request.targetId
        val existingRemark = profileDao.getProfile(currentId)?.remark?.takeIf { it.isNotBlank() }

        database.withTransaction {
            persistAcceptedFriend(friendId, requestedFriendId, request, currentId, existingRemark, timestamp)
        }
        refreshFriendUnreadState()
    }

    suspend fun addFriendRequest(friendId: String, scene: LDFriendAddScene) {
        val response = networkManager.friendApi().addFriend(friendId, scene, null)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        fetchProfileEntity(friendId)?.let { profileDao.saveProfile(it) }
    }

    suspend fun applyFriendRelationNotificationHint(
        friendId: String,
        status: LDFriendStatus,
        updatedAt: Long
    ) {
        val normalizedFriendId = friendId.trim()
        if (normalizedFriendId.isBlank()) return
        // Only Normal and Deleted hints are applied; any other status is ignored.
        if (status == LDFriendStatus.Normal || status == LDFriendStatus.Deleted) {
            val now = System.currentTimeMillis()
            database.withTransaction {
                // The relation is read inside the transaction so the age check and the write see
                // the same row. A hint with updatedAt of 0 or less skips the age check and always
                // applies.
                val relation = friendDao.getRelation(normalizedFriendId)
                // A local relation newer than the hint is left as it is.
                if (relation != null && updatedAt > 0L && relation.updatedAt > updatedAt) {
                    return@withTransaction
                }
                val deleted = status == LDFriendStatus.Deleted
                if (relation == null) {
                    friendDao.saveRelation(
                        ContactRelation(
                            friendId = normalizedFriendId,
                            status = status.rawValue,
                            deleted = deleted,
                            lastSync = now
                        )
                    )
                } else {
                    // copy keeps the other fields of the row, such as blocked and remark.
                    friendDao.saveRelation(
                        relation.copy(status = status.rawValue, deleted = deleted, lastSync = now)
                    )
                }
                // The conversation is unhidden only when a deleted relation comes back as not
                // deleted.
                if (!deleted && relation?.deleted == true) {
                    conversationRepository.updateDeleteHiddenState(normalizedFriendId, false, now)
                }
            }
        }
    }

    suspend fun checkFriendBlacklist(friendId: String): Boolean {
        // Only a data value of exactly true counts as blacklisted; null means not blacklisted.
        val inBlacklist = when (val response = networkManager.friendApi().checkBlacklist(friendId)) {
            is UploadResult.Success -> response.data == true
            is UploadResult.Failure -> throwRequestFailure(response)
        }
        database.withTransaction {
            persistBlacklistCheck(friendId, inBlacklist)
        }
        return inBlacklist
    }

    suspend fun checkFriendshipExists(userId: String, targetId: String): Boolean {
        return when (val response = networkManager.syncApi().checkFriendship(userId, targetId)) {
            is UploadResult.Success -> response.data == true
            is UploadResult.Failure -> throwRequestFailure(response)
        }
    }

    private fun currentUserId(): String {
        return MessageStorageRegistry.getOwner()
    }

    suspend fun deleteFriend(friendId: String) {
        val response = networkManager.friendApi().deleteFriend(friendId)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val timestamp = System.currentTimeMillis()
        database.withTransaction {
            removeFriendLocally(friendId, timestamp)
        }
    }

    private suspend fun fetchProfileEntity(friendId: String): ContactProfile? {
        // Fetch failures and null data yield null instead of throwing, so batch callers just skip
        // that id.
        val profileResp = when (val response = networkManager.personApi().fetchPerson(friendId)) {
            is UploadResult.Success -> response.data ?: return null
            is UploadResult.Failure -> return null
        }
        val currentId = profileResp.id?.trim()?.takeIf(String::isNotBlank) ?: friendId
        // A response carrying a different id is rejected. A blank id is taken to mean the
        // requested one.
        if (currentId != friendId) return null
        // A blank nickname is stored as an empty remark.
        val remark = profileResp.nickname?.trim()?.takeIf(String::isNotBlank).orEmpty()
        val nowMillis = System.currentTimeMillis()
        return ContactProfile(
            friendId = currentId,
            remark = remark,
            level = profileResp.level,
            gender = profileResp.gender,
            avatarId = profileResp.avatar,
            status = profileResp.status,
            createdAt = 0L,
            updatedAt = nowMillis
        )
    }

    suspend fun filterBlockedUsers(users: List<FriendProfile>): List<FriendProfile> {
        if (users.isEmpty()) return emptyList()
        val ids = users.map(FriendProfile::friendId)
        val relations = friendDao.getRelationsByIds(ids)
        // A user counts as blocked by the flag or by a Blocked status, whichever is set.
        val blockedIds = relations.filter(::isBlockedUser).map(ContactRelation::friendId).toSet()
        return users.filterNot { it.friendId in blockedIds }
    }

    suspend fun getBlacklistAndSync(sinceTime: Long, isFullSync: Boolean): List<FriendProfile> {
        val serverData = when (val response = networkManager.friendApi().fetchBlacklist(sinceTime)) {
            is UploadResult.Success -> response.data.orEmpty()
            is UploadResult.Failure -> {
                // Falls back to the local blacklist and fails only when there is none.
                val localBlacklist = getBlacklistFromLocal()
                if (localBlacklist.isEmpty()) throwRequestFailure(response)
                return localBlacklist
            }
        }
        val blacklist = serverData.mapNotNull { item ->
            val id = item.id?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Pairs blockedAt with the profile. In the map built below, a later duplicate id
            // overwrites an earlier one.
            item.blockedAt to FriendProfile(
                friendId = id,
                nickname = item.remark?.trim().orEmpty(),
                level = item.status.toLevelValue()
            )
        }

        val rawProfiles = blacklist.map { it.second }
        val ownerUserId = currentUserId()
        MessageStorageRegistry.getOrCreateBundle(ownerUserId).userProfileRepository.saveProfiles(rawProfiles)

        syncBlacklistState(blacklist.associate { it.second.friendId to it.first }, isFullSync)
        // Returns the local view after the write, not the raw server list.
        return getBlacklistFromLocal()
    }

    suspend fun getBlacklistFromLocal(): List<FriendProfile> {
        val list = friendDao.getBlockedRelations()
        if (list.isEmpty()) return emptyList()
        val profilesById = profileDao.getProfiles(list.map(ContactRelation::friendId))
            .associate { it.friendId to it }
        return list.map { relation ->
            val profile = profilesById[relation.friendId]
            FriendProfile(
                friendId = relation.friendId,
                nickname = relation.remark?.trim()?.takeIf { it.isNotBlank() }
                    ?: profile?.remark?.trim()?.takeIf { value -> value.isNotBlank() && value != relation.friendId }
                    ?: "",
                level = profile?.level,
                gender = profile?.gender,
                avatarId = profile?.avatarId
            )
        }
    }

    suspend fun getBlacklistIncrementallyAndSync(): List<FriendProfile> {
        // An incremental fetch from the stored blacklist cursor. isFullSync is false.
        val cursor = friendDao.getBlacklistSyncCursor()
        return getBlacklistAndSync(cursor, false)
    }

    suspend fun getFriendIdsFromLocal(): List<String> {
        return friendDao.getAllFriendRecords()
            .asSequence()
            .filter(::isNormalFriend)
            .map { it.friendId }
            .filter(String::isNotBlank)
            .distinct()
            .toList()
    }

    suspend fun getFriendRelationsFromLocal(): List<FriendRecord> {
        // Includes deleted and non-Normal relations; only hidden ones are excluded.
        return friendDao.getAllFriendRecords().filter { !it.hidden }
    }

    suspend fun getFriendsFromLocal(): List<FriendRecord> {
        // Only visible, undeleted relations with Normal status.
        return friendDao.getAllFriendRecords().filter(::isNormalFriend)
    }

    suspend fun getNotificationUnreadSummary(): UnreadSummary {
        refreshFriendUnreadState()
        val state = notificationUnreadStateStore.unreadStateDao
            .findByScopeKey(LDNotificationScope.Friend.localKey)
        // A scope with no stored state reports 0 unread.
        return UnreadSummary(state?.count ?: 0)
    }

    private fun isBlockedUser(relation: ContactRelation): Boolean {
        return relation.blocked || LDFriendStatus.fromRawValue(relation.status) == LDFriendStatus.Blocked
    }

    private fun isNormalFriend(record: FriendRecord): Boolean {
        return !record.hidden && !record.deleted && LDFriendStatus.fromRawValue(record.status) == LDFriendStatus.Normal
    }

    suspend fun markNotificationScopeRead(scope: LDNotificationScope) {
        val notificationTypes = when (scope) {
            // The All scope passes an empty type list.
            LDNotificationScope.All -> emptyList()
            LDNotificationScope.Friend -> FriendNotificationTypes.friendNotificationTypes
        }
        val localMaxId = friendRequestDao.countUnread(notificationTypes)
        notificationUnreadStateStore.syncScope(
            scope = scope,
            localMaxId = localMaxId,
            firstReadTime = System.currentTimeMillis()
        )
    }

    suspend fun refreshContactRequests(scope: LDNotificationScope, force: Boolean) {
        // All is served by refreshing the Friend scope only.
        if (scope == LDNotificationScope.All) {
            refreshContactRequests(
                scope = LDNotificationScope.Friend,
                force = force
            )
            return
        }
        // Without force, everything up to the current maximum is marked read before fetching.
        if (!force) {
            notificationUnreadStateStore.markScopeReadUpToCurrentMax(
                scope = LDNotificationScope.Friend,
                now = System.currentTimeMillis()
            )
        }
        val response = networkManager.friendApi().fetchContactRequests(System.currentTimeMillis())
        if (response is UploadResult.Success) {
            syncPendingFriendMessages(response.data.orEmpty())
            refreshMissingLocalNotificationProfiles(LDNotificationScope.Friend)
        } else if (response is UploadResult.Failure) {
            // Throws, so unread state is not refreshed on failure.
            throwRequestFailure(response)
        }
        refreshFriendUnreadState()
    }

    private suspend fun refreshMissingLocalNotificationProfiles(scope: LDNotificationScope) {
        val notificationTypes = when (scope) {
            // Both scopes resolve to the friend notification types.
            LDNotificationScope.Friend,
            LDNotificationScope.All,
            -> FriendNotificationTypes.friendNotificationTypes
        }
        val notifications = friendRequestDao.getNotifications(notificationTypes)
        if (notifications.isEmpty()) return
        val userIds = notifications
            .flatMap { listOfNotNull(it.friendId, it.targetId) }
            .filter(String::isNotBlank)
            .distinct()
        refreshNotificationProfiles(userIds)
    }

    private suspend fun refreshNotificationProfiles(userIds: Collection<String>) {
        val ownerUserId = currentUserId()
        // Failures to queue profile syncs are swallowed.
        runCatching {
            LDUserProfileManagerImpl.enqueueMissingUserProfileSync(ownerUserId, userIds)
        }
    }

    suspend fun rejectFriendRequest(friendId: String) {
        val response = networkManager.friendApi().prepareReject(friendId)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val currentId = currentUserId()
        val timestamp = System.currentTimeMillis()
        val ownerNickname = profileDao.getProfile(currentId)?.remark?.takeIf { it.isNotBlank() }
        // Once the server has rejected, a missing local request means no reject notification is
        // stored.
        val request = friendRequestDao.getFriendRequest(friendId) ?: return
        val counterpartId = request.friendId.takeIf { it != currentId } ?: request.targetId
        val rejectType = NotificationType.FRIEND_REJECT
        // The type number is passed twice, once as Int and once as Long.
        friendRequestDao.insertRejectNotification(
            friendId,
            rejectType.number,
            rejectType.number.toLong(),
            counterpartId,
            resolveRequestAlias(request, counterpartId),
            currentId,
            resolveRequestAlias(request, currentId) ?: ownerNickname,
            timestamp
        )
        refreshFriendUnreadState()
    }

    private fun resolveRequestAlias(request: FriendMessageRecord, userId: String?): String? {
        // An id matching neither party yields null. If both ids are equal, friendId wins.
        return when (userId) {
            request.friendId -> request.alias
            request.targetId -> request.targetAlias
            else -> null
        }
    }

    suspend fun searchFriend(keyword: String): List<FriendProfile> {
        return when (val response = networkManager.userApi().searchUser(keyword)) {
            is UploadResult.Success -> response.data.orEmpty().mapNotNull { item ->
                val id = item.id?.toString() ?: return@mapNotNull null
                FriendProfile(
                    friendId = id,
                    nickname = item.nickname?.trim().orEmpty(),
                    level = item.level.toLevelValue(),
                    gender = item.gender,
                    avatarId = item.avatar
                )
            }
            is UploadResult.Failure -> throwRequestFailure(response)
        }
    }

    /**
     * states maps a friend id to its blockedAt, which may be null.
     */
    private suspend fun syncBlacklistState(states: Map<String, Long?>, isFullSync: Boolean) {
        val timestamp = System.currentTimeMillis()
        val friendIds = states.keys
        // An empty state map skips the relation lookup.
        val relationsById = if (friendIds.isEmpty()) {
            emptyMap()
        } else {
            friendDao.getRelationsByIds(friendIds.toList()).associateBy(ContactRelation::friendId)
        }

        database.withTransaction {
            persistBlacklistState(states, isFullSync, timestamp, relationsById, friendIds)
        }
    }
}
