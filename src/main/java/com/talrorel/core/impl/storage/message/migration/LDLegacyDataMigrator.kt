/*
 * Moves one user's data from the old per-user database and DataStore into the current message
 * storage, on a background IO scope. scheduleIfNeeded reads the persisted state to decide what to
 * do: skip, give up, reset, or launch. When it launches, one job per user first primes the sync
 * checkpoints and then runs the ordered migration steps; migrateLegacyData can wait on that job
 * through the running map. The inProgress set stops a second run for the same user from starting
 * while one is active. Priming must precede runMigration, because a fully successful run renames
 * the legacy database to a backup.
 */
package com.talrorel.core.impl.storage.message.migration

import android.content.Context
import base.android.app.AppContext
import app.log.Logger
import datastore.legacy.LegacyDataStoreReader
import app.friend.data.dao.SyncCheckpointDao
import app.im.sdk.core.storage.local.db.entity.SyncCheckpointEntity
import app.store.state.MessageStorageRegistry
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 旧 MM SDK 数据自动迁移 · 入口.
 *
 * <p>职责:
 *
 * <ul>
 *   <li>{@link #scheduleIfNeeded(String)} 主动调用入口 (fire-and-forget).
 *   <li>{@link #runMigration(String)} 单次迁移执行体, 内部按 step 顺序跑.
 * </ul>
 *
 * <p>step 顺序:
 *
 * <ol>
 *   <li>user_profile
 *   <li>friend
 *   <li>message
 *   <li>conversation
 *   <li>friend_notification
 *   <li>notification_unread_state
 *   <li>self_check
 *   <li>fts_index
 * </ol>
 *
 * <p>每步独立 try-catch, 异常不影响下一步. 全部成功 → mark COMPLETED, rename .bak.
 */
object LDLegacyDataMigrator {
    /**
     * The SupervisorJob keeps one user's failed job from cancelling the scope, so jobs for other
     * users and later launches still run.
     */
    private val sdkScope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    /**
     * Holds the trimmed ids of users whose migration job is still running. A user is added when
     * the job is scheduled and removed in the job's finally block.
     */
    private val inProgress: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** The last migration (or cursor priming) launched per user, so a caller can wait for it. */
    private val running = ConcurrentHashMap<String, Job>()

    /**
     * Returns the same singleton object, for callers that expect an instance accessor.
     */
    val instance: LDLegacyDataMigrator get() = this

    /** The login's form: schedules the user's migration once, without waiting for it. */
    fun migrate(userId: String?) = scheduleIfNeeded(userId)

    /**
     * Schedules the user's migration once and returns when it (or the run already going) has ended, so the
     * caller then reads the migrated data and cursors.
     */
    suspend fun migrateLegacyData(userId: String?) {
        // Null or blank ids schedule nothing, and in that case the lookup below finds no job for
        // them.
        scheduleIfNeeded(userId)
        // The id is trimmed the same way scheduleIfNeeded trims it. If this call launched nothing
        // (for example the state was already COMPLETED), the map may hold an earlier, finished job
        // or none, and join returns at once.
        running[userId?.trim().orEmpty()]?.join()
    }

    // =====================================================================================
    // public API
    // =====================================================================================

    /**
     * <p>供外部 (Kotlin / Java) 用, fire-and-forget 调度一次. 幂等, 多次调用安全.
     */
    fun scheduleIfNeeded(rawUserId: String?) {
        try {
            // A null id or one that is blank after trimming makes the whole call a no-op.
            val userId = rawUserId?.trim()?.takeIf { it.isNotEmpty() } ?: return
            if (!LDLegacyMmSdkDatabase.hasDatabase(userId)) {
                // 旧库不存在 → 不跑迁移, 直接标记完成.
                val existing = LDLegacyMigrationState.readStatus(userId)
                // The status and mapper version are rewritten only when not already COMPLETED, so
                // repeated logins without a legacy database do not keep writing preferences.
                if (existing != LDLegacyMigrationState.Status.COMPLETED) {
                    LDLegacyMigrationState.setStatus(userId, LDLegacyMigrationState.Status.COMPLETED)
                    LDLegacyMigrationState.setMapperVersion(userId)
                }
                // Without a legacy database the DataStore cursors may still be there to prime from.
                running[userId] = sdkScope.launch { primeSyncCheckpointIfNeeded(userId) }
                return
            }
            // 1) 已 GAVE_UP, 那就一直躺平.
            if (LDLegacyMigrationState.shouldGiveUp(userId)) {
                LDLegacyMigrationState.setStatus(userId, LDLegacyMigrationState.Status.GAVE_UP)
                Logger.warn("LegacyMigrator", "skip migration for $userId: gave up after too many failures", null)
                return
            }
            // 2) mapper 版本变更: 老的 COMPLETED / PARTIAL 状态可能过时, 强制重跑.
            val rawStatus = LDLegacyMigrationState.readStatus(userId)
            // A missing or unreadable mapper_ver reads as 0 and counts as a bump. Stored 0 with
            // status PARTIAL clears the state and reruns every step; stored 1 or more gives false.
            // Without preferences there is no bump.
            val mapperBump = LDLegacyMigrationState.getPreferences()?.let { p ->
                val v = runCatching {
                    p.getInt(LDLegacyMigrationState.buildKey(userId, "mapper_ver"), 0)
                }.getOrDefault(0)
                v < 1
            } ?: false
            // A NOT_STARTED user has no stale progress, so no reset is done. After a reset even a
            // previously COMPLETED user falls through and is scheduled again.
            if (mapperBump && rawStatus != LDLegacyMigrationState.Status.NOT_STARTED) {
                Logger.info("LegacyMigrator", "mapper version bumped, resetting state for $userId")
                LDLegacyMigrationState.clearUserState(userId)
            } else if (rawStatus == LDLegacyMigrationState.Status.COMPLETED) {
                // 3) 已完成且 mapper 版本未变: 跳.
                return
            }
            // 4) 防重复调度.
            synchronized(inProgress) {
            // The lock makes the duplicate check and the recording of the new job in running
            // happen together, so two concurrent callers cannot both launch.
            if (!inProgress.add(userId)) {
                Logger.info("LegacyMigrator", "migration already in progress for $userId")
                return
            }
            running[userId] = sdkScope.launch {
                try {
                    // Priming reads the legacy tables, so it runs before the migration renames them.
                    primeSyncCheckpointIfNeeded(userId)
                    // Running both calls in one job guarantees the legacy tables are still under
                    // their original name when priming queries them.
                    runMigration(userId)
                } catch (t: CancellationException) {
                    // Cancellation is rethrown so the scope can stop the job; only other errors
                    // are logged and swallowed.
                    throw t
                } catch (t: Throwable) {
                    Logger.error("LegacyMigrator", "uncaught migration error for $userId", t)
                } finally {
                    // Releasing the user here, even after an error or cancellation, lets a later
                    // call schedule again.
                    inProgress.remove(userId)
                }
            }
            }
        } catch (t: Throwable) {
            // Nothing thrown while deciding or launching reaches the caller, which keeps the call
            // fire-and-forget.
            Logger.error("LegacyMigrator", "scheduleIfNeeded threw", t)
        }
    }

    // =====================================================================================
    // 单次迁移执行体
    // =====================================================================================

    // DataStore priming. 异常吞掉.
    suspend fun primeSyncCheckpointIfNeeded(rawUserId: String?) {
        val userId = rawUserId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        try {
            val sp = runCatching {
                AppContext.getContext().getSharedPreferences("ld_legacy_migration", Context.MODE_PRIVATE)
            }.getOrNull()
            // Once this marker is true, priming never runs again for the user. It is read here
            // from the same preferences file the failure counter uses.
            val primeKey = "${userId}__sync_checkpoint_primed"
            val primed = sp?.let { p ->
                runCatching { p.getBoolean(primeKey, false) }.getOrDefault(false)
            } ?: false
            if (primed) return
            // A key that is absent from the result gives null, which parseSequence turns into 0.
            val keys = LegacyDataStoreReader.readStringKeys(
                userId,
                setOf("max_sync_seq", "max_notification_seq", "max_command_seq")
            )
            val dsMsgSeq = parseSequence(keys["max_sync_seq"])
            val dsNotifSeq = parseSequence(keys["max_notification_seq"])
            val dsCmdSeq = parseSequence(keys["max_command_seq"])

            // 1b) 旧 chat_message / notification_seqs 取 max.
            var dbMaxMsgSeq = 0L
            var dbMaxMsgServerTs = 0L
            var dbMaxNotifSeq = 0L
            if (LDLegacyMmSdkDatabase.hasDatabase(userId)) {
                // The legacy database is closed in finally even if one of the MAX queries throws,
                // in which case the outer catch logs the error.
                LDLegacyMmSdkDatabase.openDatabase(userId)?.let { legacy ->
                    try {
                        dbMaxMsgSeq = legacy.queryOne(
                            "SELECT MAX(sequence) FROM chat_message", emptyArray(),
                        ) { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null } ?: 0L
                        dbMaxMsgServerTs = legacy.queryOne(
                            "SELECT MAX(serverTimestamp) FROM chat_message", emptyArray(),
                        ) { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null } ?: 0L
                        dbMaxNotifSeq = legacy.queryOne(
                            "SELECT MAX(seq) FROM notification_seqs", emptyArray(),
                        ) { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null } ?: 0L
                    } finally {
                        runCatching { legacy.close() }
                    }
                }
            }
            // Each cursor takes the larger of the two sources, for example DataStore 120 and
            // database 150 give 150. The command cursor has no database source.
            val pulledSeq = max(dsMsgSeq, dbMaxMsgSeq)
            val notifSeq = max(dsNotifSeq, dbMaxNotifSeq)
            val cmdSeq = dsCmdSeq

            // 2) 两个源都无数据 → 写 marker 后退出.
            if (pulledSeq <= 0L && notifSeq <= 0L && cmdSeq <= 0L && dbMaxMsgServerTs <= 0L) {
                // With nothing to prime, the marker is still written, so later logins skip both
                // sources.
                LDLegacyMigrationState.markSyncCheckpointPrimed(userId)
                return
            }
            // 3) 取目标 DB.
            val targetDb = runCatching {
                MessageStorageRegistry.getDatabase(MessageStorageRegistry.normalizeOwner(userId))
            }.getOrNull() ?: run {
                Logger.warn("LegacyMigrator", "primeSyncCheckpoint: no target database for $userId", null)
                // Returning before the marker is written leaves priming to be retried on a later
                // call.
                return
            }

            // 4) 写三个 checkpoint scope.
            val cpDao = targetDb.syncCheckpointDao()
            val now = System.currentTimeMillis()
            // Only the global message scope receives a server timestamp. Each merge writes nothing
            // when both of its values are 0.
            mergeCheckpoint(cpDao, "global", "__global__",
                pulledSeq, dbMaxMsgServerTs, now)
            mergeCheckpoint(cpDao, "notification", "__global__",
                notifSeq, 0L, now)
            mergeCheckpoint(cpDao, "command",
                "__global__", cmdSeq, 0L, now)
            // 5) 标记完成.
            LDLegacyMigrationState.markSyncCheckpointPrimed(userId)
            logBanner("SYNC CHECKPOINT PRIMED  userId=$userId")
            logStepRow("  msg seq", "ds=$dsMsgSeq    db=$dbMaxMsgSeq    final=$pulledSeq")
            logStepRow("  notif seq", "ds=$dsNotifSeq   db=$dbMaxNotifSeq   final=$notifSeq")
            logStepRow("  cmd seq", "ds=$dsCmdSeq                       final=$cmdSeq")
        } catch (t: Throwable) {
            // PRIME 是 best-effort, 任何异常吞掉, 不影响主路径.
            Logger.error("LegacyMigrator", "primeSyncCheckpoint threw", t)
        }
    }

    /** 跑迁移主流程. main flow. */
    private suspend fun runMigration(userId: String) {
        LDLegacyMigrationState.setStatus(userId, LDLegacyMigrationState.Status.IN_PROGRESS)
        // IN_PROGRESS and the current mapper version are stored before any step runs, so a bump is
        // not detected again while this run is in flight.
        LDLegacyMigrationState.setMapperVersion(userId)
        // Banner: 进入迁移.
        logBanner("LEGACY MIGRATION START  userId=$userId")

        val legacyDb = LDLegacyMmSdkDatabase.openDatabase(userId)
        if (legacyDb == null) {
            // 旧库不存在, 跑完全过程结论 = 跳过.
            LDLegacyMigrationState.setStatus(userId, LDLegacyMigrationState.Status.COMPLETED)
            logBanner("LEGACY MIGRATION SKIPPED  userId=$userId  reason=no_legacy_db")
            return
        }

        var allOk = true
        try {
            allOk = migrateSteps(legacyDb, userId)
        } finally {
            // The close runs even if migrateSteps throws, and such an exception still propagates
            // to the launching job.
            runCatching { legacyDb.close() }
        }
        if (allOk) {
            // A failed rename is ignored; the status still becomes COMPLETED.
            runCatching { LDLegacyMmSdkDatabase.renameToBackup(userId) }
            LDLegacyMigrationState.setMapperVersion(userId)
            LDLegacyMigrationState.setStatus(userId, LDLegacyMigrationState.Status.COMPLETED)
            logBanner("LEGACY MIGRATION COMPLETED  userId=$userId  (旧库已 .bak 备份)")
        } else {
            // 失败计数 +1.
            val sp = runCatching {
                AppContext.getContext().getSharedPreferences("ld_legacy_migration", Context.MODE_PRIVATE)
            }.getOrNull()
            // The failure counter lives in the shared preferences under the user's prefixed key.
            // newCount falls back to 0 when the preferences are missing or throw, and it is used
            // only for the log line; shouldGiveUp makes the decision.
            val newCount = if (sp != null) {
                runCatching {
                    val key = "${userId}__failures"
                    val next = sp.getInt(key, 0) + 1
                    sp.edit().putInt(key, next).apply()
                    next
                }.getOrDefault(0)
            } else 0
            if (LDLegacyMigrationState.shouldGiveUp(userId)) {
                LDLegacyMigrationState.setStatus(userId, LDLegacyMigrationState.Status.GAVE_UP)
                logBanner("LEGACY MIGRATION GAVE_UP   userId=$userId  failures=$newCount  (重试上限)")
            } else {
                logBanner("LEGACY MIGRATION PARTIAL   userId=$userId  failures=$newCount  (下次登录续传)")
            }
        }
    }

    // =====================================================================================
    // step 调度
    // =====================================================================================

    /**
     * <ol>
     *   <li>user_profile
     *   <li>friend
     *   <li>message
     *   <li>conversation
     *   <li>friend_notification
     *   <li>notification_unread_state
     *   <li>self_check
     *   <li>fts_index
     * </ol>
     *
     * <p>所有 step 都会执行; 任一失败则返回 false.
     */
    private suspend fun migrateSteps(
        legacyDb: LDLegacyMmSdkDatabase,
        userId: String,
    ): Boolean {
        // A missing target database counts as a failed run, so the failure counter is incremented.
        val db = runCatching {
            MessageStorageRegistry.getDatabase(MessageStorageRegistry.normalizeOwner(userId))
        }.getOrNull()
            ?: run {
                Logger.warn("LegacyMigrator", "no target database for $userId, abort", null)
                return false
            }
        // A single timestamp is shared by every step, so rows written in one run carry the same
        // time.
        val now = System.currentTimeMillis()
        // ---- user_profile ----
        val userStep2 = runStepUnlessDone(userId, LDLegacyMigrationState.Step.USER_PROFILE,
            "user_profile") {
            stepUserProfile(legacyDb, userId, db, now)
        }
        // ---- friend ----
        val friendStep3 = runStepUnlessDone(userId, LDLegacyMigrationState.Step.FRIEND, "friend") {
            stepFriend(legacyDb, userId, db, now)
        }
        // ---- chat_message ----
        val messageStep4 = runStepUnlessDone(userId, LDLegacyMigrationState.Step.MESSAGE,
            "message") {
            stepMessage(legacyDb, db, userId, now)
        }
        // ---- conversation ----
        val conversationStep5 = runStepUnlessDone(userId, LDLegacyMigrationState.Step.CONVERSATION,
            "conversation") {
            stepConversation(legacyDb, userId, db, now)
        }
        // ---- friend_notification ----
        val notificationStep6 = runStepUnlessDone(userId,
            LDLegacyMigrationState.Step.NOTIFICATION, "friend_notification") {
            stepFriendNotification(legacyDb, userId, db, now)
        }
        // ---- notification_unread_state ----
        val notificationUnreadStateStep7 = runStepUnlessDone(userId,
            LDLegacyMigrationState.Step.NOTIFICATION_UNREAD_STATE,
            "notification_unread_state") {
            stepNotificationUnreadState(db, now, userId)
        }
        // ---- self_check ----
        val selfCheckStep7 = runStepUnlessDone(userId, LDLegacyMigrationState.Step.SELF_CHECK,
            "self_check") {
            stepSelfCheck(db, now, userId)
        }
        // ---- fts_index ----
        val ftsOk = runStepUnlessDone(userId, LDLegacyMigrationState.Step.FTS_INDEX,
            "fts_index") {
            stepFtsIndex(db, userId)
        }
        // All results are already evaluated before this line, so the && short-circuit cannot skip
        // a step.
        return userStep2 && friendStep3 && messageStep4 && conversationStep5 &&
            notificationStep6 && notificationUnreadStateStep7 && selfCheckStep7 && ftsOk
    }

    /** 已完成的 step 直接返回 true, 否则执行. */
    private suspend fun runStepUnlessDone(
        userId: String,
        step: LDLegacyMigrationState.Step,
        stepName: String,
        block: suspend () -> Unit,
    ): Boolean {
        // A step already recorded as done counts as success, which lets a PARTIAL run resume
        // without repeating finished steps.
        if (LDLegacyMigrationState.isStepDone(userId, step)) {
            return true
        }
        return runStep(stepName, block)
    }

    /** run, log, swallow. 取消异常继续抛出. */
    suspend fun runStep(stepName: String, block: suspend () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation stop the remaining steps instead of being recorded as a
            // step failure.
            throw e
        } catch (t: Throwable) {
            Logger.warn("LegacyMigrator", "step '$stepName' failed", t)
            false
        }
    }

    /** 只前进不后退地合并 checkpoint; 两个值都 <= 0 时不写. */
    suspend fun mergeCheckpoint(
        dao: SyncCheckpointDao,
        scope: String,
        scopeKey: String,
        seq: Long,
        serverTimestamp: Long,
        now: Long,
    ) {
        // When neither value is positive there is nothing to advance, and the DAO is not touched.
        if (seq <= 0L && serverTimestamp <= 0L) {
            return
        }
        val existing = dao.find(scope, scopeKey)
        if (existing == null) {
            dao.upsert(
                SyncCheckpointEntity(
                    scopeType = scope,
                    scopeId = scopeKey,
                    lastServerSeq = seq.coerceAtLeast(0L),
                    lastServerTime = serverTimestamp.coerceAtLeast(0L),
                    syncState = 0,
                    createdAt = now,
                    updatedAt = now,
                )
            )
            return
        }
        // Each field advances on its own. With an existing row of 100/5000, incoming 80/6000
        // writes 100/6000, while incoming 90/4000 changes nothing and is not written.
        val mergedSeq = max(existing.lastServerSeq, seq)
        val mergedServerTimestamp = max(existing.lastServerTime, serverTimestamp)
        if (mergedSeq == existing.lastServerSeq && mergedServerTimestamp == existing.lastServerTime) {
            return
        }
        dao.upsert(
            existing.copy(
                lastServerSeq = mergedSeq,
                lastServerTime = mergedServerTimestamp,
                updatedAt = now,
            )
        )
    }

    fun logBanner(text: String) {
        // Frames the text with eight double-line box characters on each side, so milestones stand
        // out in the log.
        val bar = "\u2550".repeat(8)
        Logger.info("LegacyMigrator", "$bar $text $bar")
    }

    fun logStepRow(label: String, detail: String, ok: Boolean = true) {
        // A check mark or a cross, with the label padded to 18 characters so the detail columns
        // line up.
        val mark = if (ok) "\u2714" else "\u2718"
        Logger.info("LegacyMigrator", "  $mark  ${label.padEnd(18)} \u2502 $detail")
    }

    /** 解析 DataStore 里的序号字符串 (可能带引号); 空或非法返回 0, 负数归 0. */
    fun parseSequence(raw: String?): Long {
        if (raw.isNullOrBlank()) {
            return 0L
        }
        // Spaces are trimmed before the quotes, so "\"42\"" gives 42, but a value with a space
        // inside the quotes, such as "\" 42\"", fails to parse and gives 0.
        val cleaned = raw.trim().trim('"')
        // A parse failure gives 0, and a negative value such as "-5" is raised to 0.
        return runCatching { cleaned.toLong() }.getOrDefault(0L).coerceAtLeast(0L)
    }
}
