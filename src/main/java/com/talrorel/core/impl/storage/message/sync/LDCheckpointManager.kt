/*
 * Keeps per-scope sync checkpoints through the checkpoint DAO. Each checkpoint holds a committed
 * cursor in lastServerSeq and lastServerTime, plus a pending history cursor in pendingServerSeq,
 * pendingServerTime and the batch fields. upsertCommitted raises the committed cursor and resets
 * the pending state. upsertHistory builds up the pending cursor page by page and merges it into
 * the committed cursor on the last page. Notification helpers map blank conversation keys to
 * "__global__", and readNotificationRefreshSince reads back the larger of the committed and
 * pending seq.
 */
package com.talrorel.core.impl.storage.message.sync

import app.im.sdk.core.storage.local.db.entity.SyncCheckpointEntity as SyncCheckpoint
import com.talrorel.core.impl.storage.message.db.database.LDMessageDatabase

/**
 * Checkpoint 统一管理中心。
 *
 * 统一承载各 scope 的断点更新与推进。
 *
 * @param db 消息数据库实例。
 * @param readLocalMessageMaxSeq 本地消息表最大 seq 读取函数。
 */
internal class LDCheckpointManager(
    db: LDMessageDatabase,
    val readLocalMessageMaxSeq: suspend () -> Long? = { null },
) {
    private val checkpointDao = db.syncCheckpointDao()


    /**
     * 统一推进 notification checkpoint。
     *
     * 空会话键按全局键处理；非全局键推进后再推进一次全局键。
     */
    suspend fun advanceNotificationCommittedFromRefresh(
        conversationShow: String,
        refreshedSeq: Long?,
        previousSeq: Long?,
    ) {
        // Whitespace-only keys also become "__global__", e.g. "  " maps to the global key, so only
        // one row is written.
        val normalizedConversationShow = conversationShow.trim().ifEmpty { "__global__" }
        // refreshedSeq raises lastServerSeq, previousSeq raises lastServerTime, and the pending
        // seq is reset to 0.
        upsertCommitted(
            scope = "notification",
            scopeKey = normalizedConversationShow,
            committedMax = refreshedSeq,
            seqMax = previousSeq,
            historySeq = 0L,
        )
        if (normalizedConversationShow == "__global__") {
            return
        }
        // 全局键同步推进。
        upsertCommitted(
            scope = "notification",
            scopeKey = "__global__",
            committedMax = refreshedSeq,
            seqMax = previousSeq,
            historySeq = 0L,
        )
    }

    /**
     * 新建一条空 checkpoint，创建与更新时间均为 [now]。
     */
    fun createCheckpoint(scope: String, scopeKey: String, now: Long): SyncCheckpoint {
        // Fields not set here keep the entity's defaults, which the upsert methods then compare
        // against with maxOf.
        return SyncCheckpoint(
            scopeType = scope,
            scopeId = scopeKey,
            createdAt = now,
            updatedAt = now,
        )
    }

    /**
     * 推进已提交游标并清空 history 状态；两个上限都为空时不写入。
     */
    suspend fun upsertCommitted(
        scope: String,
        scopeKey: String,
        committedMax: Long?,
        seqMax: Long?,
        historySeq: Long,
    ) {
        // If both are null nothing is written, even though historySeq alone would otherwise reset
        // the pending seq.
        if (committedMax == null && seqMax == null) {
            return
        }
        val now = System.currentTimeMillis()
        // A missing row starts from a fresh checkpoint. The maxOf calls below keep cursors from
        // moving backwards, e.g. a stored lastServerSeq of 50 with committedMax 40 stays 50.
        val checkpoint = checkpointDao.find(scope, scopeKey) ?: createCheckpoint(scope, scopeKey, now)
        checkpointDao.upsert(
            checkpoint.copy(
                lastServerSeq = maxOf(checkpoint.lastServerSeq, committedMax ?: historySeq),
                lastServerTime = maxOf(checkpoint.lastServerTime, seqMax ?: 0L),
                pendingServerSeq = historySeq,
                pendingServerTime = 0L,
                pendingBatchIndex = 0,
                pendingBatchTotal = 0,
                pendingTotalCount = 0L,
                lastPullAt = now,
                syncState = 0,
                lastError = null,
                updatedAt = now,
            )
        )
    }

    /**
     * 推进 history 游标；到达最后一页时并入已提交游标并清空 history 状态。
     */
    suspend fun upsertHistory(
        scope: String,
        scopeKey: String,
        page: Int,
        totalPages: Int,
        anchor: Long,
        seqMax: Long?,
        cursorMax: Long?,
        historySeq: Long,
    ) {
        val now = System.currentTimeMillis()
        val checkpoint = checkpointDao.find(scope, scopeKey) ?: createCheckpoint(scope, scopeKey, now)
        // A totalPages of 0 or less counts as one page, so the call completes at once. For
        // example, page 5 of 3 clamps to 3 and completes, while page 2 of 4 stays pending.
        val safeTotalPages = if (totalPages < 1) 1 else totalPages
        val safePage = page.coerceIn(1, safeTotalPages)
        val completed = safePage >= safeTotalPages
        // The pending seq only grows across pages, and historySeq is used as the candidate when
        // seqMax is null.
        val nextHistorySeq = maxOf(checkpoint.pendingServerSeq, seqMax ?: historySeq)
        val nextHistoryCursor = maxOf(checkpoint.pendingServerTime, cursorMax ?: 0L)
        // When the run completes, the pending cursors merge into the committed ones and
        // pendingServerSeq is set to historySeq. Otherwise syncState 1 records the page progress,
        // and the anchor, clamped to non-negative, is stored as pendingTotalCount.
        checkpointDao.upsert(
            checkpoint.copy(
                lastServerSeq = if (completed) maxOf(checkpoint.lastServerSeq, nextHistorySeq) else checkpoint.lastServerSeq,
                lastServerTime = if (completed) maxOf(checkpoint.lastServerTime, nextHistoryCursor) else checkpoint.lastServerTime,
                pendingServerSeq = if (completed) historySeq else nextHistorySeq,
                pendingServerTime = if (completed) 0L else nextHistoryCursor,
                pendingBatchIndex = if (completed) 0 else safePage,
                pendingBatchTotal = if (completed) 0 else safeTotalPages,
                pendingTotalCount = if (completed) 0L else anchor.coerceAtLeast(0L),
                lastPullAt = now,
                syncState = if (completed) 0 else 1,
                lastError = null,
                updatedAt = now,
            )
        )
    }

    /**
     * 生成通知读取游标。
     * 通知游标采用 max(maxSeq, historySeq)。
     */
    suspend fun readNotificationRefreshSince(conversationShow: String): Long {
        val normalizedConversationShow = conversationShow.trim().ifEmpty { "__global__" }
        val notificationCheckpoint = checkpointDao.find("notification", normalizedConversationShow)
        // A missing row gives 0. For example, committed 30 with pending 45 returns 45, so an
        // unfinished history run still moves the read cursor forward.
        return maxOf(notificationCheckpoint?.lastServerSeq ?: 0L, notificationCheckpoint?.pendingServerSeq ?: 0L)
    }
}
