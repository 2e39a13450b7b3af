package base.android.app

import android.app.Application
import android.content.Context
import okhttp3.OkHttpClient
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the Application set by the SDK's initialize (or the app's start); every part reads it here.
 */
object AppContext {
    private val appRef = AtomicReference<Application?>(null)
    private val sharedClient by lazy { OkHttpClient() }

    @JvmStatic
    fun setup(app: Application) {
        appRef.set(app)
    }

    @JvmStatic
    fun get(): Application = appRef.get() ?: throw IllegalStateException("AppContext.setup(application) was not called")

    @JvmStatic
    fun getApp(): Application = get()

    @JvmStatic
    fun application(): Application = get()

    @JvmStatic
    fun context(): Context = get()

    @JvmStatic
    fun getContext(): Context = get()

    /** One shared OkHttp client for the app's plain requests. */
    @JvmStatic
    fun getHttpClient(): OkHttpClient = sharedClient
}
