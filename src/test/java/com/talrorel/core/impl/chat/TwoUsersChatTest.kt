/*
 * Runs a two-user chat on one device: each login logs the current user out, runs the shared SDK
 * initialization again and signs in with a token issued up front, then messages are sent and the
 * loaded history is polled until the expected texts appear. All helpers act on the global
 * BootstrapDelegate state, so login must come before send and texts. The teardown logs out so the
 * next test class starts signed out.
 */
package com.talrorel.core.impl.chat

import app.bootstrap.BootstrapDelegate
import app.chat.message.LDTextMessage
import app.chat.outgoing.SendMessageEvent
import app.chat.outgoing.SendMessageParam
import app.sdk.im.api.chat.target.MessageTarget
import imstub.ImTestSdk
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList

/** Two users chatting through the real SDK on the IM replacement, one signed in after the other on this device. */
@RunWith(RobolectricTestRunner::class)
class TwoUsersChatTest {
    /**
     * A getter, so each use reads BootstrapDelegate.config again and follows whatever the latest
     * initialization installed.
     */
    private val api get() = BootstrapDelegate.config

    @After
    fun tearDown(): Unit = runBlocking { BootstrapDelegate.getTransport().logout(5_000L) }

    /**
     * Tokens for both users are issued once per test instance and keyed by user id; getValue in
     * login throws for any other id.
     */
    private val tokens = listOf("81001", "81002").associateWith { ImTestSdk.server.issueToken(it, "U$it", "") }

    private fun login(userId: String) = runBlocking {
        BootstrapDelegate.getTransport().logout(5_000L)
        ImTestSdk.initialize()
        BootstrapDelegate.getTransport().loginWithToken(tokens.getValue(userId)).getOrThrow()
    }

    /**
     * Polls every 20 ms for up to 20 seconds and idles the Robolectric main looper each round so
     * work posted there can run; past the deadline check throws IllegalStateException.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun send(to: String, text: String) {
        val events = CopyOnWriteArrayList<SendMessageEvent>()
        // Returns once an Acked event reaches the callback; other events such as failures are only
        // collected, so a send that is never acked fails at the deadline.
        api.sendMessage(SendMessageParam.Text(MessageTarget.Chat(to), text)) { events += it }
        until { events.any { it is SendMessageEvent.Acked } }
    }

    /**
     * Reads one page of up to 20 messages with that peer as a set of texts; the cast throws if any
     * message is not an LDTextMessage, and duplicate texts collapse.
     */
    private fun texts(peerId: String) = runBlocking { api.loadPage(MessageTarget.Chat(peerId), 20).messages.map { (it as LDTextMessage).text }.toSet() }

    @Test
    fun aMessageWaitsForItsOfflineReceiverAndTheReplyComesBack() {
        login("81001")
        send("81002", "hi B")
        // B signs in only after A's message was acked, so the message must reach B while B was
        // offline.
        login("81002")
        until { texts("81001") == setOf("hi B") }
        send("81001", "hi A")
        login("81001")
        until { texts("81002") == setOf("hi B", "hi A") }
    }
}
