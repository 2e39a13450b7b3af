package storage.prefs

import android.content.Context
import base.android.app.AppContext
import com.google.gson.Gson

/** The SDK's JSON key-value store, in the app's "ld_sdk_kv_store" preferences. */
fun createKeyValueStore(): KeyValueStore =
    PrefsJsonStore(AppContext.get().getSharedPreferences("ld_sdk_kv_store", Context.MODE_PRIVATE), Gson())
