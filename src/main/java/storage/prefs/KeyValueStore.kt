package storage.prefs

/** Values kept as JSON under string keys; PrefsJsonStore implements it over SharedPreferences. */
interface KeyValueStore {
    suspend fun <T> put(key: String, value: T)
    suspend fun remove(key: String)
    suspend fun <T> get(key: String, default: T, clazz: Class<T>): T
}
