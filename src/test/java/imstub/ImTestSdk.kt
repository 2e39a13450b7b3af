package imstub

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import app.bootstrap.AppConfig
import app.bootstrap.BootstrapDelegate
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import base.android.app.AppContext
import com.talrorel.core.impl.network.config.LDCompiledNetworkConfigProvider
import java.net.ServerSocket
import java.net.URI

/**
 * One IM server replacement per test JVM, and the SDK pointed at it: the SDK's singletons outlive a test class,
 * so every SDK-level test uses this server (users with ids of its own) instead of starting another.
 */
object ImTestSdk {
    /**
     * The SDK reads its settings (manifest meta-data im.network.*) once a process, so they are pointed at free ports and
     * the server listens where the SDK has read them (a test that ran before may have fixed them already).
     */
    val server: ImServer by lazy {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppContext.setup(app)
        val (httpPort, wsPort) = ServerSocket(0).use { a -> ServerSocket(0).use { b -> a.localPort to b.localPort } }
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply {
            putString("im.network.baseUrl", "http://127.0.0.1:$httpPort")
            putString("im.network.wsUrl", "ws://127.0.0.1:$wsPort/ws")
        }
        val settings = LDCompiledNetworkConfigProvider.resolvedConfig
        ImServer.start(URI(settings.baseUrl).port, URI(settings.wsUrl!!).port)
    }

    /** Points the SDK's settings (manifest meta-data im.network.*) at the server, initializes it (once), and re-points a running SDK. */
    fun initialize(): Result<Unit> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric's default network lacks the internet capability: give it one, so the SDK's own reads see a network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        connectivity.activeNetwork?.let { shadowOf(connectivity).setNetworkCapabilities(it, internet) }
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply {
            putString("im.network.baseUrl", server.baseUrl())
            putString("im.network.wsUrl", server.wsUrl())
        }
        val result = BootstrapDelegate.createClient(app, AppConfig())
        AppInfo.normalizedConfig.set(AppInfo.networkConfig().copy(baseUrl = server.baseUrl(), wsUrl = server.wsUrl()))
        val ws = LDWsLongConnectionManager.configRef.get()
        if (ws.wsUrl != server.wsUrl()) {
            LDWsLongConnectionManager.disconnect()
            LDWsLongConnectionManager.configRef.set(ws.copy(wsUrl = server.wsUrl()))
        }
        return result
    }

    private val http = OkHttpClient()

    /** A second user played over HTTP: GET `path` (query in it), or POST `json` when given; returns the envelope's data (throws on a non-zero code). */
    fun call(token: String, path: String, json: String? = null): JsonElement? {
        val request = Request.Builder().url(server.baseUrl() + "/im-customer/" + path).header("token", token)
        json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        val envelope = http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        check(envelope["code"].asInt == 0) { "$path: $envelope" }
        return envelope["data"]
    }
}
