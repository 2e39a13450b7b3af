/*
 * Receive loop: parses each incoming byte chunk and emits every parsed message to events.
 */
package com.talrorel.core.impl.protocol.receive

import kotlinx.coroutines.flow.collect

/** 接收主循环：把收到的字节解析为消息，逐条发往 events。 */
internal suspend fun LDIncomingMessageManager.startIncoming() {
    connection.observeIncomingBytes().collect { data ->
        parser.parse(data).forEach { events.emit(it) }
    }
}
