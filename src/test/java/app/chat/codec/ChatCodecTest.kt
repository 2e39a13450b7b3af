/*
 * Checks that ChatProtoCodec round-trips quotes and mentions, and how MediaInfoParser reads a
 * media JSON string, including text numbers, empty values and input that is not JSON.
 */
package app.chat.codec

import app.chat.data.ChatMessageData
import com.talrorel.core.common.chat.mention.Mention
import com.talrorel.core.common.chat.model.LDChatMessageType
import com.talrorel.core.common.chat.payload.LDQuoteMessageState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChatCodecTest {
    @Test
    fun quoteRoundTripKeepsIdsMediaAndRevokedState() {
        val quote = ChatMessageData(
            quoteMessageId = "m1", type = LDChatMessageType.IMAGE, quoteSenderId = "u2", quoteSenderName = null,
            quoteContent = "hi", quoteMediaUrl = null, quoteTimestamp = 1_700_000L, revoked = true,
            quoteMessageState = LDQuoteMessageState.NORMAL, mediaUrl = "img/a.jpg", thumbnailUrl = "img/a_t.jpg",
            fileName = "a.pdf", fileSize = 2048L, duration = 3L,
        )
        val back = ChatProtoCodec.decodeQuote(ChatProtoCodec.encodeQuote(quote))!!
        // revoked = true decodes as the REVOKED state even though NORMAL was encoded; every other
        // field survives the round trip.
        assertEquals(quote.copy(quoteMessageState = LDQuoteMessageState.REVOKED), back)
        // Undecodable bytes give null instead of throwing.
        assertNull(ChatProtoCodec.decodeQuote(byteArrayOf(0x7f, 0x7f)))
    }

    @Test
    fun mentionsDropBlankIdsAndNameEveryone() {
        // The blank id is dropped, "-1" with an empty name gets the fixed name shown, and " Ann "
        // is trimmed.
        val bytes = ChatProtoCodec.encodeMentions(listOf(Mention(" ", "x"), Mention("-1", ""), Mention("u3", " Ann ")))
        assertEquals(listOf(Mention("-1", "所有人"), Mention("u3", "Ann")), ChatProtoCodec.decodeMentions(bytes))
        // A list left empty after blank ids are dropped encodes to null.
        assertNull(ChatProtoCodec.encodeMentions(listOf(Mention("", "x"))))
    }

    @Test
    fun mediaInfoReadsNumericTextAndDropsBadValues() {
        // The type is trimmed and the height is read from the text "720".
        assertEquals(MediaInfo("card", 720), MediaInfoParser.parse("{\"type\":\" card \",\"height\":\"720\"}"))
        // An empty type and a zero height both become null.
        assertEquals(MediaInfo(null, null), MediaInfoParser.parse("{\"type\":\"\",\"height\":0}"))
        // Input that is not JSON gives a default MediaInfo.
        assertEquals(MediaInfo(), MediaInfoParser.parse("not json"))
    }
}
