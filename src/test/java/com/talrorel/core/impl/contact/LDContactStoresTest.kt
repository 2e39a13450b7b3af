/*
 * Checks two contact stores against a Room database under Robolectric. The profile repository
 * fetches a user from the local IM server stub and stores it, and a later upsert with a blank
 * nickname keeps the stored one. The notification unread store counts friend-apply rows for the
 * Friend scope until that scope is marked read. JUnit makes a new instance for each test, so each
 * test builds its own database handle, and close() releases it afterwards.
 */
package com.talrorel.core.impl.contact

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord
import app.notification.FriendNotificationTypes
import app.sdk.core.api.model.contact.FriendProfile
import base.android.app.AppContext
import com.talrorel.core.common.contact.model.LDNotificationScope
import com.talrorel.core.impl.contact.store.LDNotificationUnreadStateStore
import com.talrorel.core.impl.contact.store.localKey
import com.talrorel.core.impl.network.config.NetworkConfig
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import imstub.ImServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** User profiles fetched from the IM server replacement, and the friend-request unread count. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LDContactStoresTest {
    private val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext<Application>(), LDMessageDatabase::class.java, "contacts.db").build()

    @After
    fun close() = db.close()

    @Test
    fun fetchedProfileIsStoredAndABlankNicknameKeepsIt() = runBlocking {
        AppContext.setup(ApplicationProvider.getApplicationContext())
        val server = ImServer.start()
        try {
            // Points the network layer at the stub. The finally block resets the config and the
            // token, so later tests start with neither.
            AppInfo.normalizedConfig.set(NetworkConfig(baseUrl = server.baseUrl()))
            // Ann's token becomes the session token, so the repository's requests are made as user
            // 10001.
            AppInfo.setToken(server.issueToken("10001", "Ann", ""))
            // Bob's token is not used for requests, but issuing it gives the stub user 10002 with
            // nickname Bob, which the fetch below expects back.
            server.issueToken("10002", "Bob", "")
            val repository = LDUserProfileRepository(db, "10001")
            assertEquals("Bob", repository.getUserProfileFromServer("10002").getOrThrow().nickname)
            // A nickname of one space counts as blank, so the stored nickname stays Bob while the
            // signature becomes hi.
            repository.upsertLocal(FriendProfile(userId = "10002", nickname = " ", signature = "hi"))
            val stored = repository.getUserProfileFromLocal("10002")!!
            assertEquals("Bob" to "hi", stored.nickname to stored.signature)
        } finally {
            server.close()
            AppInfo.setToken(null)
            AppInfo.normalizedConfig.set(null)
        }
    }

    /**
     * Builds one notification row per sender id; requestId and userId both take [from], so each
     * new id is a separate row. The type defaults to the friend-apply number that the Friend scope
     * counts.
     */
    private fun request(from: String, type: Int = FriendNotificationTypes.friendApplyNumber) = FriendMessageRecord(
        requestId = from, seq = null, notificationType = type, sceneCode = null, userId = from, userName = null, operatorId = "10001",
        operatorName = null, sharerId = null, sharerName = null, parentRequestId = null, status = 0, serverCreatedAt = null,
        serverUpdatedAt = null, localCreatedAt = 1L, localUpdatedAt = 1L
    )

    @Test
    fun friendRequestsCountUntilTheScopeIsRead() = runBlocking {
        val store = LDNotificationUnreadStateStore(db)
        val unread = suspend { store.unreadStateDao.findByScopeKey(LDNotificationScope.Friend.localKey)?.unreadCount }
        db.notificationDao().upsert(request("10002"))
        db.notificationDao().upsert(request("10003"))
        // Type 99 is not the friend-apply number, so this row is left out: three rows give an
        // unread count of 2.
        db.notificationDao().upsert(request("10004", type = 99))
        store.syncScope(LDNotificationScope.Friend, null, null)
        assertEquals(2, unread())
        store.markScopeReadUpToCurrentMax(LDNotificationScope.Friend, 5L)
        assertEquals(0, unread())
        // A request written after the read mark counts again, giving 1 after the next sync.
        db.notificationDao().upsert(request("10005"))
        store.syncScope(LDNotificationScope.Friend, null, null)
        assertEquals(1, unread())
    }
}
