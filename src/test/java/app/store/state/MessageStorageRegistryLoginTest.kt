package app.store.state

import android.database.sqlite.SQLiteDatabase
import app.bootstrap.BootstrapDelegate
import app.sdk.core.internal.session.CursorHolder
import app.sdk.base.internal.store.settings.FriendNoDisturbSetting
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.error.LDSdkException
import com.talrorel.core.impl.contact.LDContactManagerImpl
import com.talrorel.core.impl.storage.user.LDSettingsManagerImpl
import com.talrorel.core.impl.storage.message.migration.LDLegacyMigrationState
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.LoginResponse
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.LoginUser
import com.talrorel.core.impl.protocol.LDProtocolRuntime
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import com.talrorel.core.impl.protocol.receive.LDProtocolAuthAwaiter
import app.sdk.core.base.message.session.AuthResult
import imstub.ImPeer
import imstub.ImTestSdk
import base.android.app.AppContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** A login through the SDK opens the user's own database, after the old SDK's data of that user moved into it. */
@RunWith(RobolectricTestRunner::class)
class MessageStorageRegistryLoginTest {
    /**
     * Starts the login awaiter afresh, as at a process's first login, while every Dispatchers.Default thread is held
     * (a busy device), and answers the login as soon as its waiter is registered; returns what the waiter gets.
     */
    private suspend fun firstLoginAnsweredAtOnceWhileBusy(userId: String): AuthResult? {
        val field = { name: String -> LDProtocolAuthAwaiter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) }
        (field("scope") as CoroutineScope).coroutineContext.job.children.forEach { it.cancelAndJoin() }
        (field("started") as AtomicBoolean).set(false)
        val threads = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        val busy = CountDownLatch(threads)
        val release = CountDownLatch(1)
        repeat(threads) { CoroutineScope(Dispatchers.Default).launch { busy.countDown(); release.await() } }
        val waiter = try {
            assertTrue(busy.await(5, TimeUnit.SECONDS))
            LDProtocolAuthAwaiter.newLoginDeferred().also {
                val response = LoginResponse.newBuilder().setSuccess(true).setUser(LoginUser.newBuilder().setUserId(userId))
                val frame = IMMessage.newBuilder().setLoginResponse(response).build().toByteArray()
                LDProtocolRuntime.incomingEvents.emit(OutgoingMessage(LDProtocolEventType.LOGIN_RESPONSE, payload = frame))
            }
        } finally {
            release.countDown()
        }
        return LDProtocolAuthAwaiter.awaitLoginResponse(waiter, 5_000L)
    }

    @Test
    fun loginMigratesTheUsersLegacyDataThenOpensItsDatabase(): Unit = runBlocking {
        assertTrue(ImTestSdk.initialize().isSuccess)
        SQLiteDatabase.openOrCreateDatabase(AppContext.get().getDatabasePath("mimi_im_10021.db").apply { parentFile?.mkdirs() }, null).use { d ->
            d.execSQL("CREATE TABLE user (id TEXT, name TEXT, imgURL TEXT, userPhone TEXT, signature TEXT, createTime INTEGER)")
            d.execSQL("CREATE TABLE friend (userId TEXT, friendId TEXT, name TEXT, remark TEXT, isBlacklisted INTEGER, status INTEGER)")
            d.execSQL("CREATE TABLE conversation (id TEXT, userId TEXT, messageTime INTEGER, unreadCount INTEGER, type INTEGER, seq INTEGER)")
            d.execSQL("CREATE TABLE chat_message (id INTEGER PRIMARY KEY, messageType INTEGER, senderId TEXT, receiverId TEXT, content TEXT, sequence INTEGER, serverMessageId TEXT, timestamp INTEGER, serverTimestamp INTEGER, isGroup INTEGER, isSelf INTEGER)")
            d.execSQL("INSERT INTO chat_message VALUES (1, 0, '10022', '10021', 'hello', 11, 's1', 100, 101, 0, 0)")
        }
        // The awaiter listens as soon as the first login's waiter is registered, however late its coroutine gets to run.
        assertEquals("10021", firstLoginAnsweredAtOnceWhileBusy("10021")?.userId)
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(ImTestSdk.server.issueToken("10021", "Eve", "")).isSuccess)
        try {
            assertEquals("10021", MessageStorageRegistry.getOwner())
            // The login waited for the migration: its cursor already holds the migrated seq.
            assertEquals(LDLegacyMigrationState.Status.COMPLETED, LDLegacyMigrationState.readStatus("10021"))
            assertEquals(11L, CursorHolder.cursorData.get().msgSeq)
            val repository = MessageStorageRegistry.getChatRepository(MessageStorageRegistry.getOwner())
            assertEquals("hello", repository.findMessageById("s1")?.content)
        } finally {
            BootstrapDelegate.getTransport().logout(5_000L)
        }
    }

    @Test
    fun aSettingIsStoredOnceTheServerAcceptsAndComesBackAsACommand(): Unit = runBlocking {
        assertTrue(ImTestSdk.initialize().isSuccess)
        val me = ImTestSdk.server.issueToken("10023", "Al", "")
        ImTestSdk.call(ImTestSdk.server.issueToken("10024", "Bo", ""), "v2/friend/add", """{"friendId":"10023"}""")
        ImTestSdk.call(me, "friend/confirm", """{"friendId":"10024"}""")
        val transport = BootstrapDelegate.getTransport()
        assertTrue(transport.loginWithToken(me).isSuccess)
        try {
            val db = MessageStorageRegistry.getDatabase("10023")
            // The login's friend sync stores the friend first (a later sync would overwrite the flag with its older copy).
            withTimeout(5_000) { while (db.friendRelationDao().getRelation("10024") == null) delay(20) }
            // The server answers the change with a DO_NOT_DISTURB command frame to the user's own sessions.
            assertTrue(LDContactManagerImpl.updateFriendNoDisturb("10024", true).isSuccess)
            withTimeout(5_000) { while ((db.syncCheckpointDao().find("command", "__global__")?.lastServerSeq ?: 0L) <= 0L) delay(20) }
            assertEquals(1, db.friendRelationDao().getRelation("10024")?.disturbStatus)
            // The local flag changes only after the server accepted: not a friend there, nothing stored here.
            val refused = LDSettingsManagerImpl.updateFriendNoDisturb(FriendNoDisturbSetting("10099", true)).exceptionOrNull()
            assertEquals(LDSdkError.NETWORK_REQUEST_FAILED, (refused as LDSdkException).sdkError)
            assertNull(db.friendRelationDao().getRelation("10099"))
        } finally {
            BootstrapDelegate.getTransport().logout(5_000L)
        }
    }

    @Test
    fun loginStoresWhatArrivedWhileOfflineInTheUsersDatabase(): Unit = runBlocking {
        assertTrue(ImTestSdk.initialize().isSuccess)
        val server = ImTestSdk.server
        server.issueToken("10025", "Cy", "")
        val peerToken = server.issueToken("10026", "Di", "")
        ImPeer(server.wsUrl(), peerToken).login().use { peer ->
            peer.sendChat("10025", "while you were away", messageId = "offline-1")
            peer.await { it.hasAckRec() }
        }
        ImTestSdk.call(peerToken, "v2/friend/add", """{"friendId":"10025"}""")
        assertTrue(BootstrapDelegate.getTransport().loginWithToken(server.issueToken("10025", "Cy", "")).isSuccess)
        try {
            // The login's history batch goes into 10025's own database.
            val repository = MessageStorageRegistry.getChatRepository("10025")
            // The batch's seq moves the message cursor once the batch is applied.
            withTimeout(5_000) { while (repository.readLoginCursorSnapshot().msgSeq < 1L) delay(20) }
            assertEquals("while you were away", repository.findMessageById("offline-1")?.content)
            assertEquals(1, repository.conversationDao.findById("10026")?.unreadCount)
            // The friend request that came meanwhile moves the notification cursor.
            withTimeout(5_000) { while (repository.readLoginCursorSnapshot().notiSeq < 1L) delay(20) }
        } finally {
            BootstrapDelegate.getTransport().logout(5_000L)
        }
    }
}
