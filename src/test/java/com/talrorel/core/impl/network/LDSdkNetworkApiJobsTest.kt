/*
 * Calls the friend, sync, settings, person, user and online APIs of LDSdkNetworkApiImpl against
 * the IM stub as two users, Ann (10001) and Bob (10002). Switching the global token with
 * AppInfo.setToken decides who each call acts as. setUp starts the server and issues both tokens,
 * and tearDown closes the server and clears the token and config. befriend() makes the pair
 * friends, and every test builds on that.
 */
package com.talrorel.core.impl.network

import androidx.test.core.app.ApplicationProvider
import app.transfer.upload.result.UploadResult
import app.transfer.upload.state.OnlineScope
import base.android.app.AppContext
import com.talrorel.core.common.contact.LDFriendAddScene
import com.talrorel.core.impl.network.config.NetworkConfig
import com.talrorel.core.impl.network.session.AppInfo
import imstub.ImServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The HTTP API jobs through LDSdkNetworkApiImpl's APIs, against the IM server replacement. */
@RunWith(RobolectricTestRunner::class)
class LDSdkNetworkApiJobsTest {
    private lateinit var server: ImServer
    private lateinit var ann: String
    private lateinit var bob: String

    @Before
    fun setUp() {
        AppContext.setup(ApplicationProvider.getApplicationContext())
        server = ImServer.start()
        AppInfo.normalizedConfig.set(NetworkConfig(baseUrl = server.baseUrl()))
        ann = server.issueToken("10001", "Ann", "")
        bob = server.issueToken("10002", "Bob", "")
    }

    @After
    fun tearDown() {
        server.close()
        AppInfo.setToken(null)
        AppInfo.normalizedConfig.set(null)
    }

    /**
     * A Failure result makes the cast throw, which fails the test.
     */
    private fun <T> UploadResult<T>.data(): T = (this as UploadResult.Success).value

    private fun befriend() = runBlocking {
        val friends = LDSdkNetworkApiImpl.friendApi
        AppInfo.setToken(ann)
        friends.addFriend("10002", LDFriendAddScene.Search, "").data()
        // From here calls act as Bob, who sees Ann's pending request and confirms it; befriend()
        // leaves Bob's token set.
        AppInfo.setToken(bob)
        assertEquals(listOf("10001"), friends.getPendingFriendList(0L).data().map { it.userId })
        assertEquals(true, friends.confirmFriend("10001").data())
    }

    @Test
    fun acceptedRequestMakesFriendsOnBothSides() {
        befriend()
        // The token is still Bob's, so the first list is Bob's; the second is Ann's after the
        // switch.
        runBlocking {
            assertEquals(listOf("10001"), LDSdkNetworkApiImpl.friendApi.getFriendList(0L).data().map { it.userId })
            AppInfo.setToken(ann)
            assertEquals(listOf("10002"), LDSdkNetworkApiImpl.friendApi.getFriendList(0L).data().map { it.userId })
        }
    }

    @Test
    fun remarkBlockAndDeleteAFriend() {
        befriend()
        runBlocking {
            val friends = LDSdkNetworkApiImpl.friendApi
            friends.remarkFriend("10001", "Annie").data()
            assertEquals("Annie", friends.getFriendList(0L).data().single().remark)
            // A remark with & and + must come back unchanged.
            friends.remarkFriend("10001", "Ann & Co+1").data()
            assertEquals("Ann & Co+1", friends.getFriendList(0L).data().single().remark)
            friends.addToBlacklist("10001").data()
            assertEquals(true, friends.checkBlacklist("10001").data())
            assertEquals(listOf("10001"), friends.getBlackList(0L).data().map { it.userId })
            friends.removeFromBlacklist("10001").data()
            assertEquals(false, friends.checkBlacklist("10001").data())
            friends.deleteFriend("10001").data()
            // After deletion Ann is still listed for Bob, with status 1.
            assertEquals(1, friends.getFriendList(0L).data().single().status)
        }
    }

    @Test
    fun friendshipCheckAndRemoteSettings() {
        befriend()
        runBlocking {
            assertEquals(true, LDSdkNetworkApiImpl.syncApi.checkFriendship("10002", "10001").data())
            // 10003 has no friendship with 10002, so the check is false.
            assertEquals(false, LDSdkNetworkApiImpl.syncApi.checkFriendship("10002", "10003").data())
            assertEquals(true, LDSdkNetworkApiImpl.settingsApi.fetchSettings() is UploadResult.Success)
        }
    }

    @Test
    fun userDetailSearchAndPresence() {
        befriend()
        runBlocking {
            assertEquals("Ann", LDSdkNetworkApiImpl.personApi.getUserById("10001").data().nickname)
            assertEquals(listOf("10001"), LDSdkNetworkApiImpl.userApi.searchUser("ann").data().map { it.id })
            // Of the ids 10001 and x, only 10001 comes back, and it is marked visible.
            val status = LDSdkNetworkApiImpl.onlineApi
                .queryOnlineStatusBatch(listOf("10001", "x"), OnlineScope.friends).data().single()
            assertEquals("10001" to true, status.userId to status.visible)
        }
    }
}
