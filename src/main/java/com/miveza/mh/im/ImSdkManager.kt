package com.miveza.mh.im

import android.content.Context
import android.util.Log
import app.bootstrap.AppConfig
import app.bootstrap.BootstrapDelegate
import com.androidx.lv.base.utils.SpUtils
import com.lzy.okgo.request.PostRequest
import im.token.ImTokenCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import modules.base.lib.core.http.ApiEnvironment
import modules.base.lib.core.http.RequestParams

/**
 * The app's IM driver: starts the SDK, asks the business API for the app user's IM token and logs
 * the SDK in with it. Each login attempt gets a new generation, so a late token answer of an older
 * attempt is ignored (ImTokenCallback).
 */
object ImSdkManager {
    private const val TAG = "ImSdkManager"

    /** The business API's IM-token endpoint: POST {"user_id"} -> BaseRes{code 200, data{chat_token, imUserId}}. */
    const val TOKEN_PATH = "/api/user/getImToken"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var generation: Int = 0
        private set

    @Volatile
    private var userId: String? = null

    /** The generation of the attempt still running, or null. */
    @Volatile
    private var activeGeneration: Int? = null

    fun currentUserId(): String? = userId

    /** Initializes the SDK and, when an app user is signed in, logs the SDK in for that user. */
    fun start(context: Context) {
        BootstrapDelegate.createClient(context, AppConfig())
            .onFailure { Log.w(TAG, "IM SDK initialize failed", it) }
        val appUserId = runCatching { SpUtils.getInstance().userInfo?.userId }.getOrNull() ?: return
        if (appUserId > 0) login(appUserId.toString())
    }

    /** Asks the business API for the IM token of [appUserId]; an attempt already running for the same user is kept. */
    fun login(appUserId: String) {
        val id = appUserId.trim().takeIf { it.isNotEmpty() } ?: return
        val attempt = synchronized(this) {
            if (activeGeneration != null && userId == id) return
            userId = id
            (++generation).also { activeGeneration = it }
        }
        val url = ApiEnvironment.Holder.INSTANCE.baseUrl.trimEnd('/') + TOKEN_PATH
        RequestParams.newParams().put("user_id", id)
        PostRequest<Any?>(url).tag("imToken").upJson(RequestParams.jsonBody).execute(ImTokenCallback(attempt, url))
    }

    /** Logs the SDK in with the token of attempt [generation]; the attempt ends when the SDK answers. */
    fun loginWithToken(generation: Int, token: String) {
        scope.launch {
            val result = runCatching { BootstrapDelegate.getTransport().loginWithToken(token) }
                .getOrElse { Result.failure(it) }
            result.onSuccess { Log.i(TAG, "IM login success: generation=$generation, userId=${currentUserId()}") }
                .onFailure { Log.w(TAG, "IM login failed: generation=$generation, userId=${currentUserId()}", it) }
            // The app's IM list and badge follow the user now logged in, not the one before (until a chat event came).
            if (result.isSuccess) ImConversationReadBridge.refreshConversationState()
            finishLoginAttempt(generation)
        }
    }

    /** Ends attempt [generation]; a newer attempt is not touched. */
    fun finishLoginAttempt(generation: Int) {
        synchronized(this) {
            if (activeGeneration == generation) activeGeneration = null
        }
    }
}
