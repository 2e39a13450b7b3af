/*
 * Pins the single-chat id rules: the server id puts the two user ids in sorted order behind "d:",
 * so both argument orders give the same id, and a blank user id yields an empty string. Resolving
 * that id from one member's side yields the other member, a non-member gets null, and group ids
 * pass through unchanged. A read receipt moves the local cursor when the reader is the owner, the
 * remote one when the reader is the peer, and none for anyone else or an empty reader.
 */
package com.talrorel.core.impl.chat.runtime

import app.chat.history.ConversationIdBuilder
import com.talrorel.core.impl.chat.runtime.LDProtoConversationResolver.ReadCursorTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConversationIdRulesTest {
    @Test
    fun singleChatIdsRoundTripAndOthersAreRejected() {
        val serverId = ConversationIdBuilder.buildConvId("10002", "10001")
        assertEquals("d:10001_10002", serverId)
        assertEquals(serverId, ConversationIdBuilder.buildConvId("10001", "10002"))
        assertEquals("10002", LDProtoConversationResolver.resolveConversationId("10001", serverId))
        assertEquals("10001", LDProtoConversationResolver.resolveConversationId("10002", serverId))
        assertNull(LDProtoConversationResolver.resolveConversationId("10003", serverId))
        assertEquals("g:7", LDProtoConversationResolver.resolveConversationId("10001", "g:7"))
        assertEquals("", ConversationIdBuilder.buildConvId(" ", "10001"))
    }

    @Test
    fun readReceiptMovesTheOwnersOrThePeersCursor() {
        assertEquals(ReadCursorTarget.LOCAL, LDProtoConversationResolver.resolveReadCursorTarget("10001", "10002", "10001"))
        assertEquals(ReadCursorTarget.REMOTE, LDProtoConversationResolver.resolveReadCursorTarget("10001", "10002", "10002"))
        assertNull(LDProtoConversationResolver.resolveReadCursorTarget("10001", "10002", "10003"))
        assertNull(LDProtoConversationResolver.resolveReadCursorTarget("10001", "10002", ""))
    }
}
