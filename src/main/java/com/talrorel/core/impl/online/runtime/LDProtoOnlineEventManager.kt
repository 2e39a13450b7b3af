/*
 * Consumes presence protocol messages on a background coroutine and writes friend-scene online
 * status into the default scope of ScopeStatusStore. The runtime hands PRESENCE messages to
 * onProtocolEvent, which tags each one with the session user and queues it in an unbounded
 * channel. The single consumer started by onSdkInit drains that channel, drops items whose user is
 * no longer current, decodes the payload and keeps only presence bodies with a non-empty user id.
 * After each friend update, the store's name list for the scope is forwarded to
 * LDContactEventCenter.
 */
package com.talrorel.core.impl.online.runtime

import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.OnlineStatus
import app.sdk.common.api.presence.ScopeStatus
import com.talrorel.core.impl.protocol.handler.InitTask
import app.sdk.core.impl.message.init.UserEvent
import com.talrorel.core.impl.protocol.model.OutgoingMessage
import app.transfer.upload.state.OnlineScope
import app.transfer.upload.state.ScopeStatusStore
import app.log.Logger
import app.support.mapping.decodeEnvelope
import com.talrorel.core.impl.contact.LDContactEventCenter
import com.talrorel.core.impl.online.LDOnlineSceneType
import com.talrorel.core.impl.protocol.model.LDProtoBodyKind
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import com.talrorel.core.impl.session.LDSdkSessionCoordinator
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * 用户在线状态事件管理器。
 *
 * 负责处理用户上下线推送，并同步更新当前会话对应范围的状态缓存。
 */
object LDProtoOnlineEventManager : InitTask {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity means trySend never fails for lack of room, and messages that arrive
     * before onSdkInit stay buffered until the consumer starts.
     */
    private val events = Channel<UserEvent>(capacity = Channel.UNLIMITED)

    /**
     * Ensures only one consumer coroutine drains the channel at a time.
     */
    private val started = AtomicBoolean(false)

    override fun accepts(event: OutgoingMessage): Boolean =
        event.type == LDProtocolEventType.PRESENCE

    override fun onSdkInit() {
        // A repeated call while the consumer is running returns here without launching a second
        // loop.
        if (!started.compareAndSet(false, true)) {
            return
        }

        val job = scope.launch {
            for (item in events) {
                // Items were tagged with the session user when they were queued, so anything
                // queued before a user switch is discarded here.
                if (!LDSdkSessionCoordinator.isCurrentUser(item.userId)) continue

                val envelope = decodeEnvelope(item.event.payload) ?: continue
                if (envelope.kind != LDProtoBodyKind.PRESENCE_REC) continue

                val status = if (envelope.message.bodyCase.number == 3003) envelope.message.statusInfo else OnlineStatus.getDefaultInstance()
                // Blank or padded ids are trimmed, and an id that ends up empty skips the item.
                val userId = status.userId.trim().takeIf { it.isNotEmpty() } ?: continue
                // The comparison trims and upper-cases first, so a padded lower-case scene name
                // matches when its upper-cased form equals FRIEND.value.
                val sceneType = status.sceneType.trim().uppercase() == LDOnlineSceneType.FRIEND.value
                if (sceneType) {
                    val isValid = when (LDOnlineSceneType.FRIEND) {
                        LDOnlineSceneType.FRIEND -> true
                    }
                    if (isValid) {
                        // Optional fields are normalised before storage: a blank device, a ttl or
                        // lastSeen of zero or less, and a null room list become null, null, null
                        // and an empty list. For example, ttl 0 is stored as null.
                        ScopeStatusStore.updateStatus(
                            scope = OnlineScope.DEFAULT,
                            status = ScopeStatus(
                                userId = userId,
                                device = status.device.takeIf { it.isNotBlank() },
                                online = status.online,
                                visible = status.visible,
                                ttl = status.ttl.takeIf { it > 0L },
                                lastSeenMs = status.lastSeen.takeIf { it > 0L },
                                rooms = status.roomIdsList ?: emptyList(),
                            ),
                        )
                        // The contact center hears about the changed friend list only when the
                        // default scope is itself a friend scope.
                        if (OnlineScope.DEFAULT.sceneType == LDOnlineSceneType.FRIEND) {
                            val names = ScopeStatusStore.getNamesForScope(OnlineScope.DEFAULT)
                            LDContactEventCenter.notifyFriendOnlineIdsChanged(names)
                        }
                        Logger.debug("ProtoOnlineEvtMgr", "presence updated userId=$userId scope=${OnlineScope.DEFAULT.sceneType.value}/${OnlineScope.DEFAULT.sceneId} online=${status.online} " + "visible=${status.visible}")
                    }
                } else {
                    // Pushes for any other scene are logged and dropped without touching the
                    // store.
                    Logger.warn("ProtoOnlineEvtMgr", "ignore online push with unknown sceneType=${status.sceneType}", null)
                }
            }
        }
        // Clearing the flag when the loop ends lets a later onSdkInit launch a new consumer.
        job.invokeOnCompletion { started.set(false) }
    }

    override fun onProtocolEvent(event: OutgoingMessage) {
        val userId = LDSdkSessionCoordinator.getSessionUserId() ?: return
        // The event is stamped with the user who is current now; with no session user it is
        // dropped.
        events.trySend(UserEvent(userId = userId, event = event))
    }

}
