package im.token

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J20: the IM token and user id found in the business API's `data`, as a Gson map or a JSON tree. */
class TokenExtractorTest {
    @Test
    fun tokenAndUserIdAreFoundInMapsAndJsonTrees() {
        val map = mapOf("data" to mapOf("token" to " ", "imToken" to " t-1 ", "im_user_id" to 10001.0))
        assertEquals("t-1", TokenExtractor.extractTokenFromAny(map))
        assertEquals("10001.0", TokenExtractor.extractUserIdFromAny(map))

        val tree = JsonParser.parseString("""{"data":{"chat_token":"t-2","imUserId":"u2"}}""")
        assertEquals("t-2", TokenExtractor.extractTokenFromAny(tree))
        assertEquals("u2", TokenExtractor.extractUserIdFromAny(tree))

        assertNull(TokenExtractor.extractTokenFromAny(JsonParser.parseString("""{"data":null}""")))
    }
}
