package com.talrorel.core.impl.network

import app.net.model.dto.BlackUserDto
import app.net.model.dto.FriendDto
import app.net.model.dto.PendingFriendDto
import app.net.model.friend.BlackUserRecord
import app.net.model.friend.FriendRecord
import app.net.model.friend.PendingFriendRecord
import app.sdk.common.core.net.model.notification.NotificationItem

/** `data` of `friend/list`, `friend/blacklist`, `friend/pending` and `message/notifications`. */
typealias FriendListArray = List<FriendDto>
typealias BlackListArray = List<BlackUserDto>
typealias PendingFriendListArray = List<PendingFriendDto>
typealias NotificationArray = List<NotificationItem>

/** No data reads as an empty list. */
object FriendListConverter : (FriendListArray?) -> List<FriendRecord> {
    override fun invoke(dtos: FriendListArray?): List<FriendRecord> = FriendGetFriendList(dtos).orEmpty()
}

object BlackListConverter : (BlackListArray?) -> List<BlackUserRecord> {
    override fun invoke(dtos: BlackListArray?): List<BlackUserRecord> = FriendGetBlackList(dtos).orEmpty()
}

object PendingFriendListConverter : (PendingFriendListArray?) -> List<PendingFriendRecord> {
    override fun invoke(dtos: PendingFriendListArray?): List<PendingFriendRecord> =
        FriendGetPendingFriendList(dtos).orEmpty()
}

object NotificationsConverter : (NotificationArray?) -> List<NotificationItem> {
    override fun invoke(items: NotificationArray?): List<NotificationItem> = items.orEmpty()
}
