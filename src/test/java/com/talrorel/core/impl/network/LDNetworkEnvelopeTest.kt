/*
 * Runs LDSdkNetworkApiImpl against an in-process HTTP server on loopback. The server records each
 * request's path, query, body and its sign, timestamps and token headers, and answers according to
 * the last path segment. The tests cover the missing-token preflight, the request signature, the
 * mapping of envelope codes and HTTP status to failures and events, and the decoding of each type
 * form. setUp points AppInfo at the server with token t-1, and tearDown stops the server and
 * clears both. collectEvents records what EventChannel emits while a call runs.
 */
package com.talrorel.core.impl.network

import androidx.test.core.app.ApplicationProvider
import app.events.EventChannel
import app.transfer.upload.result.UploadResult
import base.android.app.AppContext
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpServer
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.event.AppEvent
import com.talrorel.core.common.event.LDSdkEventType
import com.talrorel.core.impl.network.config.NetworkConfig
import com.talrorel.core.impl.network.session.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections

/** The HTTP facade's rules: preflight, signing, envelope codes and the data types callers pass. */
@RunWith(RobolectricTestRunner::class)
class LDNetworkEnvelopeTest {
    private lateinit var server: HttpServer
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private val requests = Collections.synchronizedList(mutableListOf<Map<String, String?>>())

    @Before
    fun setUp() {
        AppContext.setup(ApplicationProvider.getApplicationContext())
        // Port 0 takes any free port; a backlog of 0 uses the system default.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val h = ex.requestHeaders
            requests += mapOf(
                "path" to ex.requestURI.path, "query" to ex.requestURI.rawQuery, "body" to body,
                "sign" to h.getFirst("sign"), "timestamps" to h.getFirst("timestamps"), "token" to h.getFirst("token"),
            )
            // Canned replies keyed by the last segment. expired gives envelope code 1000,
            // unauthorized gives HTTP 401, refused gives code 1234, and plain gives a body that is
            // not JSON. Every other path gets code 0 with a nested data object whose own code is 7
            // and message is inner.
            val (status, text) = when (ex.requestURI.path.substringAfterLast('/')) {
                "expired" -> 200 to """{"code":1000,"message":"expired"}"""
                "unauthorized" -> 401 to """{"message":"bad token"}"""
                "refused" -> 200 to """{"code":1234,"message":"refused"}"""
                "plain" -> 200 to "ok"
                else -> 200 to """{"code":0,"message":"ok","data":{"code":7,"message":"inner","data":true}}"""
            }
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        AppInfo.normalizedConfig.set(NetworkConfig(baseUrl = "http://127.0.0.1:${server.address.port}"))
        AppInfo.setToken("t-1")
    }

    @After
    fun tearDown() {
        server.stop(0)
        AppInfo.setToken(null)
        AppInfo.normalizedConfig.set(null)
    }

    private fun <T> collectEvents(block: suspend () -> T): Pair<T, List<AppEvent>> = runBlocking {
        val events = Collections.synchronizedList(mutableListOf<AppEvent>())
        // With Unconfined the collector runs at once up to its first suspension, so it is
        // subscribed before block starts and catches events emitted during it.
        val job = launch(Dispatchers.Unconfined) { EventChannel.eventFlow.collect { events += it } }
        val result = block()
        // Cancelling stops collection; the list is then copied so the result does not change
        // later.
        job.cancel()
        result to events.toList()
    }

    @Test
    fun noTokenStopsTheRequestExceptOnDotEPaths() {
        AppInfo.setToken(null)
        val (result, events) = collectEvents {
            LDSdkNetworkApiImpl.get<Boolean>("friend/list", mapOf("now" to 0L), TypeToken.get(Boolean::class.java).type)
        }
        // Without a token the call fails with TOKEN_MISSING, emits AUTH_EXPIRED and sends nothing.
        assertEquals(LDSdkError.TOKEN_MISSING.code, (result as UploadResult.Failure).errorCode)
        assertEquals(listOf(LDSdkEventType.AUTH_EXPIRED), events.map { it.type })
        assertTrue(requests.isEmpty())

        // A path ending in .e is sent even without a token, and the server sees it under the
        // /im-customer/ prefix.
        val open = runBlocking {
            LDSdkNetworkApiImpl.get<Any>("sync/friendship/list.e", mapOf("userId" to "1"), Any::class.java)
        }
        assertTrue(open is UploadResult.Success)
        assertEquals("/im-customer/sync/friendship/list.e", requests.single()["path"])
    }

    @Test
    fun signCoversQueryBodyAndTimestampAndNullQueryValuesAreDropped() {
        runBlocking {
            // The null value for skip is dropped, and the remaining pairs keep their given order:
            // b=2&a=x.
            LDSdkNetworkApiImpl.get<Boolean>("a/get", mapOf("b" to 2, "skip" to null, "a" to "x"), Boolean::class.java)
            LDSdkNetworkApiImpl.post<Boolean>("a/post", mapOf("friendId" to "9"), Boolean::class.java)
        }
        val (get, post) = requests
        assertEquals("b=2&a=x", get["query"])
        assertEquals("""{"friendId":"9"}""", post["body"])
        assertEquals("t-1", post["token"])
        // A GET signs its query string and a POST its JSON body. The sign header is the lowercase
        // hex MD5 of the signed text, then the timestamps header, then signKey.
        for ((req, signed) in listOf(get to "b=2&a=x", post to post["body"])) {
            val md5 = MessageDigest.getInstance("MD5")
                .digest((signed + req["timestamps"] + com.talrorel.core.impl.network.support.LDNetworkHeaderSigner.signKey).toByteArray())
                .joinToString("") { "%02x".format(it) }
            assertEquals(md5, req["sign"])
        }
    }

    @Test
    fun envelopeCodesAndHttpStatusBecomeFailures() {
        val (results, events) = collectEvents {
            listOf("expired", "unauthorized", "refused", "plain").map {
                LDSdkNetworkApiImpl.get<Boolean>("x/$it", emptyMap(), Boolean::class.java) as UploadResult.Failure
            }
        }
        // Envelope codes pass through as error codes, and HTTP 401 becomes 401. A non-JSON body
        // becomes RESPONSE_FORMAT_INVALID. Only three events arrive for four failures, so the
        // plain case emits none.
        assertEquals(
            listOf(1000, 401, 1234, LDSdkError.RESPONSE_FORMAT_INVALID.code),
            results.map { it.errorCode },
        )
        assertEquals(
            listOf(LDSdkEventType.AUTH_EXPIRED, LDSdkEventType.AUTH_EXPIRED, LDSdkEventType.REQUEST_FAILED),
            events.map { it.type },
        )
    }

    @Test
    fun everyTypeFormDecodesTheEnvelopeData() {
        // All three forms (envelope type, UploadResult type and bare data type) must yield the
        // data object. message equal to inner shows the outer envelope is unwrapped exactly once.
        val forms = listOf(
            object : TypeToken<BaseResponse<Map<String, Any>>>() {}.type,
            object : TypeToken<UploadResult<Map<String, Any>>>() {}.type,
            object : TypeToken<Map<String, Any>>() {}.type,
        )
        val data = runBlocking {
            forms.map { (LDSdkNetworkApiImpl.get<Map<String, Any>>("x/ok", emptyMap(), it) as UploadResult.Success).value }
        }
        data.forEach { assertEquals("inner", it["message"]) }
    }
}
