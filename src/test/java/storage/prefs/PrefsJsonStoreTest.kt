/*
 * Runs PrefsJsonStore, typed as KeyValueStore, over real SharedPreferences under Robolectric, with
 * Gson doing the JSON. One key is written through the store, then overwritten directly in the
 * preferences, then removed, and get is checked after each step against the stored value or the
 * default it is passed.
 */
package storage.prefs

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsJsonStoreTest {
    /**
     * A data class, so assertEquals compares field values; the null defaults give the empty
     * Session that serves as the fallback.
     */
    data class Session(val userId: String? = null, val token: String? = null)

    @Test
    fun storesReadsAndRemovesJsonValues() = runBlocking {
        val prefs = ApplicationProvider.getApplicationContext<Application>()
            .getSharedPreferences("kv_test", Context.MODE_PRIVATE)
        val store: KeyValueStore = PrefsJsonStore(prefs, Gson())
        val none = Session()
        store.put("s", Session("7", "tok"))
        assertEquals(Session("7", "tok"), store.get("s", none, Session::class.java))
        // Stored text that is not JSON of the class falls back to the default.
        prefs.edit().putString("s", "{broken").commit()
        assertEquals(none, store.get("s", none, Session::class.java))
        store.remove("s")
        assertEquals(none, store.get("s", none, Session::class.java))
    }
}
