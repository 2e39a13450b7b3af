/*
 * Feeds server commands into LDCommandStore as serialized IMMessage payloads and checks their
 * effects on a fresh database created without migrations. A real-time command carries one
 * ChatCommand under a header id built from its seq, and a history payload carries a CommandBatch.
 * The tests follow a ban through the event channel, a do-not-disturb command into the friend
 * relation table, an online command into ScopeStatusStore, and every case into the "command"
 * checkpoint.
 */
package com.talrorel.core.impl.storage.chat

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.events.EventChannel
import app.friend.data.entity.MessageEntity
import app.transfer.upload.state.ScopeStatusStore
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol
import com.letu.solutions.model.netty.v2.protobuf.chat.Chat
import com.talrorel.core.common.event.AppEvent
import com.talrorel.core.common.event.LDSdkEventType
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Server commands applied by LDCommandStore on a real database file, for the owner "1". */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LDCommandStoreTest {
    private val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext<Application>(), LDMessageDatabase::class.java, "cmd.db").build()
    private val commands = LDCommandStore(db)

    @After
    fun close() = db.close()

    /**
     * Builds a command with the given type and seq, time 1000 + seq, and any extra fields set by
     * the build block.
     */
    private fun command(type: Chat.CommandType, seq: Long, build: Chat.ChatCommand.Builder.() -> Unit = {}) =
        Chat.ChatCommand.newBuilder().setCommandType(type).setSeq(seq).setTime(1000L + seq).apply(build).build()

    /**
     * Wraps one command as a real-time payload whose header message id is "c" plus its seq.
     */
    private fun realtime(c: Chat.ChatCommand) = IMProtocol.IMMessage.newBuilder()
        .setHeader(IMProtocol.MessageHeader.newBuilder().setMessageId("c${c.seq}")).setCommandReq(c).build().toByteArray()

    @Test
    fun accountBanExpiresTheSessionAndMovesTheCommandCursor() = runBlocking {
        // The collector starts at once, before the command is consumed, so an event emitted during
        // consumePayload is already being awaited; the timeout stops a missing event from hanging
        // the test.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { EventChannel.eventFlow.first() } }
        commands.consumePayload(realtime(command(Chat.CommandType.ACCOUNT_BAN, 5) { uid = 1; content = "banned"; status = 403 }))
        val expired: AppEvent = event.await()
        // A ban is reported as expired authentication, with the command's status 403 as its code.
        assertEquals(LDSdkEventType.AUTH_EXPIRED, expired.type)
        assertEquals(403, expired.code)
        // A real-time command commits its seq, 5, at once to the command checkpoint.
        assertEquals(5L, db.syncCheckpointDao().find("command", "__global__")?.lastServerSeq)
    }

    @Test
    fun disturbDeleteOnlineAndHistoryBatches() = runBlocking {
        // Sets the registry owner to "1", the uid the commands below are addressed to.
        app.store.state.MessageStorageRegistry.setOwner("1")
        commands.consumePayload(realtime(command(Chat.CommandType.DO_NOT_DISTURB, 6) { uid = 1; targetId = "2" }))
        // The do-not-disturb command for target "2" sets the relation's disturbStatus to 1.
        assertEquals(1, db.friendRelationDao().getRelation("2")?.disturbStatus)
        commands.consumePayload(realtime(command(Chat.CommandType.USER_ONLINE, 7) { uid = 1; operatorId = "8" }))
        // The online command for operator "8" leaves a visible status entry for that user.
        assertTrue(ScopeStatusStore.state.value.values.any { it.userId == "8" && it.visible })
        // requestSize 1 against returnSize 2; the commands are listed out of seq order (9, then
        // 8).
        val batch = Chat.CommandBatch.newBuilder().setRequestSize(1).setReturnSize(2)
            .addCommands(command(Chat.CommandType.DO_NOT_DISTURB, 9) { uid = 0; targetId = "2" })
            .addCommands(command(Chat.CommandType.DO_NOT_DISTURB, 8) { uid = 1; targetId = "2" })
            .build()
        commands.consumePayload(IMProtocol.IMMessage.newBuilder().setHistoryCommands(batch).build().toByteArray())
        // Applied in seq order, so the later "off" wins; the batch is the first of two pages, so its seq waits.
        assertEquals(0, db.friendRelationDao().getRelation("2")?.disturbStatus)
        val checkpoint = db.syncCheckpointDao().find("command", "__global__")!!
        // The committed seq is still 7 from the last real-time command, while the batch's highest
        // seq, 9, is held as pending.
        assertEquals(listOf(7L, 9L), listOf(checkpoint.lastServerSeq, checkpoint.pendingServerSeq))
    }
}
