package com.talrorel.core.impl.storage.message.migration

import android.content.Context
import android.content.SharedPreferences
import base.android.app.AppContext

/** Per-user progress of the legacy migration, kept in the "ld_legacy_migration" preferences. */
object LDLegacyMigrationState {
    enum class Status { NOT_STARTED, IN_PROGRESS, COMPLETED, GAVE_UP }

    enum class Step { USER_PROFILE, FRIEND, MESSAGE, CONVERSATION, NOTIFICATION, NOTIFICATION_UNREAD_STATE, SELF_CHECK, FTS_INDEX }

    /** The mapper version this code writes; a stored version below it makes a finished user run again. */
    private const val MAPPER_VERSION = 1

    /** Failed runs after which the migration gives up for the user. */
    private const val MAX_FAILURES = 3

    fun getPreferences(): SharedPreferences? =
        runCatching { AppContext.getContext().getSharedPreferences("ld_legacy_migration", Context.MODE_PRIVATE) }.getOrNull()

    fun buildKey(userId: String, name: String): String = "${userId}__$name"

    fun readStatus(userId: String): Status {
        val raw = getPreferences()?.getString(buildKey(userId, "status"), null)
        return Status.values().firstOrNull { it.name == raw } ?: Status.NOT_STARTED
    }

    fun setStatus(userId: String, status: Status) {
        getPreferences()?.edit()?.putString(buildKey(userId, "status"), status.name)?.apply()
    }

    fun setMapperVersion(userId: String) {
        getPreferences()?.edit()?.putInt(buildKey(userId, "mapper_ver"), MAPPER_VERSION)?.apply()
    }

    fun shouldGiveUp(userId: String): Boolean =
        (getPreferences()?.getInt(buildKey(userId, "failures"), 0) ?: 0) >= MAX_FAILURES

    fun isStepDone(userId: String, step: Step): Boolean =
        getPreferences()?.getBoolean(buildKey(userId, "step_" + step.name), false) ?: false

    fun markStepDone(userId: String, step: Step) {
        getPreferences()?.edit()?.putBoolean(buildKey(userId, "step_" + step.name), true)?.apply()
    }

    fun markSyncCheckpointPrimed(userId: String) {
        getPreferences()?.edit()?.putBoolean(buildKey(userId, "sync_checkpoint_primed"), true)?.apply()
    }

    /** Forgets status, steps and failures of the user; the primed flag stays. */
    fun clearUserState(userId: String) {
        val prefs = getPreferences() ?: return
        val editor = prefs.edit()
        editor.remove(buildKey(userId, "status"))
        editor.remove(buildKey(userId, "failures"))
        editor.remove(buildKey(userId, "mapper_ver"))
        Step.values().forEach { editor.remove(buildKey(userId, "step_" + it.name)) }
        editor.apply()
    }
}
