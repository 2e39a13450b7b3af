/*
 * Stores each value as a Gson JSON string under its key in SharedPreferences. Writes use apply, so
 * they return before the data reaches disk. Reads return default when the key is missing or the
 * JSON fails to parse.
 */
package storage.prefs

import android.content.SharedPreferences
import com.google.gson.Gson

internal class PrefsJsonStore(
    val prefs: SharedPreferences,
    val gson: Gson
) : KeyValueStore {

    override suspend fun <T> put(
        key: String,
        value: T
    ) {
        val json = gson.toJson(value)
        prefs.edit()
            .putString(key, json)
            .apply()
    }

    override suspend fun remove(key: String) {
        prefs.edit()
            .remove(key)
            .apply()
    }

    override suspend fun <T> get(
        key: String,
        default: T,
        clazz: Class<T>
    ): T {

        val json = prefs.getString(key, null) ?: return default

        return runCatching {
            // Stored JSON null comes back as null, not default.
            gson.fromJson(json, clazz)
        }.getOrElse {
            default
        }
    }
}
