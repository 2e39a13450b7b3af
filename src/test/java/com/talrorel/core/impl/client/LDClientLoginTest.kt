/*
 * Exercises the SDK end to end under Robolectric against the IM server replacement on loopback:
 * initialization, token login and logout, the WebSocket long connection with heartbeat, re-auth,
 * kicks and recovery, session restore, and the app-level login that gets its token from a business
 * API. JUnit runs the tests in name order, so a_ goes first; c2_ runs before c_ and d2_ before d_,
 * because '2' sorts before '_'. BootstrapDelegate, LDWsLongConnectionManager and
 * LDSdkSessionCoordinator are process-wide singletons. So each test that signs in logs out at its
 * end, and each test that repoints the connection restores the config or disconnects.
 */
package com.talrorel.core.impl.client

import android.app.Application
import android.os.Bundle
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import app.bootstrap.AppConfig
import app.bootstrap.BootstrapApi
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
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.bootstrap2.ActivityTracker
import app.bootstrap2.NetworkMonitor
import app.bootstrap2.NetworkMonitorCallback
import app.common.log.LogListener
import app.connection.recovery.ConnectionRecovery
import app.log.Logger
import app.sdk.base.api.bootstrap.transport.TransportListener
import app.sdk.core.internal.session.SessionUserStore
import app.store.state.MessageStorageRegistry
import com.androidx.lv.base.http.BaseRes
import com.miveza.mh.im.ImSdkManager
import com.miveza.mh.support.ImConversationStore
import app.client.core.im.UnreadBadge
import shared.sdk.core.api.model.ConversationInfo
import com.miveza.mh.stub.BusinessApiServer
import com.talrorel.core.common.event.AppEvent
import im.token.ImTokenCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import modules.base.lib.core.http.ApiEnvironment
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Collections
import imstub.ImTestSdk
import java.net.URI

/** The SDK's start, login and long connection, run through LDClientImpl against the IM server replacement on loopback. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LDClientLoginTest {
    companion object {
        /**
         * A getter, so each access reads the server held by ImTestSdk.
         */
        private val server: ImServer get() = imstub.ImTestSdk.server
    }

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Initializes the SDK, its settings pointing at the shared replacement (imstub.ImTestSdk). */
    private fun initialize(client: BootstrapApi = BootstrapDelegate): Result<Unit> {
        // The shared initializer always runs first so the settings point at the replacement; for
        // any other client it then initializes that client and returns only that client's result.
        val result = ImTestSdk.initialize()
        return if (client === BootstrapDelegate) result else client.createClient(app, AppConfig())
    }

    /**
     * Polls every 20 ms without idling the main looper, so it suits conditions reached on
     * background threads; past the timeout check throws IllegalStateException.
     */
    private fun waitUntil(timeoutMs: Long = 10_000L, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /**
     * Null when the result succeeded or failed with anything other than an LDSdkException.
     */
    private fun errorOf(result: Result<Unit>): LDSdkError? = (result.exceptionOrNull() as? LDSdkException)?.sdkError

    @Test
    fun a_initializeRunsOnceAndConnects() {
        // Captured before the first call, since isInitialized is true from then on.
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
        // A successful login leaves the coordinator ONLINE with the token's user id and a
        // non-empty session id.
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
        // A whitespace-only token counts as missing.
        assertEquals(LDSdkError.LOGIN_TOKEN_REQUIRED, errorOf(transport.loginWithToken("  ")))
        // JWT-shaped, with a user id, but not issued by the server: the server's verdict decides.
        val payload = Base64.encodeToString("{\"userId\":\"10002\"}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals(LDSdkError.LOGIN_FAILED, errorOf(transport.loginWithToken("x.$payload.y")))
        // A refused login leaves the auth state at NONE.
        assertEquals(LDSdkAuthState.NONE, LDSdkSessionCoordinator.authState.value)
    }

    @Test
    fun c2_heartbeatProbeIsAnsweredAndReauthRefusalExpiresTheSession(): Unit = runBlocking {
        initialize()
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(server.issueToken("10004", "Di", "")).isSuccess)
        // The probe must be answered within 3 seconds.
        assertTrue(LDWsLongConnectionManager.probeHeartbeat(3_000L))
        // The silent re-auth on every (re)connect sends the stored token; a refused one publishes AUTH_EXPIRED.
        val expired = async(Dispatchers.IO) {
            withTimeout(10_000L) { EventChannel.eventFlow.first { it.type == LDSdkEventType.AUTH_EXPIRED } }
        }
        // Replaces the stored token with one the server never issued, so the re-auth after the
        // forced reconnect is refused.
        AppInfo.setToken("not-issued")
        LDWsLongConnectionManager.requestReconnect(true, "test")
        assertEquals(LDSdkEventReason.AUTH_INVALID, expired.await().reason)
        transport.logout(5_000L)
    }

    @Test
    fun d2_aDisconnectDuringAConnectFreesTheNextLogin(): Unit = runBlocking {
        initialize()
        // Kept so the real server URL can be put back after the detour to the silent listener.
        val config = LDWsLongConnectionManager.configRef.get()
        // ServerSocket(0) binds a free loopback port; use closes it once the block ends.
        ServerSocket(0).use { silent ->
            // This listener never answers the upgrade, so the connect is still in flight when the disconnect comes.
            LDWsLongConnectionManager.disconnect()
            LDWsLongConnectionManager.configRef.set(config.copy(wsUrl = "ws://127.0.0.1:${silent.localPort}"))
            LDWsLongConnectionManager.connect()
            LDWsLongConnectionManager.disconnect()
        }
        LDWsLongConnectionManager.configRef.set(config)
        val transport = BootstrapDelegate.getTransport()
        // If the abandoned connect still blocked logins, the timeout turns the hang into a
        // failure.
        assertTrue(withTimeout(15_000L) { transport.loginWithToken(server.issueToken("10005", "Eve", "")) }.isSuccess)
        transport.logout(5_000L)
    }

    @Test
    fun d_failedConnectEndsTheLoginWait(): Unit = runBlocking {
        initialize()
        // The socket is bound and closed at once, leaving a port with nothing listening, so the
        // connect is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Disconnecting before the swap makes the login's connect use the closed port.
        LDWsLongConnectionManager.disconnect()
        LDWsLongConnectionManager.configRef.set(LDWsLongConnectionManager.configRef.get().copy(wsUrl = "ws://127.0.0.1:$closedPort"))
        // A refused connect ends in RECONNECTING, whose ordinal ends the wait (LDConnectionState order).
        val result = BootstrapDelegate.getTransport().loginWithToken(server.issueToken("10003", "Cy", ""))
        assertEquals(LDSdkError.LOGIN_CONNECTION_FAILED, errorOf(result))
        // RECONNECTING is where the manager stays after the refused connect.
        assertEquals(LDConnectionState.RECONNECTING, LDWsLongConnectionManager.observeState().value)
        // Disconnects; the config still points at the closed port until an initialization reads
        // the settings again.
        LDWsLongConnectionManager.disconnect()
    }

    @Test
    fun e_initializeRefusesAConcurrentCallAndRollsBackAFailure() {
        // A fresh LDClientImpl starts uninitialized even though BootstrapDelegate was already
        // initialized earlier in the JVM.
        val client = LDClientImpl()
        // A context without an Application fails; the attempt is rolled back, so a retry starts clean.
        val notAnApp = object : ContextWrapper(app) { override fun getApplicationContext(): Context = this }
        assertEquals(LDSdkError.SDK_INITIALIZE_FAILED, errorOf(client.createClient(notAnApp, AppConfig())))
        assertFalse(client.isInitialized())
        // A call arriving while initialization runs (here from the SDK's own log line) is refused.
        var concurrent: Result<Unit>? = null
        // The logger's listener is global: it calls createClient again from inside the running
        // initialization when the start line is logged, and only once, because concurrent is set
        // on the first match.
        Logger.listener.set(LogListener { _, _, msg, _ ->
            if (concurrent == null && msg.contains("[INIT_FLOW] start")) concurrent = client.createClient(app, AppConfig())
        })
        try {
            assertTrue(initialize(client).isSuccess)
        } finally {
            // Cleared in finally so the hook cannot fire in later tests even if initialize throws.
            Logger.listener.set(null)
        }
        assertEquals(LDSdkError.SDK_INITIALIZING, errorOf(concurrent!!))
        assertTrue(client.isInitialized())
        // app.bootstrap2.start() took the network config and the ws URL from the settings, installed the monitor and recovery.
        assertEquals(server.baseUrl(), AppInfo.networkConfig().baseUrl)
        // Comparing ports shows the ws URL was read from the settings again rather than kept from
        // the closed port d_ left in the config.
        assertEquals(URI(server.wsUrl()).port, URI(LDWsLongConnectionManager.configRef.get().wsUrl).port)
        assertTrue(NetworkMonitor.started.get() && ConnectionRecovery.recoveryInProgress.get())
    }

    @Test
    fun f_loginRunsThePostLoginTasksAndAStartRestoresTheStoredSession(): Unit = runBlocking {
        initialize()
        val annToken = server.issueToken("10021", "Ann", "")
        // Bob asks and Ann confirms over HTTP before Ann's SDK login, so the friendship exists
        // only on the server at that point.
        ImTestSdk.call(server.issueToken("10022", "Bob", ""), "v2/friend/add", "{\"friendId\":\"10021\"}")
        ImTestSdk.call(annToken, "friend/confirm", "{\"friendId\":\"10022\"}")
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(annToken).isSuccess)
        // The logged-in user becomes the owner of message storage, whose bundle for that user
        // holds the local contact repository.
        assertEquals("10021", MessageStorageRegistry.getOwner())
        val contacts = MessageStorageRegistry.getOrCreateBundle("10021").contactRepository
        // The friend sync after login ends asynchronously, so the local list is polled.
        waitUntil { runBlocking { contacts.getFriendIdsFromLocal() } == listOf("10022") }
        // A restart: the process forgets the session; a new client's initialize restores it and goes online with the stored token.
        LDWsLongConnectionManager.disconnect()
        AppInfo.setToken(null)
        SessionUserStore.setUserId(null)
        LDSdkSessionCoordinator.authState.value = LDSdkAuthState.NONE
        assertTrue(initialize(LDClientImpl()).isSuccess)
        // The session user is already restored when initialize returns; going online happens
        // later, hence the wait below.
        assertEquals("10021", LDSdkSessionCoordinator.getSessionUserId())
        waitUntil { LDSdkSessionCoordinator.authState.value == LDSdkAuthState.ONLINE && LDWsLongConnectionManager.isConnected() }
        transport.logout(5_000L)
    }

    @Test
    fun g_aKickReachesTheListenersAndTheDroppedConnectionComesBack(): Unit = runBlocking {
        initialize()
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(server.issueToken("10031", "Kim", "")).isSuccess)
        // Completed from the listener callback; complete ignores later calls, so a second
        // AUTH_EXPIRED does no harm.
        val pushed = CompletableDeferred<AppEvent>()
        transport.addListener(object : TransportListener {
            override fun onPushEvent(event: AppEvent) {
                if (event.type == LDSdkEventType.AUTH_EXPIRED) pushed.complete(event)
            }
        })
        // Synchronized because the collector adds from an IO thread while waitUntil reads on the
        // test thread.
        val states = Collections.synchronizedList(mutableListOf<LDConnectionState>())
        val watcher = launch(Dispatchers.IO) { LDWsLongConnectionManager.observeState().collect { states.add(it) } }
        // Gives the listener and the state collector time to be in place before the kick.
        Thread.sleep(200)
        // The server closes user 10031's socket with close code 4010 and this reason; the event
        // must carry both with reason AUTH_KICKED.
        server.kick("10031", 4010, "signed in elsewhere")
        val event = withTimeout(10_000L) { pushed.await() }
        assertEquals(LDSdkEventReason.AUTH_KICKED, event.reason)
        assertEquals(4010, event.code)
        assertEquals("signed in elsewhere", event.message)
        // The server closed the socket: after the backoff delay the manager reconnects and signs in again.
        waitUntil { LDConnectionState.RECONNECTING in states && LDSdkSessionCoordinator.authState.value == LDSdkAuthState.ONLINE }
        // The collector never ends by itself, and runBlocking waits for its children, so it is
        // cancelled before the test can finish.
        watcher.cancel()
        transport.logout(5_000L)
    }

    @Test
    fun h_theConnectionRecoversOnForegroundAndOnNetworkReturn(): Unit = runBlocking {
        initialize()
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(server.issueToken("10041", "Lee", "")).isSuccess)
        // Registered on the application so the screen's lifecycle changes reach the tracker; it is
        // unregistered in finally.
        val tracker = ActivityTracker()
        app.registerActivityLifecycleCallbacks(tracker)
        // Screens that earlier test classes left started are not counted: this test's screen is the app's only one.
        NetworkMonitor.startedCount.set(0); NetworkMonitor.resumedCount.set(0)
        // Built directly on the ConnectivityManager so the test can report capability changes and
        // network loss itself.
        val network = NetworkMonitorCallback(app.getSystemService(ConnectivityManager::class.java))
        // Wi-Fi transport with internet and validated capabilities describes a usable network.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        try {
            Robolectric.buildActivity(Activity::class.java).use { screen ->
                screen.setup()
                // Reports the network as available before the background and foreground cycle.
                network.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi)
                // In the background the connection goes down; back in the foreground it is recovered.
                screen.pause().stop()
                // A non-zero last attempt time shows recovery reacted to the screen stopping.
                waitUntil { ConnectionRecovery.lastAttemptTime.get() != 0L }
                // The connection is dropped by hand while in the background, so only the resume
                // can bring it back.
                LDWsLongConnectionManager.disconnect()
                screen.start().resume()
                waitUntil { LDWsLongConnectionManager.isConnected() && LDSdkSessionCoordinator.authState.value == LDSdkAuthState.ONLINE }
                // The network goes away with the connection; its return brings the connection back.
                network.onUnavailable()
                LDWsLongConnectionManager.disconnect()
                Thread.sleep(300) // the SDK's flows keep the latest state only: let the loss be seen before the return
                // A new network handle reports the return after the loss.
                network.onCapabilitiesChanged(ShadowNetwork.newInstance(2), wifi)
                waitUntil { LDWsLongConnectionManager.isConnected() && LDSdkSessionCoordinator.authState.value == LDSdkAuthState.ONLINE }
                screen.pause().stop()
            }
        } finally {
            app.unregisterActivityLifecycleCallbacks(tracker)
        }
        transport.logout(5_000L)
    }

    @Test
    fun i_theAppLogsInWithTheTokenItsBusinessApiHandsOut(): Unit = runBlocking {
        initialize()
        // Kept so the business API base URL can be restored after the embedded server closes.
        val apiBaseUrl = ApiEnvironment.Holder.INSTANCE.baseUrl
        BusinessApiServer.start(server.baseUrl()).use { api ->
            api.addUser(51, "Mia", 0)
            // Points the app's business API at the embedded server, whose user is 51; the test
            // expects the IM session to belong to 10051 afterwards.
            ApiEnvironment.Holder.INSTANCE.baseUrl = api.baseUrl()
            // The app's IM list and badge as the user before left them.
            ImConversationStore.save(listOf(ConversationInfo("10050", "10050", 3, 0L)))
            UnreadBadge.update(3)
            // The wait idles the main looper so callbacks posted there during the app login can
            // run.
            ImSdkManager.login("51")
            waitUntil {
                shadowOf(Looper.getMainLooper()).idle()
                LDSdkSessionCoordinator.authState.value == LDSdkAuthState.ONLINE
            }
            assertEquals("10051", LDSdkSessionCoordinator.getCurrentUserId())
            // Logging in a new user clears the stored conversation list and the unread badge left
            // by the previous one.
            waitUntil { ImConversationStore.conversations.isEmpty() && UnreadBadge.total.value == 0 }
            // The answer to an older attempt is ignored.
            val stale = BaseRes<Any?>(200, "ok").apply { data = mapOf("chat_token" to server.issueToken("10052", "Ned", "")) }
            // The answer is tagged with the previous generation and carries a valid token for
            // 10052, so accepting it would switch the session user.
            ImTokenCallback(ImSdkManager.generation - 1, api.baseUrl()).onLvSuccess(stale)
            // Gives a wrongly accepted token time to take effect before the check.
            Thread.sleep(500)
            assertEquals("10051", LDSdkSessionCoordinator.getCurrentUserId())
        }
        // Restored after the use block has closed the business server.
        ApiEnvironment.Holder.INSTANCE.baseUrl = apiBaseUrl
        BootstrapDelegate.getTransport().logout(5_000L)
    }
}
