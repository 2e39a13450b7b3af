/*
 * Runs the contact manager's jobs against the IM replacement: one user signs in through the SDK
 * while the others act through ImTestSdk.call over HTTP or through an ImPeer WebSocket client. The
 * tests then check the SDK's local storage, the server's answers and the server store. Each test
 * uses its own user ids so relations left by other tests do not interfere, and the teardown logs
 * out and closes any peer. Pushes and post-login syncs arrive asynchronously, so local state is
 * polled with waitUntil.
 */
package com.talrorel.core.impl.contact

import app.bootstrap.BootstrapDelegate
import app.bootstrap2.SdkContainer
import app.sdk.core.api.model.contact.FriendProfile
import app.transfer.upload.state.OnlineScope
import app.transfer.upload.state.ScopeStatusStore
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.client.LDRuntimeManagerImpl
import imstub.ImPeer
import imstub.ImTestSdk
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contact SDK's jobs through the container's contact manager: user A logged in through the SDK, the others over HTTP. */
@RunWith(RobolectricTestRunner::class)
class LDContactJobsTest {
    private val server get() = ImTestSdk.server
    /**
     * Read on each access, so it follows SdkContainer.current after each initialization.
     */
    private val contacts get() = SdkContainer.current.contactService as LDContactManagerImpl
    /**
     * Set only by tests that open a peer connection; closed in the teardown.
     */
    private var peer: ImPeer? = null

    private fun login(userId: String) = runBlocking {
        assertTrue(ImTestSdk.initialize().isSuccess)
        // The token is issued with nickname Ann for whichever user id is passed.
        assertTrue(BootstrapDelegate.getTransport().loginWithToken(server.issueToken(userId, "Ann", "")).isSuccess)
    }

    @After
    fun logout(): Unit = runBlocking {
        BootstrapDelegate.getTransport().logout(5_000L)
        peer?.close()
    }

    /**
     * Takes a suspending condition run inside runBlocking so repository calls can be awaited;
     * polls every 20 ms for up to 10 seconds without idling the main looper.
     */
    private fun waitUntil(condition: suspend () -> Boolean) = runBlocking {
        val end = System.currentTimeMillis() + 10_000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    /**
     * ImTestSdk.call throws when the server refuses, so this returns that exception's message, or
     * an empty string if the call succeeded; callers look for an error code in it.
     */
    private fun refused(token: String, path: String, json: String): String =
        runCatching { ImTestSdk.call(token, path, json) }.exceptionOrNull()?.message.orEmpty()

    @Test
    fun friendsAndRequestsMadeWhileOfflineArriveAfterLogin() {
        val ann = server.issueToken("31001", "Ann", "")
        // Before the SDK login Bea becomes Ann's friend and Cai leaves a pending request, so both
        // must reach local storage through the sync after login.
        ImTestSdk.call(server.issueToken("31002", "Bea", ""), "v2/friend/add", """{"friendId":"31001"}""")
        ImTestSdk.call(ann, "friend/confirm", """{"friendId":"31002"}""")
        ImTestSdk.call(server.issueToken("31003", "Cai", ""), "v2/friend/add", """{"friendId":"31001"}""")
        login("31001")
        waitUntil { contacts.getFriendsFromLocal().getOrThrow().any { it.profile?.nickname == "Bea" } }
        waitUntil { contacts.getFriendNotificationsFromLocal().getOrThrow().any { it.userName == "Cai" } }
    }

    @Test
    fun searchAddRemarkAndDeleteAFriend(): Unit = runBlocking {
        login("32001")
        val bea = server.issueToken("32002", "Bea32", "")
        // The lower-case query finds the user whose nickname was issued as Bea32.
        assertEquals(listOf("32002"), contacts.searchFriend("bea32").getOrThrow().map { it.userId })
        contacts.addFriendRequest("32002").getOrThrow()
        // Bea's pending list on the server shows the request from 32001 arrived.
        assertEquals("32001", ImTestSdk.call(bea, "friend/pending?now=0")!!.asJsonArray.single().asJsonObject["userId"].asString)
        ImTestSdk.call(bea, "friend/confirm", """{"friendId":"32001"}""")
        assertEquals(listOf("32002"), contacts.getFriendsFromServer().getOrThrow().map { it.userId })
        assertEquals(listOf("32002"), contacts.getFriendRelationsFromLocal().getOrThrow().map { it.userId })
        assertTrue(contacts.checkFriendshipExists("32002").getOrThrow())
        contacts.updateFriendRemark(mapOf("32002" to "Bee")).getOrThrow()
        assertEquals("Bee", contacts.getFriendContextFromLocal("32002").getOrThrow()!!.remark)
        // A cancelled caller is not resumed as if the update had answered.
        var resumed = false
        // The job cancels itself before the call, and the test expects the call to end by
        // cancellation so resumed stays false; join waits for the cancelled job.
        launch { cancel(); contacts.updateFriendRemark(mapOf("32002" to "Bea")); resumed = true }.join()
        assertFalse(resumed)
        contacts.deleteFriend("32002").getOrThrow()
        assertEquals(emptyList<Any>(), contacts.getFriendsFromLocal().getOrThrow())
        assertFalse(contacts.checkFriendshipExists("32002").getOrThrow())
    }

    @Test
    fun pushedRequestsAreCountedThenAcceptedOrRejected(): Unit = runBlocking {
        login("33001")
        val cai = server.issueToken("33002", "Cai", "")
        ImTestSdk.call(cai, "v2/friend/add", """{"friendId":"33001"}""")
        ImTestSdk.call(server.issueToken("33003", "Dan", ""), "v2/friend/add", """{"friendId":"33001"}""")
        // Two pushed requests raise the unread count to 2 asynchronously.
        waitUntil { contacts.getNotificationUnreadSummary().getOrThrow().count == 2 }
        assertEquals(setOf("Cai", "Dan"), contacts.getFriendNotificationsFromLocal().getOrThrow().map { it.userName }.toSet())
        contacts.acceptFriendRequest("33002").getOrThrow()
        contacts.rejectFriendRequest("33003").getOrThrow()
        // Cai's server-side list shows the acceptance, and the rejection leaves no relation with
        // Dan.
        assertEquals(listOf("33001"), ImTestSdk.call(cai, "friend/list?now=0")!!.asJsonArray.map { it.asJsonObject["userId"].asString })
        assertFalse(server.store().areFriends("33001", "33003"))
        contacts.markFriendRequestsRead().getOrThrow()
        assertEquals(0, contacts.getNotificationUnreadSummary().getOrThrow().count)
        // A removal belongs to no request: it is stored too.
        ImTestSdk.call(cai, "friend/delete?friendId=33001")
        // The removal raises the unread count from 0 to 1 and drops Cai from the local friends.
        waitUntil { contacts.getNotificationUnreadSummary().getOrThrow().count == 1 }
        waitUntil { contacts.getFriendsFromLocal().getOrThrow().isEmpty() }
        // Asked again from another device of the user, Cai's accept brings him back, with his profile.
        ImTestSdk.call(server.issueToken("33001", "Ann", ""), "v2/friend/add", """{"friendId":"33002"}""")
        ImTestSdk.call(cai, "friend/confirm", """{"friendId":"33001"}""")
        waitUntil { contacts.getFriendsFromLocal().getOrThrow().any { it.profile?.nickname == "Cai" } }
    }

    @Test
    fun requestPushedToAnotherDeviceIsPulled(): Unit = runBlocking {
        // The same user is signed in on a peer WebSocket connection before the SDK, so the
        // request's push goes to that device.
        peer = ImPeer(server.wsUrl(), server.issueToken("33101", "Ann", "")).login()
        ImTestSdk.call(server.issueToken("33102", "Cai", ""), "v2/friend/add", """{"friendId":"33101"}""")
        // Waits until the peer has received the notify record, so the push happened before the SDK
        // logs in.
        peer!!.await { it.hasNotifyRec() }
        login("33101")
        // An explicit refresh pulls the request that was pushed while only the other device was
        // online.
        contacts.refreshContactRequests(null, true).getOrThrow()
        assertEquals(listOf("Cai"), contacts.getFriendNotificationsFromLocal().getOrThrow().map { it.userName })
    }

    @Test
    fun blockedUserIsListedHiddenAndRefused(): Unit = runBlocking {
        login("34001")
        val dan = server.issueToken("34002", "Dan34", "")
        // Once blocked, Dan is listed from the server, his add is refused with a message
        // containing 1004, and search no longer returns him.
        contacts.updateFriendBlacklist("34002", true).getOrThrow()
        assertTrue(contacts.checkFriendBlacklist("34002").getOrThrow())
        assertEquals(listOf("34002" to "Dan34"), contacts.getAllBlacklistFromServer().getOrThrow().map { it.userId to it.nickname })
        assertTrue(refused(dan, "v2/friend/add", """{"friendId":"34001"}""").contains("1004"))
        assertEquals(emptyList<Any>(), contacts.searchFriend("dan34").getOrThrow())
        contacts.updateFriendBlacklist("34002", false).getOrThrow()
        assertEquals(emptyList<Any>(), contacts.getBlacklistFromLocal().getOrThrow())
        // ImTestSdk.call throws on refusal, so this passing shows the unblock reached the server.
        ImTestSdk.call(dan, "v2/friend/add", """{"friendId":"34001"}""")
    }

    @Test
    fun profilesAreFetchedUpdatedAndQueued(): Unit = runBlocking {
        login("35001")
        server.issueToken("35002", "Bea", "")
        server.issueToken("35003", "Cai", "")
        // Fetched through the service interface; the next line expects the profile to be in local
        // storage afterwards.
        assertEquals("Bea", SdkContainer.current.contactService.getUserProfileFromServer("35002").getOrThrow().nickname)
        assertEquals("Bea", contacts.getUserProfileFromLocal("35002").getOrThrow()!!.nickname)
        // Writes the user's own nickname and signature, which the server store then holds.
        contacts.updateCurrentUserProfile(FriendProfile(userId = "35001", nickname = "Anna", signature = "hi")).getOrThrow()
        assertEquals("Anna" to "hi", server.store().user("35001").let { it.nickname to it.signature })
        assertEquals("Anna", contacts.currentUserProfile().getOrThrow()!!.nickname)
        // Asks for a profile that is not stored locally yet; it arrives asynchronously, hence the
        // wait.
        LDUserProfileManagerImpl.syncUserProfilesIfMissing(listOf("35003")).getOrThrow()
        waitUntil { contacts.getUserProfileFromLocal("35003").getOrThrow()?.nickname == "Cai" }
    }

    @Test
    fun friendPresenceIsQueriedAndPushed(): Unit = runBlocking {
        login("36001")
        val bea = server.issueToken("36002", "Bea", "")
        // Bea is online through a peer connection, so her presence counts.
        peer = ImPeer(server.wsUrl(), bea).login()
        ImTestSdk.call(bea, "v2/friend/add", """{"friendId":"36001"}""")
        contacts.acceptFriendRequest("36002").getOrThrow()
        assertEquals("Bea", contacts.getFriendsFromServer().getOrThrow().single().profile?.nickname)
        // After the sync the friend is listed in the friends online scope.
        contacts.syncFriendOnline(emptyList()).getOrThrow()
        assertTrue("36002" in ScopeStatusStore.getNamesForScope(OnlineScope.friends))
        // Bea hides her presence and the change is pushed, removing her from the scope.
        ImTestSdk.call(bea, "v2/user/onlineVisibility", """{"visible":false}""")
        waitUntil { "36002" !in ScopeStatusStore.getNamesForScope(OnlineScope.friends) }
    }

    @Test
    fun runtimeSettingsReachTheServer(): Unit = runBlocking {
        login("37001")
        val runtime = BootstrapDelegate.getTransport() as LDRuntimeManagerImpl
        // With friend adds disabled the server refuses requests with a message containing 1005.
        runtime.updateAllowFriendAdd(false).getOrThrow()
        assertTrue(refused(server.issueToken("37002", "Bea", ""), "v2/friend/add", """{"friendId":"37001"}""").contains("1005"))
        runtime.updateMyOnlineVisibility(false).getOrThrow()
        assertFalse(server.store().user("37001").onlineVisible)
        runtime.updateAllowFriendAdd(true).getOrThrow()
        assertTrue(server.store().user("37001").allowFriendAdd)
        runtime.updateMyOnlineVisibility(true).getOrThrow()
        assertTrue(server.store().user("37001").onlineVisible)
    }

    @Test
    fun callsWithoutALoggedInUserAreRefused(): Unit = runBlocking {
        // Initialized but nobody signed in, so user-scoped contact calls fail with
        // SDK_USER_SCOPE_NOT_READY.
        assertTrue(ImTestSdk.initialize().isSuccess)
        val error = (contacts.getFriendsFromLocal().exceptionOrNull() as LDSdkException).sdkError
        assertEquals(LDSdkError.SDK_USER_SCOPE_NOT_READY, error)
    }
}
