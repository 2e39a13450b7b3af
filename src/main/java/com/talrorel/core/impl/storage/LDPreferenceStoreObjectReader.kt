package com.talrorel.core.impl.storage

import android.content.SharedPreferences
import storage.prefs.PrefsJsonStore

internal class LDPreferenceStoreObjectReader<T>(
    private val key: String,
    private val store: PrefsJsonStore,
    private val defaultValue: T,
    private val clazz: Class<T>
) : (SharedPreferences) -> T {
    override fun invoke(p: SharedPreferences): T {
        val json = p.getString(key, null) ?: return defaultValue
        // A stored string that fails to parse yields defaultValue instead of throwing.
        return runCatching { store.gson.fromJson(json, clazz) }.getOrDefault(
            defaultValue
        )
    }
}
