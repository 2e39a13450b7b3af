package imstub

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import app.bootstrap.AppConfig
import app.bootstrap.BootstrapDelegate
import app.bootstrap2.NetworkMonitorCallback
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.network.config.LDCompiledNetworkConfigDefaults
import com.talrorel.core.impl.network.config.LDCompiledNetworkConfigProvider
import com.talrorel.core.impl.network.config.mergeWithManifest
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * One IM server replacement per test JVM, and the SDK pointed at it: the SDK's singletons outlive a test class,
 * so every SDK-level test uses this server (users with ids of its own) instead of starting another.
 */
object ImTestSdk {
    /**
     * Started on free ports. The SDK reads its settings (manifest meta-data im.network.*) once a process, when `App` first
     * starts it: they are pointed at the server and read again, so that every later start of a client finds it.
     */
    val server: ImServer by lazy {
        ImServer.start().also { server ->
            pointSettingsAt(server)
            val resolved = LDCompiledNetworkConfigProvider::class.java.getDeclaredField("resolvedConfig\$delegate").apply { isAccessible = true }.get(null)
            resolved.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(resolved, mergeWithManifest(LDCompiledNetworkConfigDefaults.default))
        }
    }

    private fun pointSettingsAt(server: ImServer) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        info.metaData = (info.metaData ?: Bundle()).apply {
            putString("im.network.baseUrl", server.baseUrl())
            putString("im.network.wsUrl", server.wsUrl())
        }
    }

    /** Points the SDK's settings (manifest meta-data im.network.*) at the server, initializes it (once), and re-points a running SDK. */
    fun initialize(): Result<Unit> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric's default network lacks the internet capability: give it one, so the SDK's own reads see a network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        connectivity.activeNetwork?.let { shadowOf(connectivity).setNetworkCapabilities(it, internet) }
        pointSettingsAt(server)
        val result = BootstrapDelegate.createClient(app, AppConfig())
        AppInfo.normalizedConfig.set(AppInfo.networkConfig().copy(baseUrl = server.baseUrl(), wsUrl = server.wsUrl()))
        val ws = LDWsLongConnectionManager.configRef.get()
        if (ws.wsUrl != server.wsUrl()) {
            LDWsLongConnectionManager.disconnect()
            LDWsLongConnectionManager.configRef.set(ws.copy(wsUrl = server.wsUrl()))
        }
        return result
    }

    /** Reports a default network with internet to the SDK's callback, as Android does (what a send checks). */
    fun reportInternet() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        NetworkMonitorCallback(app.getSystemService(ConnectivityManager::class.java)).onCapabilitiesChanged(ShadowNetwork.newInstance(1), internet)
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
