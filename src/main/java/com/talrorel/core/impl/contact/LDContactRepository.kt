/*
 * Keeps the local friend relations, contact profiles and friend notifications in line with the
 * friend server API. Each server-backed operation sends its request first and throws
 * LDSdkException on a Failure result. Only after a Success does it write Room rows, mostly inside
 * database.withTransaction, and adjust conversation hidden states through conversationRepository.
 * Friend list sync runs under a mutex and uses the newest stored serverUpdatedAt as its cursor.
 * Blacklist and pending-request sync follow the same path: fetch, normalize, preload local rows,
 * then persist. upsertBlockedState is the one place where block and unblock transitions are
 * decided, and every blacklist path reaches it.
 */
package com.talrorel.core.impl.contact

import androidx.room.withTransaction
import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationType
import com.talrorel.core.common.contact.LDFriendAddScene
import com.talrorel.core.common.contact.model.LDNotificationScope
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.impl.contact.store.LDNotificationUnreadStateStore
import com.talrorel.core.impl.contact.store.localKey
import com.talrorel.core.impl.contact.store.count
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import com.talrorel.core.impl.network.model.friend.LDFriendStatus
import com.talrorel.core.impl.storage.conversation.LDConversationReadModelUpdater
import com.talrorel.core.impl.storage.conversation.LDConversationRepository
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sdk.common.ext.toLevelValue
import app.sdk.core.api.model.contact.FriendProfile
import sdk.im.client.api.contact.model.UnreadSummary
import app.net.NetworkApi
import app.net.model.friend.PendingFriendRecord as FriendNotificationDto
import app.transfer.upload.result.UploadResult
import app.notification.FriendNotificationTypes
import app.notification.PendingFriendMessage
import sdk.im.client.core.storage.db.contact.entity.ContactProfile
import app.client.data.local.store.friend.db.entity.ContactRelation
import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord
import app.store.state.MessageStorageRegistry
import app.client.data.local.store.friend.model.FriendRecord
import com.talrorel.core.common.error.LDSdkException

/**
 * The member updateFriendBlacklist calls this three-argument overload inside its transaction once
 * the server has accepted the change. Without a preloaded relation, upsertBlockedState reads the
 * row itself.
 */
internal suspend fun LDContactRepository.updateFriendBlacklist(
    userId: String,
    blocked: Boolean,
    localUpdatedAt: Long
) {
    // The last two parameters of upsertBlockedState keep their default values
    upsertBlockedState(userId, blocked, localUpdatedAt)
}

/**
 * Bridges the friend APIs of NetworkApi and the message database. Every method reads the owner
 * from MessageStorageRegistry at call time, so one instance serves whoever is currently signed in.
 */
internal class LDContactRepository(
    private val database: LDMessageDatabase,
    private val networkManager: NetworkApi,
    internal val conversationRepository: LDConversationRepository
) {
    /**
     * Internal so the file-level extension and other code in the module can reach the relation
     * table directly.
     */
    internal val friendDao = database.friendRelationDao()
    private val profileDao = database.userProfileDao()
    internal val friendRequestDao = database.notificationDao()
    private val notificationUnreadStateStore = LDNotificationUnreadStateStore(database)
    /**
     * Guards only syncFriendsFromServer, so two overlapping friend syncs cannot read the same
     * cursor and write interleaved snapshots.
     */
    private val syncMutex = Mutex()

    suspend fun syncFriendsFromServer(force: Boolean = false) {
        syncMutex.withLock {
            // A forced sync sends 0 as the cursor instead of the newest serverUpdatedAt already
            // stored. The cursor is read inside the lock so it reflects any sync that just
            // finished.
            val time = if (force) 0L else friendDao.getMaxServerUpdatedAt()
            syncFriendsFromServerLocked(time)
        }
    }

    /**
     * Fetches the friend list changed since lastSyncTime, stores missing profiles and the merged
     * relations in one transaction, then queues profile refreshes and no-disturb refreshes for the
     * synced ids.
     */
    private suspend fun syncFriendsFromServerLocked(lastSyncTime: Long) {
        val response = networkManager.friendApi.getFriendList(lastSyncTime)
        // A Failure throws here, before any local state changes.
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val serverFriends = response.value.orEmpty()
        // Ids are trimmed, stripped of blanks and deduplicated for the profile and relation
        // lookups; for example [" u1", "u1", ""] becomes ["u1"].
        val incomingFriendIds = serverFriends
            .mapNotNull { it.userId?.trim()?.takeIf(String::isNotBlank) }
            .distinct()
        val existingProfileIds = if (incomingFriendIds.isEmpty()) {
            emptySet()
        } else {
            profileDao.getByIds(incomingFriendIds).mapTo(linkedSetOf(), ContactProfile::userId)
        }
        // Profiles are fetched one request per id, and only for ids with no stored profile. An id
        // whose fetch fails is dropped because fetchProfileEntity returns null.
        val missingProfiles = incomingFriendIds
            .filterNot(existingProfileIds::contains)
            .mapNotNull { fetchProfileEntity(it) }
        // One timestamp stamps every relation and hidden-state change of this sync.
        val syncTime = System.currentTimeMillis()
        val localRelations = if (incomingFriendIds.isEmpty()) {
            emptyMap()
        } else {
            // Existing local rows supply the values the server list does not carry: no-disturb
            // state, the local block flag and the previous deleted flag.
            friendDao.getRelations(incomingFriendIds).associateBy(ContactRelation::friendId)
        }

        val entities = serverFriends.mapNotNull { item ->
            val id = item.userId ?: return@mapNotNull null
            val local = localRelations[id]
            val status = LDFriendStatus.fromRawValue(item.status)
            ContactRelation(
                friendId = id,
                remark = item.remark?.trim()?.takeIf { it.isNotBlank() },
                // The relation keeps its local no-disturb state; refreshDisturbStates below syncs it.
                disturbStatus = local?.disturbStatus ?: 0,
                status = item.status ?: LDFriendStatus.Normal.rawValue,
                isBlocked = if (status == LDFriendStatus.Blocked) true else localRelations[id]?.isBlocked ?: false,
                isDeleted = status == LDFriendStatus.Deleted,
                serverCreatedAt = item.createdAt ?: 0L,
                serverUpdatedAt = item.updatedAt ?: 0L,
                localUpdatedAt = syncTime
            )
        }

        // Relations, new profiles and the un-hiding of restored conversations commit together or
        // not at all.
        database.withTransaction {
            persistFriendsSnapshot(entities, missingProfiles, localRelations, syncTime)
        }
        // A failure to queue the profile sync is swallowed so it cannot fail a sync whose data is
        // already committed.
        runCatching {
            LDUserProfileManagerImpl.enqueueMissingUserProfileSync(currentUserId(), incomingFriendIds)
        }
        val updater = LDConversationReadModelUpdater(database)
        if (incomingFriendIds.isNotEmpty()) {
            updater.refreshDisturbStates(
                userId = 0,
                conversationIds = incomingFriendIds,
                source = LDInternalDomainEventSource.HTTP_SYNC
            )
        }
        updater.filterBlankIds(incomingFriendIds)
    }

    suspend fun refreshFriendUnreadState() {
        // Recomputes the friend scope's unread state, passing null for both the local max id and
        // the first read time.
        notificationUnreadStateStore.syncScope(LDNotificationScope.Friend, null, null)
    }

    /**
     * Turns pending friend records into FRIEND_APPLY notifications. Nothing happens when no owner
     * is signed in.
     */
    private suspend fun syncPendingFriendMessages(messages: List<FriendNotificationDto>) {
        val ownerUserId = currentUserId()
        if (ownerUserId.isBlank()) return
        val pendingMessages = messages.mapNotNull { message ->
            val userId = message.userId?.trim().orEmpty()
            val nickname = message.remark?.trim().orEmpty()
            // A record needs both a user id and a remark; the remark is used as the sender's
            // nickname.
            if (userId.isBlank() || nickname.isBlank()) return@mapNotNull null
            PendingFriendMessage(
                userId = userId,
                nickname = nickname,
                text = message.message?.trim()?.takeIf { it.isNotBlank() },
                lastMessageTime = message.time?.toLong(),
                lastMessageJson = message.extra,
                messageCount = message.count,
                requestId = message.requestId
            )
        }.distinctBy(PendingFriendMessage::userId)
        if (pendingMessages.isEmpty()) return

        // These are user ids of the senders; profiles are looked up by them.
        val requestIds = pendingMessages.map(PendingFriendMessage::userId).distinct()
        val existingRequests = profileDao.getByIds(requestIds)
        val existingRequestIds = existingRequests.mapTo(linkedSetOf(), ContactProfile::userId)
        val missingProfiles = requestIds
            .filterNot(existingRequestIds::contains)
            .mapNotNull { fetchProfileEntity(it) }
        // The owner's stored nickname becomes operatorName on each saved notification; a blank
        // nickname is stored as null.
        val ownerNickname = profileDao.getById(ownerUserId)?.nickname?.takeIf { it.isNotBlank() }
        val lastSync = System.currentTimeMillis()

        database.withTransaction {
            savePendingFriendMessages(pendingMessages, missingProfiles, ownerUserId, ownerNickname, lastSync)
        }
    }

    /** Writes one friend sync: the relations as the server sent them, and the profiles not yet stored. */
    private suspend fun persistFriendsSnapshot(
        entities: List<ContactRelation>,
        missingProfiles: List<ContactProfile>,
        localRelations: Map<String, ContactRelation>,
        syncTime: Long
    ) {
        friendDao.insertRelations(entities)
        // Relations are written before profiles and hidden states, all in the caller's
        // transaction.
        if (missingProfiles.isNotEmpty()) profileDao.upsertAll(missingProfiles)
        // A relation that comes back from deleted shows its conversation again.
        entities.filter { !it.isDeleted && localRelations[it.friendId]?.isDeleted == true }
            .forEach { conversationRepository.updateDeleteHiddenState(it.friendId, false, syncTime) }
    }

    /** Stores each pending request as a FRIEND_APPLY notification keyed by the server's request id. */
    private suspend fun savePendingFriendMessages(
        pending: List<PendingFriendMessage>,
        missingProfiles: List<ContactProfile>,
        ownerUserId: String,
        ownerNickname: String?,
        lastSync: Long
    ) {
        if (missingProfiles.isNotEmpty()) profileDao.upsertAll(missingProfiles)
        pending.forEach { message ->
            val requestId = message.requestId ?: return@forEach
            // Reusing the stored localId makes the upsert replace the existing row. The local
            // action state, status, seq, scene, sharer and first-seen times survive each sync,
            // while names, operator and serverUpdatedAt are refreshed.
            val existing = friendRequestDao.findByKey(requestId)
            friendRequestDao.upsert(
                FriendMessageRecord(
                    localId = existing?.localId ?: 0L,
                    requestId = requestId,
                    seq = existing?.seq,
                    notificationType = NotificationType.FRIEND_APPLY.number,
                    sceneCode = existing?.sceneCode,
                    userId = message.userId,
                    userName = message.nickname,
                    operatorId = ownerUserId,
                    operatorName = ownerNickname,
                    sharerId = existing?.sharerId,
                    sharerName = existing?.sharerName,
                    parentRequestId = existing?.parentRequestId,
                    status = existing?.status ?: 0,
                    localActionState = existing?.localActionState ?: 0,
                    localActionAt = existing?.localActionAt,
                    serverCreatedAt = existing?.serverCreatedAt ?: message.lastMessageTime,
                    serverUpdatedAt = message.lastMessageTime,
                    localCreatedAt = existing?.localCreatedAt ?: lastSync,
                    localUpdatedAt = lastSync
                )
            )
        }
    }

    /**
     * Blocks every listed user (states maps a user id to its blockedAt); a full sync also unblocks the
     * locally blocked users the server no longer lists.
     */
    private suspend fun persistBlacklistState(
        states: Map<String, Long?>,
        isFullSync: Boolean,
        timestamp: Long,
        relationsById: Map<String, ContactRelation>,
        friendIds: Set<String>
    ) {
        // Each blockedAt goes to upsertBlockedState as messageTime, which stores it as the
        // relation's serverCreatedAt.
        states.forEach { (friendId, blockedAt) ->
            upsertBlockedState(friendId, true, timestamp, blockedAt, relationsById[friendId])
        }
        // An incremental page lists only new blocks, so unblocking is done only on a full sync.
        // For example, local blocks {a, b} with server list {a} unblock b.
        if (isFullSync) {
            friendDao.getBlockedRelations()
                .filter { it.friendId !in friendIds }
                .forEach { upsertBlockedState(it.friendId, false, timestamp, existingRelation = it) }
        }
    }

    /**
     * Returns Nothing, so callers can use it as a branch of a when expression that must yield a
     * value.
     */
    private fun throwRequestFailure(failure: UploadResult.Failure): Nothing {
        throw LDSdkException(
            LDSdkError.NETWORK_REQUEST_FAILED,
            "ContactRepo code=${failure.errorCode}",
            failure.message
        )
    }

    suspend fun updateFriendBlacklist(friendId: String, blocked: Boolean) {
        // The timestamp is taken before the request, so the local update carries the time the
        // action began.
        val now = System.currentTimeMillis()
        val response = if (blocked) {
            networkManager.friendApi.addToBlacklist(friendId)
        } else {
            networkManager.friendApi.removeFromBlacklist(friendId)
        }
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        database.withTransaction {
            updateFriendBlacklist(friendId, blocked, now)
        }
    }

    suspend fun updateFriendRemark(friendId: String, remark: String) {
        val response = networkManager.friendApi.remarkFriend(friendId, remark)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        // A blank remark is stored as null rather than as an empty string.
        val normalized = remark.trim().takeIf { it.isNotBlank() }
        val now = System.currentTimeMillis()
        // A single update, so it runs without a transaction.
        friendDao.updateRemark(friendId, normalized, now)
    }

    /**
     * Applies one block or unblock to the local relation and to the conversation's block-hidden
     * state. An existingRelation avoids a database read when the caller already loaded the row.
     */
    internal suspend fun upsertBlockedState(
        friendId: String,
        blocked: Boolean,
        timestamp: Long,
        messageTime: Long? = null,
        existingRelation: ContactRelation? = null
    ) {
        val relation = existingRelation ?: friendDao.getRelation(friendId)
        if (relation != null) {
            // This matches the placeholder row created in the else branch below: blocked, not
            // deleted, status Unknown. Unblocking such a row removes it instead of leaving a
            // relation that never existed on the server.
            val shouldDeleteRelationFact = !blocked &&
                !relation.isDeleted &&
                relation.isBlocked &&
                LDFriendStatus.fromRawValue(relation.status) == LDFriendStatus.Unknown
            if (shouldDeleteRelationFact) {
                friendDao.deleteRelation(friendId)
                conversationRepository.updateBlockHiddenState(friendId, false, timestamp)
                return
            }
            // Blocking keeps the current status. Unblocking restores Deleted for a deleted
            // relation and Normal otherwise; for example, an unblocked relation with status
            // Blocked becomes Normal.
            val nextStatus = when {
                blocked -> relation.status
                relation.isDeleted -> LDFriendStatus.Deleted.rawValue
                LDFriendStatus.fromRawValue(relation.status) == LDFriendStatus.Blocked -> LDFriendStatus.Normal.rawValue
                else -> LDFriendStatus.Normal.rawValue
            }
            friendDao.updateStatus(friendId, nextStatus, relation.isDeleted, timestamp)
            friendDao.updateBlocked(friendId, blocked, timestamp)
            // The stored blockedAt feeds getMaxBlockedCreatedAt, the cursor of incremental
            // blacklist syncs.
            if (blocked && messageTime != null) {
                friendDao.updateServerCreatedAt(friendId, messageTime)
            }
        } else if (!blocked) {
            conversationRepository.updateBlockHiddenState(friendId, false, timestamp)
            return
        } else {
            // Blocking a stranger creates a relation that exists only to carry the block.
            friendDao.insertRelation(
                ContactRelation(
                    friendId = friendId,
                    status = LDFriendStatus.Unknown.rawValue,
                    isBlocked = true,
                    serverCreatedAt = messageTime ?: 0L,
                    localUpdatedAt = timestamp
                )
            )
        }
        // Reached for every path that did not return early, so the conversation's hidden flag
        // always follows the final block state.
        conversationRepository.updateBlockHiddenState(friendId, blocked, timestamp)
    }

    suspend fun acceptFriendRequest(friendId: String) {
        val currentId = currentUserId()
        val response = networkManager.friendApi.confirmFriend(friendId)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val timestamp = System.currentTimeMillis()
        // Without a local request row the server accept stands, but nothing local changes and the
        // unread state is not refreshed.
        val request = friendRequestDao.getFriendRequest(friendId) ?: return
        // The other party of the request, seen from the current user.
        val requestedFriendId = request.userId.takeIf { it != currentId } ?: request.operatorId
        // This holds the owner's own nickname, passed on as an empty string when none is stored.
        val existingRemark = profileDao.getById(currentId)?.nickname?.takeIf { it.isNotBlank() }

        database.withTransaction {
            acceptFriendRequestAction(friendId, requestedFriendId, request, currentId, existingRemark.orEmpty(), timestamp)
        }
        // Runs after the transaction commits, so the recomputed unread state sees the accepted
        // request.
        refreshFriendUnreadState()
    }

    suspend fun addFriendRequest(friendId: String, scene: LDFriendAddScene) {
        val response = networkManager.friendApi.addFriend(friendId, scene, "")
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        // After a sent request, the target's profile is fetched and stored; a failed fetch is
        // ignored.
        fetchProfileEntity(friendId)?.let { profileDao.upsert(it) }
    }

    suspend fun applyFriendRelationNotificationHint(
        friendId: String,
        status: LDFriendStatus,
        updatedAt: Long
    ) {
        val normalizedFriendId = friendId.trim()
        if (normalizedFriendId.isBlank()) return
        // Only Normal and Deleted hints are applied; any other status leaves local state
        // unchanged.
        if (status == LDFriendStatus.Normal || status == LDFriendStatus.Deleted) {
            val now = System.currentTimeMillis()
            database.withTransaction {
                val relation = friendDao.getRelation(normalizedFriendId)
                // A local relation newer than the hint is left as it is.
                if (relation != null && updatedAt > 0L && relation.serverUpdatedAt > updatedAt) {
                    return@withTransaction
                }
                val deleted = status == LDFriendStatus.Deleted
                if (relation == null) {
                    friendDao.insertRelation(
                        ContactRelation(
                            friendId = normalizedFriendId,
                            status = status.rawValue,
                            isDeleted = deleted,
                            localUpdatedAt = now
                        )
                    )
                } else {
                    // The copy changes only status, deleted flag and localUpdatedAt; the stored
                    // serverUpdatedAt is not moved to the hint's time.
                    friendDao.insertRelation(
                        relation.copy(status = status.rawValue, isDeleted = deleted, localUpdatedAt = now)
                    )
                }
                // A relation that returns from deleted shows its conversation again.
                if (!deleted && relation?.isDeleted == true) {
                    conversationRepository.updateDeleteHiddenState(normalizedFriendId, false, now)
                }
            }
        }
    }

    suspend fun checkFriendBlacklist(friendId: String): Boolean {
        val inBlacklist = when (val response = networkManager.friendApi.checkBlacklist(friendId)) {
            is UploadResult.Success -> response.value == true
            is UploadResult.Failure -> throwRequestFailure(response)
        }
        database.withTransaction {
            checkFriendBlacklistAction(friendId, inBlacklist)
        }
        return inBlacklist
    }

    suspend fun checkFriendshipExists(userId: String, targetId: String): Boolean {
        return when (val response = networkManager.syncApi.checkFriendship(userId, targetId)) {
            is UploadResult.Success -> response.value == true
            is UploadResult.Failure -> throwRequestFailure(response)
        }
    }

    private fun currentUserId(): String {
        // The owner id is read from the registry on each call.
        return MessageStorageRegistry.getOwner()
    }

    suspend fun deleteFriend(friendId: String) {
        val response = networkManager.friendApi.deleteFriend(friendId)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val timestamp = System.currentTimeMillis()
        database.withTransaction {
            deleteFriendAction(friendId, timestamp)
        }
    }

    private suspend fun fetchProfileEntity(friendId: String): ContactProfile? {
        // Any Failure or null value yields null instead of throwing, so a profile that cannot be
        // fetched never aborts the caller's sync.
        val profileResp = when (val response = networkManager.personApi.getUserById(friendId)) {
            is UploadResult.Success -> response.value ?: return null
            is UploadResult.Failure -> return null
        }
        // A blank returned id falls back to the requested id. A different id, for example "u2" for
        // a request on "u1", rejects the response.
        val currentId = profileResp.id?.trim()?.takeIf(String::isNotBlank) ?: friendId
        if (currentId != friendId) return null
        // A missing or blank nickname is stored as an empty string.
        val remark = profileResp.nickname?.trim()?.takeIf(String::isNotBlank).orEmpty()
        val nowMillis = System.currentTimeMillis()
        return ContactProfile(
            userId = currentId,
            nickname = remark,
            avatar = profileResp.avatar,
            signature = profileResp.signature,
            status = profileResp.status,
            localUpdatedAt = nowMillis
        )
    }

    suspend fun filterBlockedUsers(users: List<FriendProfile>): List<FriendProfile> {
        if (users.isEmpty()) return emptyList()
        val ids = users.map(FriendProfile::userId)
        val relations = friendDao.getRelations(ids)
        // Users without a local relation are treated as not blocked and kept.
        val blockedIds = relations.filter(::isBlockedUser).map(ContactRelation::friendId).toSet()
        return users.filterNot { it.userId in blockedIds }
    }

    /**
     * Reads a page of the server blacklist, stores the profiles and block states, and returns the
     * merged local blacklist, not just the server page.
     */
    suspend fun getBlacklistAndSync(sinceTime: Long, isFullSync: Boolean): List<FriendProfile> {
        val serverData = when (val response = networkManager.friendApi.getBlackList(sinceTime)) {
            is UploadResult.Success -> response.value.orEmpty()
            is UploadResult.Failure -> {
                // Falls back to the local blacklist and fails only when there is none.
                val localBlacklist = getBlacklistFromLocal()
                // Falls back to the local blacklist and fails only when there is none.
                if (localBlacklist.isEmpty()) throwRequestFailure(response)
                return localBlacklist
            }
        }
        val blacklist = serverData.mapNotNull { item ->
            val id = item.userId?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            item.blockedAt to FriendProfile(
                userId = id,
                nickname = item.remark?.trim().orEmpty(),
                level = item.status.toLevelValue()
            )
        }

        val rawProfiles = blacklist.map { it.second }
        val ownerUserId = currentUserId()
        // Profiles go into the owner's storage bundle before the block states are written.
        MessageStorageRegistry.getOrCreateBundle(ownerUserId).userProfileRepository.upsertLocalAll(rawProfiles)

        // Duplicate ids collapse to the last item's blockedAt.
        syncBlacklistState(blacklist.associate { it.second.userId to it.first }, isFullSync)
        return getBlacklistFromLocal()
    }

    suspend fun getBlacklistFromLocal(): List<FriendProfile> {
        val list = friendDao.getBlockedRelations()
        if (list.isEmpty()) return emptyList()
        // Profiles are loaded in one query for all blocked ids and matched by user id.
        val profilesById = profileDao.getByIds(list.map(ContactRelation::friendId))
            .associate { it.userId to it }
        return list.map { relation ->
            val profile = profilesById[relation.friendId]
            FriendProfile(
                userId = relation.friendId,
                nickname = relation.remark?.trim()?.takeIf { it.isNotBlank() }
                    ?: profile?.nickname?.trim()?.takeIf { value -> value.isNotBlank() && value != relation.friendId }
                    ?: "",
                avatarUrl = profile?.avatar
            )
        }
    }

    suspend fun getBlacklistIncrementallyAndSync(): List<FriendProfile> {
        // The cursor is the newest blockedAt stored through upsertBlockedState, so only blocks
        // newer than the last stored one are requested.
        val cursor = friendDao.getMaxBlockedCreatedAt()
        return getBlacklistAndSync(cursor, false)
    }

    suspend fun getFriendIdsFromLocal(): List<String> {
        // Returns the distinct, non-blank ids of relations that pass isNormalFriend.
        return friendDao.getFriends()
            .asSequence()
            .filter(::isNormalFriend)
            .map { it.friendId }
            .filter(String::isNotBlank)
            .distinct()
            .toList()
    }

    suspend fun getFriendRelationsFromLocal(): List<FriendRecord> {
        // Only blocked relations are excluded here; deleted ones are still returned.
        return friendDao.getFriends().filter { !it.isBlocked }
    }

    suspend fun getFriendsFromLocal(): List<FriendRecord> {
        return friendDao.getFriends().filter(::isNormalFriend)
    }

    suspend fun getFriendNotificationsFromLocal(): List<FriendMessageRecord> =
        friendRequestDao.getNotifications(FriendNotificationTypes.friendNotificationTypes)

    suspend fun getNotificationUnreadSummary(): UnreadSummary {
        // Refreshes the unread state first so the count is current; a missing state row counts as
        // 0 unread.
        refreshFriendUnreadState()
        val state = notificationUnreadStateStore.unreadStateDao
            .findByScopeKey(LDNotificationScope.Friend.localKey)
        return UnreadSummary(state?.count ?: 0)
    }

    internal fun isBlockedUser(relation: ContactRelation): Boolean {
        // Either the local flag or a server status of Blocked makes a relation blocked.
        return relation.isBlocked || LDFriendStatus.fromRawValue(relation.status) == LDFriendStatus.Blocked
    }

    internal fun isNormalFriend(record: FriendRecord): Boolean {
        // A normal friend must be neither blocked nor deleted and must have a status of Normal.
        return !record.isBlocked && !record.isDeleted && LDFriendStatus.fromRawValue(record.status) == LDFriendStatus.Normal
    }

    suspend fun markNotificationScopeRead(scope: LDNotificationScope) {
        val notificationTypes = when (scope) {
            // The All scope passes an empty type list to maxLocalId.
            LDNotificationScope.All -> emptyList()
            LDNotificationScope.Friend -> FriendNotificationTypes.friendNotificationTypes
        }
        val localMaxId = friendRequestDao.maxLocalId(notificationTypes)
        notificationUnreadStateStore.syncScope(
            scope = scope,
            localMaxId = localMaxId,
            firstReadTime = System.currentTimeMillis()
        )
    }

    /**
     * All is handled as the Friend scope. A non-forced refresh first marks the stored records
     * read, so the unread count then reflects only what this fetch adds.
     */
    suspend fun refreshContactRequests(scope: LDNotificationScope, force: Boolean) {
        if (scope == LDNotificationScope.All) {
            refreshContactRequests(
                scope = LDNotificationScope.Friend,
                force = force
            )
            return
        }
        if (!force) {
            notificationUnreadStateStore.markScopeReadUpToCurrentMax(
                scope = LDNotificationScope.Friend,
                now = System.currentTimeMillis()
            )
        }
        // The current time is sent as the request argument.
        val response = networkManager.friendApi.getPendingFriendList(System.currentTimeMillis())
        if (response is UploadResult.Success) {
            syncPendingFriendMessages(response.value.orEmpty())
            // Queues profile syncs for every user and operator named in the stored friend
            // notifications.
            refreshMissingLocalNotificationProfiles(LDNotificationScope.Friend)
        } else if (response is UploadResult.Failure) {
            throwRequestFailure(response)
        }
        // Only reached when the fetch did not fail, since a Failure throws above.
        refreshFriendUnreadState()
    }

    private suspend fun refreshMissingLocalNotificationProfiles(scope: LDNotificationScope) {
        val notificationTypes = when (scope) {
            // Both scopes use the same friend notification types.
            LDNotificationScope.Friend,
            LDNotificationScope.All,
            -> FriendNotificationTypes.friendNotificationTypes
        }
        val notifications = friendRequestDao.getNotifications(notificationTypes)
        if (notifications.isEmpty()) return
        val userIds = notifications
            .flatMap { listOfNotNull(it.userId, it.operatorId) }
            .filter(String::isNotBlank)
            .distinct()
        refreshNotificationProfiles(userIds)
    }

    private suspend fun refreshNotificationProfiles(userIds: Collection<String>) {
        val ownerUserId = currentUserId()
        // Queueing errors are swallowed so a profile refresh never fails the request sync.
        runCatching {
            LDUserProfileManagerImpl.enqueueMissingUserProfileSync(ownerUserId, userIds)
        }
    }

    suspend fun rejectFriendRequest(friendId: String) {
        val response = networkManager.friendApi.rejectFriend(friendId)
        if (response !is UploadResult.Success) {
            if (response is UploadResult.Failure) throwRequestFailure(response)
            return
        }
        val currentId = currentUserId()
        val timestamp = System.currentTimeMillis()
        val ownerNickname = profileDao.getById(currentId)?.nickname?.takeIf { it.isNotBlank() }
        // Without a stored request the server rejection stands, but no local notification is
        // written.
        val request = friendRequestDao.getFriendRequest(friendId) ?: return
        // The counterpart is whichever party of the request is not the current user.
        val counterpartId = request.userId.takeIf { it != currentId } ?: request.operatorId
        val rejectType = NotificationType.FRIEND_REJECT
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

    /**
     * Maps a party of the request to the name it carries. For example, with userId "a", userName
     * "Ann" and operatorId "b", "a" gives "Ann" and "c" gives null. When both ids match, the user
     * name wins.
     */
    internal fun resolveRequestAlias(request: FriendMessageRecord, userId: String?): String? {
        return when (userId) {
            request.userId -> request.userName
            request.operatorId -> request.operatorName
            else -> null
        }
    }

    suspend fun searchFriend(keyword: String): List<FriendProfile> {
        return when (val response = networkManager.userApi.searchUser(keyword)) {
            is UploadResult.Success -> response.value.orEmpty().mapNotNull { item ->
                val id = item.id?.toString() ?: return@mapNotNull null
                FriendProfile(
                    userId = id,
                    nickname = item.nickname?.trim().orEmpty(),
                    level = item.level.toLevelValue(),
                    gender = item.gender,
                    avatarUrl = item.avatar
                )
            }
            is UploadResult.Failure -> throwRequestFailure(response)
        }
    }

    /**
     * Loads the listed users' relations once, before the transaction, and passes them on so
     * upsertBlockedState does not read each row again.
     */
    private suspend fun syncBlacklistState(states: Map<String, Long?>, isFullSync: Boolean) {
        // One timestamp is shared by every block change of this sync.
        val timestamp = System.currentTimeMillis()
        val friendIds = states.keys
        val relationsById = if (friendIds.isEmpty()) {
            emptyMap()
        } else {
            friendDao.getRelations(friendIds.toList()).associateBy(ContactRelation::friendId)
        }

        database.withTransaction {
            persistBlacklistState(states, isFullSync, timestamp, relationsById, friendIds)
        }
    }
}
