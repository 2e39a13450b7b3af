/*
 * Keeps one local session (user id and token) under a single fixed key in a lazily created
 * key-value store. save trims both values and skips the write if either ends up empty. read passes
 * a default LocalSession to the store and returns null unless both fields are non-blank.
 */
package com.talrorel.core.impl.session

import app.session.state.LocalSession
import storage.prefs.KeyValueStore
import storage.prefs.createKeyValueStore
import kotlin.LazyThreadSafetyMode

object LDSdkLocalSessionStore {
    private val defaultSession = LocalSession()

    /**
     * Created on first access; SYNCHRONIZED makes concurrent first callers share one instance.
     */
    internal val store: KeyValueStore by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createKeyValueStore()
    }

    suspend fun read(): LocalSession? {
        val session = store.get(
            key = "ld_sdk_local_session",
            default = defaultSession,
            clazz = LocalSession::class.java
        )
        if (session.userId.isNullOrBlank() || session.token.isNullOrBlank()) {
            return null
        }
        return session
    }

    suspend fun save(userId: String, token: String) {
        val normalizedUserId = userId.trim()
        val normalizedToken = token.trim()
        if (normalizedUserId.isEmpty() || normalizedToken.isEmpty()) {
            return
        }
        store.put(
            key = "ld_sdk_local_session",
            value = LocalSession(
                userId = normalizedUserId,
                token = normalizedToken
            )
        )
    }
}
