/*
 * Turns a flow of full message-list snapshots into per-message added, updated and removed events.
 * Each snapshot is diffed against caches keyed by the server id, or by the client id while no
 * non-blank server id exists. The first snapshot only seeds the caches. Messages are compared
 * through ContactHelper.fingerprint. Local-id entries are rekeyed before the diff, so a message
 * that gains a server id is not reported as removed and then added again.
 */
package com.talrorel.core.impl.chat.query

import app.chat.message.ChatMessage
import common.im.api.chat.runtime.event.ChatRuntimeEvent
import common.im.api.chat.runtime.event.MessageAdded
import common.im.api.chat.runtime.event.MessageRemoved
import common.im.api.chat.runtime.event.MessageUpdated
import app.util.ContactHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

fun Flow<List<ChatMessage>>.toQueryRuntimeEvents(): Flow<ChatRuntimeEvent> = channelFlow {
  var initialized = false
  val knownFingerprints: ConcurrentMap<String, String> = ConcurrentHashMap()
  val knownMessages: ConcurrentMap<String, ChatMessage> = ConcurrentHashMap()
  launch {
    this@toQueryRuntimeEvents.collect { messages: List<ChatMessage> ->
      // Entries stored under a local id move to the remote id once the message has one.
      messages.forEach {
        // Only messages carrying both ids are rekeyed; a blank or missing id on either side skips
        // the message.
        val localId = it.clientMsgId.takeIf { it.isNotBlank() } ?: return@forEach
        val remoteId = it.serverMsgId?.takeIf { it.isNotBlank() } ?: return@forEach
        val previousFingerprint = knownFingerprints.remove(localId)
        val cachedMessage = knownMessages.remove(localId)
        // An entry already stored under the remote id wins, and the local-id entry is dropped
        // either way. Example: a message is cached under "c1" and the snapshot now has server id
        // "s1", so the entry moves to "s1" and an unchanged fingerprint later sends nothing.
        if (remoteId !in knownFingerprints && previousFingerprint != null) {
          knownFingerprints[remoteId] = previousFingerprint
        }
        if (remoteId !in knownMessages && cachedMessage != null) {
          knownMessages[remoteId] = cachedMessage
        }
      }
      // The first emission only fills the caches and sends no events.
      if (!initialized) {
        messages.forEach {
          val key = it.serverMsgId?.takeIf { id -> id.isNotBlank() } ?: it.clientMsgId
          knownFingerprints[key] = ContactHelper.fingerprint(it)
          knownMessages[key] = it
        }
        initialized = true
        return@collect
      }

      val currentIds: MutableSet<String> = LinkedHashSet()
      messages.forEach {
        val key = it.serverMsgId?.takeIf { id -> id.isNotBlank() } ?: it.clientMsgId
        currentIds.add(key)
      }
      messages.forEach {
        val key = it.serverMsgId?.takeIf { id -> id.isNotBlank() } ?: it.clientMsgId
        val fingerprint = ContactHelper.fingerprint(it)
        // put returns the previous fingerprint, so null marks a key not seen before, which yields
        // MessageAdded.
        val oldFingerprint = knownFingerprints.put(key, fingerprint)
        knownMessages[key] = it
        when {
          oldFingerprint == null -> send(MessageAdded(it))
          oldFingerprint != fingerprint -> send(MessageUpdated(it))
          else -> Unit
        }
      }
      // Any cached key absent from this snapshot means the message is gone. The keys are copied to
      // a list before entries are removed.
      knownMessages.keys.toList().filterNot(currentIds::contains).forEach {
        knownFingerprints.remove(it)
        val removedMessage = knownMessages.remove(it) ?: return@forEach
        send(MessageRemoved(removedMessage))
      }
    }
  }
}
