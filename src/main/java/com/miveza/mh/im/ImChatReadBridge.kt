/*
 * Wraps the IM SDK's message reads behind entry points that accept null: ids are trimmed and
 * filtered into a chat target before any SDK call. Only after BootstrapDelegate reports that it is
 * initialized are messages observed as a Flow or the latest page loaded. Failures become an empty
 * flow or null, not exceptions.
 */
package com.miveza.mh.im

import app.bootstrap.BootstrapDelegate
import app.chat.message.ChatMessage
import app.sdk.im.api.chat.target.MessageTarget
import app.sdk.im.api.chat.page.ChatMessagePage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow

object ImChatReadBridge {
    // Ids with a "d:" or "g:" prefix are not used as message targets.
    private fun normalizeTargetId(userId: String?): String? {
        val target = userId.orEmpty().trim()
        if (target.isEmpty()) return null
        if (target.startsWith("d:", ignoreCase = true)) return null
        if (target.startsWith("g:", ignoreCase = true)) return null
        return target
    }

    @JvmStatic
    fun observeMessages(userId: String?): Flow<List<ChatMessage>> {
        // For example, d:7 or a blank id returns an empty flow without touching the SDK.
        val target = normalizeTargetId(userId)?.let { MessageTarget.Chat(it) } ?: return emptyFlow()
        if (!BootstrapDelegate.isInitialized()) return emptyFlow()
        // runCatching covers errors thrown when the flow is created, and catch covers errors
        // emitted later, which end the collection quietly.
        return runCatching { BootstrapDelegate.config.observeMessages(target) }
            .getOrElse { emptyFlow() }
            .catch {}
    }

    suspend fun loadLatestPage(userId: String?, pageSize: Int): ChatMessagePage? {
        val target = normalizeTargetId(userId)?.let { MessageTarget.Chat(it) } ?: return null
        // A page size of zero or less returns null before the SDK is checked.
        if (pageSize <= 0) return null
        if (!BootstrapDelegate.isInitialized()) return null
        return loadLatestPageSafely {
            BootstrapDelegate.config.loadPage(target, pageSize)
        }
    }

    /**
     * Rethrowing CancellationException lets a cancelled caller coroutine stop instead of receiving
     * null.
     */
    internal suspend fun loadLatestPageSafely(
        load: suspend () -> ChatMessagePage
    ): ChatMessagePage? {
        // Any throwable from load other than cancellation becomes null, so callers cannot tell failure from no page.
        return runCatching { load() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    }
}
