package com.talrorel.core.impl.client

import android.app.Application
import android.os.Bundle
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import app.bootstrap.AppConfig
import app.bootstrap.BootstrapDelegate
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.protocol.connection.LDConnectionState
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import com.talrorel.core.impl.session.LDSdkAuthState
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import imstub.ImServer
import app.events.EventChannel
import com.talrorel.core.common.event.LDSdkEventReason
import com.talrorel.core.common.event.LDSdkEventType
import com.talrorel.core.impl.network.session.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The SDK's start, login and long connection, run through LDClientImpl against the IM server replacement on loopback. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LDClientLoginTest {
    companion object {
        private val server: ImServer get() = imstub.ImTestSdk.server
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Points the SDK's settings (manifest meta-data im.network.*) at the replacement, then initializes. */
    private fun initialize(): Result<Unit> {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply {
            putString("im.network.baseUrl", server.baseUrl())
            putString("im.network.wsUrl", server.wsUrl())
        }
        return imstub.ImTestSdk.initialize() // the app's start (App.onCreate) may have initialized the SDK first: re-pointed
    }

    private fun waitUntil(timeoutMs: Long = 10_000L, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    private fun errorOf(result: Result<Unit>): LDSdkError? = (result.exceptionOrNull() as? LDSdkException)?.sdkError

    @Test
    fun a_initializeRunsOnceAndConnects() {
        val first = !BootstrapDelegate.isInitialized()
        assertTrue(initialize().isSuccess)
        // The second call is skipped and still succeeds.
        assertTrue(initialize().isSuccess)
        assertTrue(BootstrapDelegate.isInitialized())
        // Only the JVM's first initialize starts the connection (a later test class may have logged out since).
        if (first) waitUntil { LDWsLongConnectionManager.isConnected() }
    }

    @Test
    fun b_loginGoesOnlineAndLogoutClearsTheSession(): Unit = runBlocking {
        initialize()
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(server.issueToken("10001", "Ann", "")).isSuccess)
        assertEquals(LDSdkAuthState.ONLINE, LDSdkSessionCoordinator.authState.value)
        assertEquals("10001", LDSdkSessionCoordinator.getCurrentUserId())
        assertTrue(transport.getSessionId().isNotEmpty())
        assertTrue(transport.logout(5_000L).isSuccess)
        assertEquals(LDSdkAuthState.NONE, LDSdkSessionCoordinator.authState.value)
        assertEquals("", transport.getSessionId())
    }

    @Test
    fun c_loginRefusalsStayInForce(): Unit = runBlocking {
        initialize()
        val transport = BootstrapDelegate.getTransport()
        assertEquals(LDSdkError.LOGIN_TOKEN_REQUIRED, errorOf(transport.loginWithToken("  ")))
        // JWT-shaped, with a user id, but not issued by the server: the server's verdict decides.
        val payload = Base64.encodeToString("{\"userId\":\"10002\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals(LDSdkError.LOGIN_FAILED, errorOf(transport.loginWithToken("x.$payload.y")))
        assertEquals(LDSdkAuthState.NONE, LDSdkSessionCoordinator.authState.value)
    }

    @Test
    fun c2_heartbeatProbeIsAnsweredAndReauthRefusalExpiresTheSession(): Unit = runBlocking {
        initialize()
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(server.issueToken("10004", "Di", "")).isSuccess)
        assertTrue(LDWsLongConnectionManager.probeHeartbeat(3_000L))
        // The silent re-auth on every (re)connect sends the stored token; a refused one publishes AUTH_EXPIRED.
        val expired = async(Dispatchers.IO) {
            withTimeout(10_000L) { EventChannel.eventFlow.first { it.type == LDSdkEventType.AUTH_EXPIRED } }
        }
        AppInfo.setToken("not-issued")
        LDWsLongConnectionManager.requestReconnect(true, "test")
        assertEquals(LDSdkEventReason.AUTH_INVALID, expired.await().reason)
        transport.logout(5_000L)
    }

    @Test
    fun d_failedConnectEndsTheLoginWait(): Unit = runBlocking {
        initialize()
        val closedPort = ServerSocket(0).use { it.localPort }
        LDWsLongConnectionManager.disconnect()
        LDWsLongConnectionManager.configRef.set(LDWsLongConnectionManager.configRef.get().copy(wsUrl = "ws://127.0.0.1:$closedPort"))
        // A refused connect ends in RECONNECTING, whose ordinal ends the wait (LDConnectionState order).
        val result = BootstrapDelegate.getTransport().loginWithToken(server.issueToken("10003", "Cy", ""))
        assertEquals(LDSdkError.LOGIN_CONNECTION_FAILED, errorOf(result))
        assertEquals(LDConnectionState.RECONNECTING, LDWsLongConnectionManager.observeState().value)
        LDWsLongConnectionManager.disconnect()
    }
}
