/*
 * Drives the SDK end to end against the shared IM stub. A user logs in through the SDK, a peer
 * becomes their friend and sends chats, and then the tests check the conversation list, unread
 * counts, mark-read and the pin, archive, no-disturb and delete calls. ImTestSdk and
 * BootstrapDelegate are shared singletons, so every test uses its own user ids. Each test also
 * logs out and closes its peer afterwards.
 */
package com.talrorel.core.impl.conversation

import app.bootstrap.BootstrapDelegate
import app.chat.sdk.api.conversation.target.ConversationTarget
import app.sdk.core.api.conversation.request.LDDeleteConversationRequest
import app.sdk.core.api.conversation.request.LDSetConversationArchivedRequest
import app.sdk.core.api.conversation.request.LDSetConversationPinnedRequest
import com.talrorel.core.impl.contact.LDContactManagerImpl
import imstub.ImPeer
import imstub.ImTestSdk
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Conversations as the app gets them (BootstrapDelegate.metrics) and the SDK's conversation calls, fed by a peer's chats. */
@RunWith(RobolectricTestRunner::class)
class LDConversationJobsTest {
    private val server get() = ImTestSdk.server
    private val metrics get() = BootstrapDelegate.metrics
    /**
     * The peer opened by chatFromFriend; logout() closes it.
     */
    private var peer: ImPeer? = null

    @After
    fun logout(): Unit = runBlocking {
        // Logs out with a 5 s limit so the next test's login does not meet this session.
        BootstrapDelegate.getTransport().logout(5_000L)
        peer?.close()
    }

    /** Logs [userId] in through the SDK, befriends [peerId] and has it send [count] chats; returns the conversation id. */
    private fun chatFromFriend(userId: String, peerId: String, count: Int): String = runBlocking {
        assertTrue(ImTestSdk.initialize().isSuccess)
        assertTrue(BootstrapDelegate.getTransport().loginWithToken(server.issueToken(userId, "Ann", "")).isSuccess)
        val token = server.issueToken(peerId, "Bea", "")
        // The peer sends the friend request over HTTP with its own token, and the SDK user then
        // accepts it, so the chats come from a friend.
        ImTestSdk.call(token, "v2/friend/add", """{"friendId":"$userId"}""")
        LDContactManagerImpl.acceptFriendRequest(peerId).getOrThrow()
        // The peer logs in over the websocket and sends count chats to the user: "hi 0", "hi 1",
        // and so on.
        peer = ImPeer(server.wsUrl(), token).login().apply { repeat(count) { sendChat(userId, "hi $it") } }
        val end = System.currentTimeMillis() + 10_000L
        // Polls every 20 ms until the unread total reaches count; check throws if 10 s pass first.
        while (metrics.fetchUnreadCount() < count) {
            check(System.currentTimeMillis() < end) { "chats did not arrive" }
            Thread.sleep(20)
        }
        // single() throws unless there is exactly one conversation, the one with the peer.
        metrics.fetchConversations().getOrThrow().single().conversationId
    }

    @Test
    fun listUnreadAndMarkRead(): Unit = runBlocking {
        val id = chatFromFriend("38001", "38002", 2)
        // The conversation's target is the peer, and its unread count equals the chats sent (2).
        assertEquals(listOf("38002" to 2), metrics.fetchConversations().getOrThrow().map { it.targetId to it.unreadCount })
        metrics.markRead(ConversationTarget(id)).getOrThrow()
        assertEquals(0, metrics.fetchUnreadCount())
    }

    @Test
    fun pinArchiveMuteAndDelete(): Unit = runBlocking {
        val id = chatFromFriend("38101", "38102", 1)
        LDConversationMutationService.pinConversation(LDSetConversationPinnedRequest(id, true)).getOrThrow()
        LDConversationMutationService.archiveConversation(LDSetConversationArchivedRequest(id, true)).getOrThrow()
        LDContactManagerImpl.updateFriendNoDisturb("38102", true).getOrThrow()
        val model = LDConversationReadService.getConversation(id).getOrThrow()!!
        assertTrue(model.pinnedAt > 0 && model.archivedAt > 0)
        // Reads the friend list from the server as user 38101. Its one entry must show archived
        // and disturb both true, so both settings reached the server.
        assertEquals(listOf(true to true), ImTestSdk.call(server.issueToken("38101", "Ann", ""), "friend/list?now=0")!!
            .asJsonArray.map { it.asJsonObject.let { f -> f["archived"].asBoolean to f["disturb"].asBoolean } })
        LDConversationMutationService.deleteConversation(LDDeleteConversationRequest(id)).getOrThrow()
        // After deletion the conversation list is empty.
        assertEquals(emptyList<Any>(), metrics.fetchConversations().getOrThrow())
    }
}
