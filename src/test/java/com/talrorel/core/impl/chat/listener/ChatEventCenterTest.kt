/*
 * Checks that LDChatEventCenter cleans its input before it reaches listeners registered in
 * ChatListenerHub: ids are trimmed, blank and duplicate message ids are dropped, and a call is not
 * forwarded when its conversation id is blank, when it has no message ids left, or when it carries
 * a negative read sequence.
 */
package com.talrorel.core.impl.chat.listener

import android.os.Looper
import app.chat.hub.ChatListenerHub
import app.chat.listener.ChatMessageListener
import app.chat.listener.MessageStateChange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatEventCenterTest {
    /**
     * Each callback is recorded as a string so one assertion checks both order and content.
     */
    private val seen = mutableListOf<String>()
    private val listener = object : ChatMessageListener {
        override fun messagesReceived(conversationId: String, messageIds: List<String>) {
            seen += "received $conversationId $messageIds"
        }

        override fun messageStateChanged(conversationId: String, change: MessageStateChange) {
            seen += "state $conversationId $change"
        }
    }

    @After
    fun tearDown() {
        // The hub's listener list is shared, so the listener is removed to keep it from receiving
        // events in later tests.
        ChatListenerHub.registry.listeners.remove(listener)
    }

    @Test
    fun listenerAddedToTheHubGetsNormalizedEventsOnly() {
        ChatListenerHub.registry.listeners.add(listener)
        // Expected to arrive as c1 with the single id m1: both ids are trimmed, the empty id is
        // dropped and the repeated m1 is kept once.
        LDChatEventCenter.notifyMessagesReceived(" c1 ", listOf(" m1 ", "", "m1"))
        LDChatEventCenter.notifyMessagesReceived("c1", listOf(" "))
        LDChatEventCenter.notifyMessageStateChanged("c1", MessageStateChange.Read(-1))
        LDChatEventCenter.notifyMessageStateChanged(" ", MessageStateChange.Read(4))
        LDChatEventCenter.notifyMessageStateChanged("c1", MessageStateChange.Delivered(4))
        // Idled before the assertion so callbacks queued on the main looper have run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("received c1 [m1]", "state c1 Delivered(seq=4)"), seen)
    }
}
