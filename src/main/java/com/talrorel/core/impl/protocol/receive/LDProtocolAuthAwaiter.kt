/*
 * Matches login and logout requests with their responses by keeping at most one pending deferred
 * result for each and completing it when the matching event arrives on the shared runtime event
 * flow. Callers get a login deferred from newLoginDeferred before sending a login, then pass it to
 * awaitLoginResponse, while awaitLogoutResponse registers and waits in one call. A single
 * listener, started once through ensureStarted, parses response frames into AuthResult values and
 * hands each to whichever waiter is registered at that moment. The reset method cancels both
 * waiters and clears the logout flag.
 */
package com.talrorel.core.impl.protocol.receive

import app.helper.base.parseFrame
import app.log.Logger
import com.talrorel.core.impl.protocol.model.LDProtocolEventType
import app.sdk.core.base.message.session.AuthResult
import app.transfer.model.CoroutineUtils
import com.talrorel.core.impl.protocol.LDProtocolRuntime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 作用：等待登录/登出响应的辅助器
 *
 * 入参：无
 *
 * 出参：无
 */
object LDProtocolAuthAwaiter {
    /**
     * Guards ensureStarted so the event listener is launched at most once for the life of the
     * process.
     */
    private val started = AtomicBoolean(false)
    /**
     * Holds the current login waiter. The listener takes it and sets it to null when a login
     * response arrives, so each response completes at most one waiter.
     */
    val loginDeferred = AtomicReference<CompletableDeferred<AuthResult>?>(null)
    private val logoutDeferred = AtomicReference<CompletableDeferred<AuthResult>?>(null)
    /**
     * True while a logout wait is in progress. It is cleared only when no newer logout waiter has
     * replaced the current one.
     */
    val loggingOut = AtomicBoolean(false)

    /**
     * 作用：注册登录等待
     *
     * 入参：无
     *
     * 出参：登录等待对象
     */
    fun newLoginDeferred(): CompletableDeferred<AuthResult> {
        ensureStarted()
        val deferred = CompletableDeferred<AuthResult>()
        // A new login cancels any earlier pending waiter, so the earlier caller's await fails with
        // cancellation and only the newest login receives the response.
        loginDeferred.getAndSet(deferred)?.cancel()
        return deferred
    }

    /**
     * 作用：等待登录响应
     *
     * 入参：deferred/timeoutMs
     *
     * 出参：登录响应或空
     */
    suspend fun awaitLoginResponse(
        deferred: CompletableDeferred<AuthResult>,
        timeoutMs: Long
    ): AuthResult? {
        Logger.info(
            "LDProtocolAuthAwaiter",
            CoroutineUtils.formatEvent(
                "LOGIN_FLOW",
                "awaiter_start",
                "timeoutMs" to timeoutMs
            )
        )
        val response = try {
            // Returns null if nothing completes the deferred in time. For example, a timeoutMs of
            // 5000 with no login response yields null after five seconds.
            withTimeoutOrNull(timeoutMs) { deferred.await() }
        } finally {
            // Clears the slot only if it still holds this deferred, so a newer login registered
            // meanwhile is not dropped.
            loginDeferred.compareAndSet(deferred, null)
        }
        if (response == null) {
            Logger.warn(
                "LDProtocolAuthAwaiter",
                CoroutineUtils.formatEvent(
                    "LOGIN_FLOW",
                    "awaiter_timeout",
                    "timeoutMs" to timeoutMs
                ),
                null
            )
        } else {
            Logger.info(
                "LDProtocolAuthAwaiter",
                CoroutineUtils.formatEvent(
                    "LOGIN_FLOW",
                    "awaiter_finish",
                    "success" to response.success,
                    "code" to (response.code ?: 0),
                    "userId" to (response.userId ?: "")
                )
            )
        }
        return response
    }

    /**
     * 作用：等待登出响应
     *
     * 入参：timeoutMs
     *
     * 出参：登出响应或空
     */
    suspend fun awaitLogoutResponse(timeoutMs: Long): AuthResult? {
        ensureStarted()
        val deferred = CompletableDeferred<AuthResult>()
        // Like login, a newer logout cancels the pending one.
        logoutDeferred.getAndSet(deferred)?.cancel()
        loggingOut.set(true)
        return try {
            withTimeoutOrNull(timeoutMs) { deferred.await() }
        } finally {
            logoutDeferred.compareAndSet(deferred, null)
            // A newer awaitLogoutResponse may have swapped in its own deferred. In that case the
            // flag stays true for that newer wait.
            if (logoutDeferred.get() == null) {
                loggingOut.set(false)
            }
        }
    }

    /**
     * 作用：清理等待状态
     *
     * 入参：无
     *
     * 出参：无
     */
    fun reset() {
        // Cancelling instead of just dropping the waiters wakes any suspended awaiters
        // immediately.
        loginDeferred.getAndSet(null)?.cancel()
        logoutDeferred.getAndSet(null)?.cancel()
        loggingOut.set(false)
    }

    /**
     * 作用：确保监听启动
     *
     * 入参：无
     *
     * 出参：无
     */
    fun ensureStarted() {
        // The first caller flips the flag and launches the listener. Every later caller returns
        // here.
        if (!started.compareAndSet(false, true)) {
            return
        }
        // Undispatched: the collector subscribes before this returns, so the first login's response
        // (the flow keeps none for late subscribers) cannot arrive before anyone listens.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            LDProtocolRuntime.incomingEvents.asSharedFlow()
                .collect { event ->
                    when (event.type) {
                        LDProtocolEventType.LOGIN_RESPONSE -> {
                            // Build the login result from the parsed frame
                            val frame = parseFrame(event.payload)
                            // A frame that fails to parse produces no result, so the waiter is
                            // left pending until its timeout.
                            val response = if (frame == null) {
                                null
                            } else {
                                val login = frame.body.loginResponse
                                val user = login.user
                                // Blank strings and a zero code are turned into null. For example,
                                // header code 0 gives a null code, which the log then prints as 0.
                                val sessionId = user.sessionId.takeIf { it.isNotBlank() }
                                AuthResult(
                                    login.success,
                                    frame.body.header.code.takeIf { it != 0 },
                                    sessionId,
                                    sessionId,
                                    user.userId.takeIf { it.isNotBlank() },
                                    user.nickname.takeIf { it.isNotBlank() },
                                    user.avatar.takeIf { it.isNotBlank() }
                                )
                            }
                            if (response != null) {
                                Logger.info(
                                    "LDProtocolAuthAwaiter",
                                    CoroutineUtils.formatEvent(
                                        "LOGIN_FLOW",
                                        "login_response_event",
                                        "success" to response.success,
                                        "code" to (response.code ?: 0),
                                        "userId" to (response.userId ?: "")
                                    )
                                )
                                // Completes the waiter only if one is registered. A response that
                                // arrives with no pending login is logged and discarded.
                                loginDeferred.getAndSet(null)?.complete(response)
                            }
                        }
                        LDProtocolEventType.LOGOUT_RESPONSE -> {
                            // Build the logout result from the parsed frame
                            val frame = parseFrame(event.payload)
                            val response = if (frame == null) {
                                null
                            } else {
                                // The same non-blank message fills both the third AuthResult
                                // argument and reason.
                                val message = frame.body.logoutResponse.message.takeIf { it.isNotBlank() }
                                AuthResult(
                                    frame.body.header.success,
                                    frame.body.header.code.takeIf { it != 0 },
                                    message,
                                    reason = message,
                                    reasonCode = frame.body.logoutResponse.reasonCode
                                )
                            }
                            if (response != null) {
                                // Like login, this hands the response to at most one logout waiter
                                // and drops it when none is waiting.
                                logoutDeferred.getAndSet(null)?.complete(response)
                            }
                        }
                        else -> Unit
                    }
                }
        }
    }

    /**
     * 作用：Awaiter 内部协程作用域
     *
     * 入参：无
     *
     * 出参：无
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
