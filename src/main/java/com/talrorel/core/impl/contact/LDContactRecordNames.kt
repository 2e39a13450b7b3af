package com.talrorel.core.impl.contact

import app.client.data.local.store.friend.model.FriendRecord
import app.friend.data.dao.ContactStore

// The contact services' names for storage's friend rows: a record's user is its friendId.
internal val FriendRecord.userId: String get() = friendId
internal val FriendRecord.friendAccountId: String get() = friendId

internal suspend fun ContactStore.getFriendRecordById(friendId: String): FriendRecord? = getFriend(friendId)
