/*
 * Marks a pending friend request as accepted in the request table, then writes a normal,
 * non-deleted contact relation for the applicant. Any remark and disturb status the applicant
 * already had are kept, and the server timestamps come from the notification record.
 */
package com.talrorel.core.impl.contact

import com.letu.solutions.model.netty.v2.protobuf.notification.Notification
import com.talrorel.core.impl.network.model.friend.LDFriendStatus
import app.client.data.local.store.friend.db.entity.ContactRelation
import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord

internal suspend fun LDContactRepository.acceptFriendRequestAction(
    requestId: String,
    applicantUserId: String,
    notification: FriendMessageRecord,
    ownerUserId: String,
    currentUserName: String,
    localUpdatedAt: Long
) {
    val acceptedTypeValue = Notification.NotificationType.FRIEND_ACCEPT.number
    val requesterEmail = resolveRequestAlias(notification, applicantUserId)
    // The target alias falls back to the signed-in user's name when the notification yields none,
    // while the requester alias may stay null.
    val targetEmail = resolveRequestAlias(notification, ownerUserId) ?: currentUserName
    friendRequestDao.updateRequestAccepted(
        requestId = requestId,
        acceptedTypeValue = acceptedTypeValue,
        acceptedUpdatedAt = Notification.NotificationType.FRIEND_ACCEPT.number.toLong(),
        requesterId = applicantUserId,
        requesterEmail = requesterEmail,
        targetId = ownerUserId,
        targetEmail = targetEmail,
        localUpdatedAt = localUpdatedAt
    )
    // Read the existing relation first so that accepting does not wipe a stored remark or disturb
    // status; if there is no relation, these default to null and 0.
    val current = friendDao.getRelation(applicantUserId)
    val relation = ContactRelation(
        friendId = applicantUserId,
        remark = current?.remark,
        disturbStatus = current?.disturbStatus ?: 0,
        status = LDFriendStatus.Normal.rawValue,
        isDeleted = false,
        serverCreatedAt = notification.serverCreatedAt ?: 0L,
        serverUpdatedAt = notification.serverUpdatedAt ?: 0L,
        localUpdatedAt = localUpdatedAt
    )
    friendDao.insertRelation(relation)
}
