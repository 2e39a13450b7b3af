package com.talrorel.core.impl.storage

import android.content.SharedPreferences
import storage.prefs.PrefsJsonStore
import java.lang.reflect.Type

internal class LDPreferenceStoreObjectListReader(
    private val key: String,
    private val store: PrefsJsonStore,
    private val defaultValue: List<*>,
    private val typeOfT: Type
) : (SharedPreferences) -> List<*>? {
    override fun invoke(p: SharedPreferences): List<*>? {
        val json = p.getString(key, null) ?: return defaultValue
        // Parse errors and results that are not a List both fall back to defaultValue instead of
        // throwing.
        return runCatching { store.gson.fromJson<Any?>(json, typeOfT) as List<*>? }.getOrDefault(defaultValue)
    }
}
