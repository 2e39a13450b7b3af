/*
 * Exposes one preference key as a producer stream: it sends the current value, re-sends after each
 * change to that key, and drops the listener when the producer closes.
 */
package com.talrorel.core.impl.storage

import android.content.SharedPreferences
import storage.prefs.PrefsJsonStore
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend inline fun <T> ProducerScope<T>.observe(
    crossinline read: (SharedPreferences) -> T,
    store: PrefsJsonStore,
    key: String
) {
    trySend(read(store.prefs))
    // A null key means the preferences were cleared, so re-read as well
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == null || changedKey == key) {
            trySend(read(store.prefs))
        }
    }
    store.prefs.registerOnSharedPreferenceChangeListener(listener)
    // awaitClose suspends until the channel closes or is cancelled, then unregisters the listener.
    awaitClose { store.prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
