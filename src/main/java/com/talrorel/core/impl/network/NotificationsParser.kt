/*
 * Turns a text event body into notification pages by decoding it from Base64, parsing the bytes as
 * a protobuf IMMessage and reading its history-notification batch. A blank input, bad Base64, bad
 * protobuf or a missing batch each yields null rather than an exception. A non-null result holds
 * exactly one page, and its items carry only the notification type from the message.
 */
package com.talrorel.core.impl.network

import android.util.Base64
import app.sdk.common.core.net.model.notification.NotificationItem as NotificationDraft
import app.sdk.common.core.net.model.notification.NotificationItem
import app.sdk.common.core.net.model.notification.NotificationPage
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol

/**
 * NotificationsParser
 *
 * 作用：将 Base64 编码的 IMMessage 解析为通知列表
 */
object NotificationsParser {

    operator fun invoke(eventBody: String?): List<NotificationPage>? {
        // The input is trimmed before the emptiness check, so whitespace-only input counts as
        // empty, and runCatching turns decode and parse errors into null.
        val message = IMProtocol.IMMessage.parser()
            .let { p ->
                val bytes = eventBody?.trim()?.orEmpty()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { base64 -> runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull() }
                if (bytes == null) null else runCatching { p.parseFrom(bytes) }.getOrNull()
            }

        // The hasHistoryNotifications check stops an unset field from being read as a default
        // batch. A present batch with no entries still gives one page with an empty list.
        val batch = message?.takeIf { it.hasHistoryNotifications() }?.historyNotifications ?: return null

        // 仅通知类型取自消息体，其余字段均为默认值
        val list = batch.notificationsList.map { n ->
            NotificationDraft(
                type      = n.notificationType.number,
                id        = 0L,
                title     = 0L.toString(),
                content   = 0L.toString(),
                sender    = "".takeIf { it.isNotBlank() },
                receiver  = 0L.toString(),
                extra     = "".takeIf { it.isNotBlank() },
                ext       = 0L,
                icon      = 0L.takeIf { it > 0L }?.toString(),
                action    = "".takeIf { it.isNotBlank() },
                actionUrl = 0L.takeIf { it > 0L }?.toString(),
                createdAt = 0L,
                updatedAt = 0L,
                status    = 0L
            )
        }
        // NotificationDraft is an alias of NotificationItem, so this map rebuilds equal items
        // field by field. For example, each item ends with title, content and receiver set to "0"
        // and sender, extra, icon, action and actionUrl set to null. The paging fields are fixed
        // at zero.
        return listOf(
            NotificationPage(
                notifications = list.map { d ->
                    NotificationItem(
                        type = d.type,
                        id = d.id,
                        title = d.title,
                        content = d.content,
                        sender = d.sender,
                        receiver = d.receiver,
                        extra = d.extra,
                        ext = d.ext,
                        icon = d.icon,
                        action = d.action,
                        actionUrl = d.actionUrl,
                        createdAt = d.createdAt,
                        updatedAt = d.updatedAt,
                        status = d.status
                    )
                },
                pages = 0L,
                cursor = 0,
                fetchCount = 0
            )
        )
    }
}
