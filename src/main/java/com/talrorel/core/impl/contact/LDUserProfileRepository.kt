/*
 * Keeps the local user profile table in step with the server and with callers, and tells the rest
 * of the SDK when a stored profile has changed. Every write path first builds a ContactProfile,
 * compares it with the stored row through diffFields, and stops early when nothing differs. When
 * something did change, the order is always the same: write the row, publish domain events, notify
 * LDContactEventCenter, then refresh conversation read models. The owner's own profile and other
 * users' profiles are routed separately in events and notifications. observeUserProfile re-reads
 * the row whenever Room reports the profile table invalidated.
 */
package com.talrorel.core.impl.contact

import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.event.LDDomainEventBus
import com.talrorel.core.impl.event.LDInternalDomainEventSource
import com.talrorel.core.impl.network.LDSdkNetworkApiImpl
import com.talrorel.core.impl.storage.conversation.LDConversationReadModelUpdater
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import androidx.room.withTransaction
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import app.sdk.core.api.model.contact.FriendProfile
import sdk.im.client.core.event.UserProfileChangedEvent
import sdk.im.client.core.event.UserProfilesChangedEvent
import app.sdk.common.core.net.model.user.UserDetail as ProfileDto
import app.transfer.upload.result.UploadResult
import sdk.im.client.core.storage.db.contact.entity.ContactProfile
import sdk.mapping.contact.diffFields
import sdk.mapping.contact.toFriendProfile

/**
 * LD 用户资料仓库实现
 */
internal class LDUserProfileRepository(
    private val database: LDMessageDatabase,
    private val ownerUserId: String,
) {
    private val userProfileDao = database.userProfileDao()

    /**
     * A blank or whitespace-only id returns null without a query; otherwise the trimmed id is
     * used, so " u1 " and "u1" read the same row.
     */
    suspend fun getUserProfileFromLocal(userId: String): FriendProfile? {
        userId.trim().takeIf { it.isNotBlank() } ?: return null
        return userProfileDao.getById(userId.trim())?.toFriendProfile()
    }

    /**
     * Returns those requested ids that have a stored row, in the order the rows come back. Ids are
     * trimmed, blanks are dropped and duplicates removed before the query; for example [" a", "a",
     * ""] queries only ["a"].
     */
    suspend fun getExistingUserProfileIds(userIds: Collection<String>): Set<String> {
        val requestedUserIds = userIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // An empty request returns without touching the database.
        if (requestedUserIds.isEmpty()) {
            return emptySet()
        }
        return userProfileDao
            .getByIds(requestedUserIds)
            .mapTo(LinkedHashSet()) { it.userId }
    }

    /**
     * Fetches one profile and returns it as FriendProfile, storing it only when it differs from
     * the local row. The failure cases are a blank id (USER_ID_REQUIRED), a network failure (its
     * own exception) and a null body (USER_PROFILE_EMPTY).
     */
    suspend fun getUserProfileFromServer(userId: String): Result<FriendProfile> {
        val requestedUserId = userId.trim()
        if (requestedUserId.isBlank()) {
            return Result.failure(LDSdkException(LDSdkError.USER_ID_REQUIRED))
        }
        // Any result that is not Failure is cast to Success. A null body becomes
        // USER_PROFILE_EMPTY.
        val result = LDSdkNetworkApiImpl.personApi.getUserById(requestedUserId)
        if (result is UploadResult.Failure) {
            return Result.failure(result.failure.toException())
        }
        val remoteDto = (result as UploadResult.Success<ProfileDto?>).value
            ?: return Result.failure(LDSdkException(LDSdkError.USER_PROFILE_EMPTY))
        // 服务端返回的 userId 为空时回退到请求的 userId
        val remoteUserId = remoteDto.userId?.trim().orEmpty()
        val resolvedUserId = if (remoteUserId.isBlank()) requestedUserId else remoteUserId
        // The owner check uses the resolved id, so a response carrying the owner's id counts as
        // the owner's profile even if a different id was requested.
        val isCurrentUser = resolvedUserId == ownerUserId
        // One timestamp per call, written to updatedAt.
        val syncedAt = System.currentTimeMillis()
        val remoteProfile = ContactProfile(
            userId = resolvedUserId,
            nickname = remoteDto.nickname?.trim().orEmpty(),
            remark = remoteDto.remark,
            avatarUrl = remoteDto.avatarUrl,
            signature = remoteDto.signature,
            gender = remoteDto.gender,
            // muted / starred 只对当前用户自己的资料生效
            isMuted = if (isCurrentUser) remoteDto.muted else null,
            isStarred = if (isCurrentUser) remoteDto.starred else null,
            syncVersion = 0L,
            updatedAt = syncedAt,
        )
        val localProfile = userProfileDao.getById(remoteProfile.userId)
        val changedFields = localProfile.diffFields(remoteProfile)
        // With no differences the mapped remote profile is still returned as success, but no
        // write, event, notification or read-model sync happens.
        if (changedFields.isEmpty()) {
            return Result.success(remoteProfile.toFriendProfile())
        }
        // The row is written before any event or notification goes out, so a listener that reads
        // storage when notified finds the new values.
        userProfileDao.upsert(remoteProfile)
        publishProfileChangeEvents(
            profiles = listOf(remoteProfile),
            changedFields = changedFields,
            source = LDInternalDomainEventSource.HTTP_SYNC,
        )
        notifyProfilesChanged(listOf(remoteProfile.userId))
        syncProfilesToConversationReadModels(listOf(remoteProfile))
        return Result.success(remoteProfile.toFriendProfile())
    }

    /**
     * Merges a caller-supplied profile into the stored row under the owner's rules. A blank userId
     * is ignored. A blank nickname keeps the stored one, or empty text when no row exists. A null
     * remark, avatarUrl or signature keeps the stored value, so these cannot be cleared through
     * this path. Gender always comes from the stored row. Muted and starred are taken from the
     * input only for the owner.
     */
    suspend fun upsertLocal(profile: FriendProfile) {
        val normalizedUserId = profile.userId.trim()
        val blankNickname = profile.nickname.trim()
        if (normalizedUserId.isBlank()) { return }
        val syncedAt = System.currentTimeMillis()
        // The read, the diff and the conditional write run in one Room transaction, which yields
        // the merged row and its changed fields as a pair.
        val (currentProfile, changedFields) = database.withTransaction {
        val localProfile = userProfileDao.getById(normalizedUserId)
        // Example: an input nickname of "  Bob " is stored as "Bob", while an input nickname of "
        // " over a stored "Ann" keeps "Ann".
        val currentProfile = ContactProfile(
            userId = normalizedUserId,
            nickname = if (blankNickname.isBlank()) {
                localProfile?.nickname.orEmpty()
            } else {
                blankNickname
            },
            remark = profile.remark ?: localProfile?.remark,
            avatarUrl = profile.avatarUrl ?: localProfile?.avatarUrl,
            signature = profile.signature ?: localProfile?.signature, // 只有当前用户自己的资料才允许更新 muted starred 等本地操作信息
            gender = localProfile?.gender,
            isMuted = if (normalizedUserId == ownerUserId) {
                profile.muted ?: localProfile?.isMuted
            } else {
                localProfile?.isMuted
            },
            isStarred = if (normalizedUserId == ownerUserId) {
                profile.starred ?: localProfile?.isStarred
            } else {
                localProfile?.isStarred
            },
            syncVersion = localProfile?.syncVersion ?: 0L,
            updatedAt = syncedAt,
        )
        val changedFields = localProfile.diffFields(currentProfile)
        if (changedFields.isNotEmpty()) userProfileDao.upsert(currentProfile) // 持久化最新联系人资料
        currentProfile to changedFields
        }
        // 没有任何字段变化时直接返回，避免无意义写库和事件广播
        if (changedFields.isEmpty()) {
            return
        }
        // Events and notifications are sent only after the transaction has returned, tagged as
        // coming from the local API.
        publishProfileChangeEvents(
            profiles = listOf(currentProfile),
            changedFields = changedFields,
            source = LDInternalDomainEventSource.LOCAL_API,
        )
        notifyProfilesChanged(listOf(currentProfile.userId))
        syncProfilesToConversationReadModels(listOf(currentProfile))
    }

    /**
     * Applies the same merge rules as upsertLocal to many profiles at once. Each userId is trimmed
     * first. When two inputs share a trimmed id, distinctBy keeps the first and drops the later
     * ones.
     */
    suspend fun upsertLocalAll(profiles: Collection<FriendProfile>) {
        // 入库前统一归一化 userId，丢弃空主键记录并按 userId 去重
        val normalizedProfiles = profiles
            .asSequence()
            .mapNotNull { profile -> profile.userId.trim().takeIf { it.isNotBlank() }?.let { it to profile } }
            .distinctBy { (userId) -> userId }
            .toList()
        // An input that is empty or all blank does nothing, not even opening a transaction.
        if (normalizedProfiles.isEmpty()) {
            return
        }
        val syncedAt = System.currentTimeMillis()
        // The local rows are read, merged and written in one transaction.
        val (localProfileById, changedProfiles) = database.withTransaction {
        // One getByIds query loads every existing row, keyed by userId for lookup during the
        // merge.
        val localProfileById = userProfileDao
            .getByIds(normalizedProfiles.map { (userId) -> userId })
            .associateBy { it.userId }
        // Each profile is merged exactly as in upsertLocal, using its stored row if there is one.
        val currentProfiles = normalizedProfiles.map { (normalizedUserId, profile) ->
            val localProfile = localProfileById[normalizedUserId]
            val blankNickname = profile.nickname.trim()
            ContactProfile(
                userId = normalizedUserId,
                nickname = if (blankNickname.isBlank()) {
                    localProfile?.nickname.orEmpty()
                } else {
                    blankNickname
                },
                remark = profile.remark ?: localProfile?.remark,
                avatarUrl = profile.avatarUrl ?: localProfile?.avatarUrl,
                signature = profile.signature ?: localProfile?.signature,
                gender = localProfile?.gender,
                isMuted = if (normalizedUserId == ownerUserId) {
                    profile.muted ?: localProfile?.isMuted
                } else {
                    localProfile?.isMuted
                },
                isStarred = if (normalizedUserId == ownerUserId) {
                    profile.starred ?: localProfile?.isStarred
                } else {
                    localProfile?.isStarred
                },
                syncVersion = localProfile?.syncVersion ?: 0L,
                updatedAt = syncedAt,
            )
        }
        // Only profiles with a non-empty diff are kept; unchanged ones are neither written nor
        // reported.
        val changedProfiles = currentProfiles.filter { currentProfile ->
            localProfileById[currentProfile.userId].diffFields(currentProfile).isNotEmpty()
        }
        if (changedProfiles.isNotEmpty()) {
            userProfileDao.upsertAll(changedProfiles)
        } // 在同一事务中批量写入有变化的联系人资料
        // The local rows are returned too, so the changed fields can be worked out again after the
        // commit without another read.
        localProfileById to changedProfiles
        }
        if (changedProfiles.isEmpty()) {
            return
        }
        // The read, merge and write are inside the transaction; events and read-model syncing run
        // after it commits.
        // The changed fields are merged across all profiles, so every event carries the combined
        // set. For example, one profile that changed only its remark and another that changed only
        // its avatar are both reported with both fields.
        val changedFields = changedProfiles
        .flatMap { currentProfile ->
            localProfileById[currentProfile.userId].diffFields(currentProfile)
        }
        .toSet()
        publishProfileChangeEvents(
            profiles = changedProfiles,
            changedFields = changedFields,
            source = LDInternalDomainEventSource.LOCAL_API,
        )
        // Notifications and read-model syncing cover only the profiles that changed.
        notifyProfilesChanged(changedProfiles.map { it.userId })
        syncProfilesToConversationReadModels(changedProfiles)
    }

    /**
     * Splits the ids by owner. Each id equal to ownerUserId (at most one after distinct) gets its
     * own current-user notification. All the other ids go to notifyFriendProfileChanged in a
     * single call, which is made even when that list is empty.
     */
    private fun notifyProfilesChanged(userIds: List<String>) {
        val normalizedUserIds = userIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        val currentUserIds = normalizedUserIds.filter { it == ownerUserId }
        val friendUserIds = normalizedUserIds.filter { it != ownerUserId }
        currentUserIds.forEach { userId ->
            LDContactEventCenter.notifyCurrentUserProfileChanged(userId)
        }
        LDContactEventCenter.notifyFriendProfileChanged(friendUserIds)
    }

    /**
     * Builds a new LDConversationReadModelUpdater over the same database and calls syncEmptySender
     * once per distinct non-blank userId, each time with a one-element list, so three changed
     * users make three calls.
     */
    private suspend fun syncProfilesToConversationReadModels(profiles: List<ContactProfile>) {
        if (profiles.isEmpty()) {
            return
        }
        val conversationReadModelUpdater = LDConversationReadModelUpdater(database)
        profiles
            .map { it.userId }
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { userId ->
                conversationReadModelUpdater.syncEmptySender(
                    message = listOf(userId)
                )
            }
    }

    /**
     * Publishes one UserProfileChangedEvent for the owner, if present, and one
     * UserProfilesChangedEvent that carries all other ids together. Every event gets its own
     * random id and timestamp, with clientId set to ownerUserId.
     */
    private fun publishProfileChangeEvents(
        profiles: List<ContactProfile>,
        changedFields: Set<String>,
        source: LDInternalDomainEventSource,
    ) {
        val normalizedUserIds = profiles
            .map { it.userId.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // Nothing is published when there are no usable ids or no changed fields.
        if (normalizedUserIds.isEmpty() || changedFields.isEmpty()) {
            return
        }
        normalizedUserIds
            .filter { it == ownerUserId }
            .forEach { changedUserId ->
                LDDomainEventBus.publish(
                    event = UserProfileChangedEvent(
                        clientId = ownerUserId,
                        eventId = LDDomainEventBus.randomUuid(),
                        occurredAt = System.currentTimeMillis(),
                        source = source,
                        changedUserId = changedUserId,
                        changedFields = changedFields,
                    ),
                )
            }
        // The owner's event, if any, has already been published before this early return.
        val friendUserIds = normalizedUserIds.filter { it != ownerUserId }
        if (friendUserIds.isEmpty()) {
            return
        }
        LDDomainEventBus.publish(
            event = UserProfilesChangedEvent(
                clientId = ownerUserId,
                eventId = LDDomainEventBus.randomUuid(),
                occurredAt = System.currentTimeMillis(),
                source = source,
                userIds = friendUserIds,
                changedFields = changedFields,
            ),
        )
    }

    /** The stored profile of [userId], again on every change of ld_user_profile. */
    fun observeUserProfile(userId: String): kotlinx.coroutines.flow.Flow<FriendProfile?> = kotlinx.coroutines.flow.callbackFlow {
        // The observer fires on any write to ld_user_profile, not only writes to this userId.
        // conflate keeps just the latest signal while a read is running, so a burst of writes
        // causes at most one extra read, and distinctUntilChanged drops results equal to the
        // previous one.
        val observer = object : androidx.room.InvalidationTracker.Observer(arrayOf("ld_user_profile")) {
            override fun onInvalidated(tables: Set<String>) { trySend(Unit) }
        }
        database.invalidationTracker.addObserver(observer)
        // The first signal makes the flow emit the current row before any write happens.
        trySend(Unit)
        // The observer stays registered until the collector stops, and is then removed from the
        // tracker.
        awaitClose { database.invalidationTracker.removeObserver(observer) }
    }.conflate().map { getUserProfileFromLocal(userId) }.distinctUntilChanged()
}
