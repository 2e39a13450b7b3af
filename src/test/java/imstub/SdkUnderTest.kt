package imstub

import android.app.Application
import android.os.Bundle
import app.bootstrap.AppConfig
import app.bootstrap.BootstrapDelegate
import base.android.app.AppContext
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import org.robolectric.Shadows.shadowOf

/**
 * The SDK is one set of singletons per test JVM, so the tests that initialize it share one IM server replacement:
 * [initialize] points the SDK's settings at [server] (manifest meta-data for the first initialize, the live settings
 * after it), whichever test runs first.
 */
object SdkUnderTest {
    val server: ImServer by lazy { ImServer.start() }

    fun initialize(app: Application): Result<Unit> {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply {
            putString("im.network.baseUrl", server.baseUrl())
            putString("im.network.wsUrl", server.wsUrl())
        }
        val result = BootstrapDelegate.createClient(app, AppConfig())
        // Robolectric makes a new Application (and data folder) per test; a skipped initialize keeps the first one.
        AppContext.setup(app)
        LDWsLongConnectionManager.configRef.set(LDWsLongConnectionManager.configRef.get().copy(wsUrl = server.wsUrl()))
        AppInfo.normalizedConfig.get()?.let { AppInfo.normalizedConfig.set(it.copy(baseUrl = server.baseUrl())) }
        return result
    }

    /** Makes two users of [server] friends (the server's own step when a friend request is accepted). */
    fun befriend(a: String, b: String) = server.store().makeFriends(a, b, "", System.currentTimeMillis())

    /** Logs the SDK's user out and leaves the SDK as initialize leaves it: the long connection open, no session. */
    suspend fun logout() {
        BootstrapDelegate.getTransport().logout(5_000L)
        LDWsLongConnectionManager.connect(resetRetry = true)
    }
}
