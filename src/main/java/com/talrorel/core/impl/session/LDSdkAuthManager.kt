/*
 * Runs the IM login and logout handshakes over the WebSocket long connection. loginWithToken pulls
 * a user id out of the token and preloads that user's stored cursors. It then connects or reuses
 * the socket, sends the auth packet and waits for a reply whose user id must match; any failure
 * rolls back the auth state and the stored user id. loginInternal re-authenticates on the current
 * connection with the stored token and session user, and publishes AUTH_EXPIRED when it fails.
 * Both logins share one mutex, the token kept in AppInfo, the cursor holders and
 * LDProtocolAuthAwaiter's login deferred; requestLogout sends a logout request and maps the
 * awaited reply to a result.
 */
package com.talrorel.core.impl.session

import android.util.Base64
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.IMMessage
import com.letu.solutions.model.netty.v2.protobuf.common.Common.DevicePlatform
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.event.LDSdkEventReason
import com.talrorel.core.common.event.LDSdkEventType
import com.talrorel.core.impl.protocol.connection.LDConnectionState
import com.talrorel.core.impl.protocol.connection.LDWsLongConnectionManager
import com.talrorel.core.impl.protocol.receive.LDProtocolAuthAwaiter
import com.talrorel.core.impl.storage.message.migration.LDLegacyDataMigrator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.MessageHeader
import com.letu.solutions.model.netty.v2.protobuf.IMProtocol.LogoutRequest
import app.chat.failure.LDFailure
import com.talrorel.core.common.event.AppEvent
import app.transfer.upload.result.UploadResult
import com.talrorel.core.impl.network.session.AppInfo
import app.events.EventChannel
import app.log.Logger
import app.im.protocol.encode.DefaultMessageCodec
import app.sdk.core.base.message.session.AuthResult
import app.im.cursor.CursorStore
import app.sdk.core.internal.session.CursorHolder
import app.sdk.core.internal.session.SessionUserStore
import app.sdk.core.internal.storage.local.cursor.CursorData
import app.store.state.MessageStorageRegistry
import app.log.buildLogMessage
import app.util.ContactHelper
import java.util.UUID

internal object LDSdkAuthManager {
    /**
     * Bounds each wait for a login reply, in both login paths, and is also reused as the wait for
     * the logout reply.
     */
    private const val LOGIN_TIMEOUT_MS = 10_000L

    /**
     * Snapshot of the session taken before an attempt changes anything, so that finishLoginFailure
     * can put it back.
     */
    private data class LoginAttemptRollback(
        val authState: LDSdkAuthState,
        val scopedUserId: String?,
    )

    /**
     * Shared by loginWithToken and loginInternal, so that two logins never interleave their writes
     * to the stored token, the cursors or the login deferred; requestLogout does not take it.
     */
    private val loginMutex = Mutex()

    /**
     * Every failure after the token has been stored comes through here: it clears the stored
     * token, optionally disconnects, restores the auth state from the rollback, logs, and builds
     * the failure result.
     */
    private fun finishLoginFailure(
        reason: String,
        error: LDSdkError,
        code: Int? = null,
        message: String? = null,
        cleanupConnection: Boolean,
        logAsTimeout: Boolean = false,
        extraDetail: String = "",
        rollback: LoginAttemptRollback
    ): UploadResult.Failure {
        /**
         * Clears the token that the attempt stored through setScopedUserId before it began.
         */
        setScopedUserId(null)
        /**
         * Callers pass true once a connection has carried an auth exchange that went wrong, and
         * false when sending or connecting already failed.
         */
        if (cleanupConnection) {
            LDWsLongConnectionManager.disconnect()
        }

        // Restore the previous local session only when it still has a usable user id.
        val previousUserId = rollback.scopedUserId?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * Worked case: a previous state of ONLINE with scoped id " u1 " trims to "u1" and gives
         * LOCAL_READY with SessionUserStore set to "u1". ONLINE with a blank id, or any other
         * previous state, gives NONE and a null user.
         */
        val nextAuthState = when (rollback.authState) {
            LDSdkAuthState.LOCAL_READY,
            LDSdkAuthState.ONLINE -> {
                if (previousUserId != null) {
                    LDSdkAuthState.LOCAL_READY
                } else {
                    LDSdkAuthState.NONE
                }
            }

            else -> LDSdkAuthState.NONE
        }
        /**
         * Keeps SessionUserStore consistent with the restored state: a null user goes with NONE,
         * and the previous id goes with LOCAL_READY.
         */
        if (nextAuthState == LDSdkAuthState.NONE) {
            SessionUserStore.setUserId(null)
        } else {
            SessionUserStore.setUserId(previousUserId)
        }
        LDSdkSessionCoordinator.authState.value = nextAuthState

        /**
         * The raw message prefers the detail text; for example, extraDetail "state=X" wins, while
         * a blank detail falls back to the reason key.
         */
        val safeMessage = extraDetail.takeUnless { it.isBlank() }
            ?: reason
        /**
         * The timeout variant also records whether the socket was still connected when the wait
         * ran out.
         */
        val logMessage = if (logAsTimeout) {
            buildLogMessage(
                context = "LOGIN_FLOW",
                step = "timeout",
                "reason" to reason,
                "connected" to LDWsLongConnectionManager.isConnected(),
                "detail" to extraDetail
            )
        } else {
            buildLogMessage(
                context = "LOGIN_FLOW",
                step = "fail",
                "reason" to reason,
                "detail" to extraDetail
            )
        }
        Logger.warn("LDSdkAuthManager", logMessage)
        /**
         * An explicit code from the server reply overrides the error's default code.
         */
        return UploadResult.Failure(
            failure = LDFailure(
                code = code ?: error.code,
                sdkError = error,
                detail = message,
                rawMessage = safeMessage
            )
        )
    }

    /**
     * Builds a failure without touching any session state, for checks that fail before the login
     * has stored the token or changed the auth state.
     */
    private fun buildFailure(
        error: LDSdkError,
        code: Int = error.code,
        message: String? = null
    ): UploadResult.Failure {
        return UploadResult.Failure(
            failure = LDFailure(
                code = code,
                sdkError = error,
                detail = message,
                rawMessage = null
            )
        )
    }

    // True for the connection states at which the login stops waiting.
    fun isConnectedState(state: LDConnectionState): Boolean {
        // Matches on ordinal, so reordering or inserting LDConnectionState constants changes which
        // states end the wait.
        return when (state.ordinal) {
            0, 2, 4, 6 -> true
            else -> false
        }
    }

    /**
     * A null return means the login may go on to await its reply; a non-null return is an already
     * rolled-back failure.
     */
    private suspend fun sendLoginRequestIfNeeded(
        token: String,
        rollback: LoginAttemptRollback
    ): UploadResult<String>? {
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage(
                "LOGIN_FLOW",
                "prepare",
                "connected" to LDWsLongConnectionManager.isConnected()
            )
        )
        // Reuses an open socket and sends the auth packet at once; only a failed send counts as
        // failure here.
        if (LDWsLongConnectionManager.isConnected()) {
            val sent = LDWsLongConnectionManager.sendPayload(DefaultMessageCodec.buildAuthMessage(token))
            Logger.info(
                tag = "LDSdkAuthManager",
                msg = buildLogMessage(
                    "LOGIN_FLOW",
                    "send_login_packet",
                    "onConnected" to true,
                    "sent" to sent
                )
            )
            // When the send fails, the connection is left open because it never carried an auth
            // exchange.
            return if (sent) {
                null
            } else {
                finishLoginFailure(
                    reason = "login_request_send_failed",
                    error = LDSdkError.LOGIN_REQUEST_SEND_FAILED,
                    message = "登录请求发送失败",
                    cleanupConnection = false,
                    rollback = rollback
                )
            }
        }
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage("LOGIN_FLOW", "connect_request")
        )
        // Cancels any pending reconnect before a fresh connect with retries reset, so that two
        // connection attempts do not race.
        LDWsLongConnectionManager.reconnectJob.getAndSet(null)?.cancel()
        LDWsLongConnectionManager.connect(resetRetry = true)
        // Uses the current state when it already ends the wait, and otherwise suspends until one
        // does; this wait has no timeout of its own.
        val state = LDWsLongConnectionManager.observeState().value.takeIf(::isConnectedState)
            ?: LDWsLongConnectionManager.observeState().first { isConnectedState(it) }
        // Of the states that end the wait, only CONNECTED lets the login go on; on this path the
        // method sends no auth packet itself.
        if (state == LDConnectionState.CONNECTED) {
            return null
        }
        // Any other state that ends the wait is reported with its name in the detail text.
        return finishLoginFailure(
            reason = "login_connection_failed",
            error = LDSdkError.LOGIN_CONNECTION_FAILED,
            message = "登录连接失败",
            cleanupConnection = false,
            extraDetail = "state=$state",
            rollback = rollback
        )
    }

    /**
     * Loads the target user's persisted sync cursors into the in-memory holders before the auth
     * packet is built.
     */
    private suspend fun preloadLoginCursor(userId: String?) {
        // Falls back to the current session user when the argument is blank; when neither exists,
        // nothing is loaded.
        val targetUserId = userId?.trim()?.takeIf { it.isNotEmpty() }
            ?: LDSdkSessionCoordinator.getSessionUserId()
            ?: return
        // Runs the legacy migration before opening the repository, so that the snapshot read next
        // can include migrated data.
        LDLegacyDataMigrator.migrateLegacyData(targetUserId)
        val repository = MessageStorageRegistry.getChatRepository(targetUserId)
        val snapshot = repository.readLoginCursorSnapshot()
        // Clamp stored cursors to their "unset" floor before publishing them.
        CursorHolder.cursorData.set(
            CursorData(
                msgSeq = snapshot.msgSeq.coerceAtLeast(-1L),
                notiSeq = snapshot.notiSeq.coerceAtLeast(-1L),
                notiTs = snapshot.notiTs.coerceAtLeast(0L),
                cmdSeq = snapshot.cmdSeq.coerceAtLeast(-1L)
            )
        )
        // The auth packet reads CursorStore: the message cursor travels as lastSeq (only msgSeq has a
        // counterpart there).
        CursorStore.cursorRef.set(CursorStore.cursorRef.get().copy(lastSeq = snapshot.msgSeq.coerceAtLeast(0L)))
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage(
                "LOGIN_FLOW",
                "cursor_loaded",
                "userId" to targetUserId,
                "msgSeq" to snapshot.msgSeq,
                "cmdSeq" to snapshot.cmdSeq,
                "notiSeq" to snapshot.notiSeq,
                "notiTs" to snapshot.notiTs
            )
        )
    }
    /**
     * Only attempted on a live connection; each failure kind maps to its own LDSdkError, and the
     * session state is left unchanged.
     */
    suspend fun requestLogout(): UploadResult<Unit> {
        if (!LDWsLongConnectionManager.isConnected()) {
            return buildFailure(LDSdkError.CONNECTION_UNAVAILABLE)
        }
        // Each request gets a fresh random message id and the send time as its header.
        val requestAt = System.currentTimeMillis()
        val header = MessageHeader.newBuilder()
            .setMessageId(UUID.randomUUID().toString())
            .setTimestamp(requestAt)
            .build()
        val req = LogoutRequest.newBuilder()
            .setClientType(DevicePlatform.MOBILE.number)
            .build()
        val packet = IMMessage.newBuilder()
            .setHeader(header)
            .setLogoutRequest(req)
            .build()
            .toByteArray()
        val sent = LDWsLongConnectionManager.sendPayload(packet)
        if (!sent) {
            return buildFailure(LDSdkError.LOGOUT_REQUEST_SEND_FAILED)
        }
        // A null from the awaiter means no reply came within LOGIN_TIMEOUT_MS.
        val resp = LDProtocolAuthAwaiter.awaitLogoutResponse(LOGIN_TIMEOUT_MS)
            ?: return buildFailure(LDSdkError.LOGOUT_RESPONSE_TIMEOUT)
        // A server refusal keeps the server's code and message; without a code, the default
        // LOGOUT_FAILED code is used.
        if (!resp.success) {
            return buildFailure(
                error = LDSdkError.LOGOUT_FAILED,
                code = resp.code ?: LDSdkError.LOGOUT_FAILED.code,
                message = resp.message
            )
        }
        return UploadResult.Success(Unit)
    }

    /**
     * Checks the login reply in a fixed order: timeout, refusal, missing user id, then user id
     * mismatch. The first check that fails rolls back and disconnects, then returns null.
     */
    private suspend fun awaitLoginUserId(
        parsedUserId: String,
        deferred: CompletableDeferred<AuthResult>,
        rollback: LoginAttemptRollback
    ): String? {
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage("LOGIN_FLOW", "await_login_response")
        )
        val response = LDProtocolAuthAwaiter.awaitLoginResponse(deferred, LOGIN_TIMEOUT_MS)
        if (response == null) {
            finishLoginFailure(
                reason = "login_response_timeout",
                error = LDSdkError.LOGIN_RESPONSE_TIMEOUT,
                message = "登录响应超时",
                cleanupConnection = true,
                logAsTimeout = true,
                rollback = rollback
            )
            return null
        }
        if (!response.success) {
            finishLoginFailure(
                reason = "login_response_failed",
                error = LDSdkError.LOGIN_FAILED,
                code = response.code,
                message = response.message,
                cleanupConnection = true,
                extraDetail = "code=${response.code ?: 0} message=${response.message ?: ""}",
                rollback = rollback
            )
            return null
        }
        // Both sides are compared after trimming, so that a reply id of " 42 " matches a parsed id
        // of "42".
        val responseUserId = response.userId?.trim()?.takeIf { it.isNotEmpty() }
        if (responseUserId == null) {
            finishLoginFailure(
                reason = "login_response_missing_user_id",
                error = LDSdkError.LOGIN_RESPONSE_USER_MISSING,
                message = "登录响应缺少用户信息",
                cleanupConnection = true,
                rollback = rollback
            )
            return null
        }
        if (responseUserId != parsedUserId) {
            finishLoginFailure(
                reason = "login_user_id_mismatch",
                error = LDSdkError.LOGIN_USER_MISMATCH,
                message = "登录用户信息不一致",
                cleanupConnection = true,
                extraDetail = "parsedUserId=$parsedUserId responseUserId=$responseUserId",
                rollback = rollback
            )
            return null
        }
        // The session id is stored only after every check has passed.
        LDSdkSessionCoordinator.sessionId.set(response.sessionId)
        return parsedUserId
    }

    /**
     * Public entry point; it waits for any login already holding loginMutex before starting.
     */
    suspend fun loginWithToken(tokenInput: String): UploadResult<String> {
        return loginMutex.withLock {
            loginWithTokenLocked(tokenInput)
        }
    }

    /**
     * The steps run in this order: parse the user id, preload the cursors, take the rollback,
     * store the token, begin authentication, create the deferred, send, then await the reply.
     */
    private suspend fun loginWithTokenLocked(tokenInput: String): UploadResult<String> {
        val token = tokenInput.trim()
        if (token.isEmpty()) {
            return buildFailure(LDSdkError.LOGIN_TOKEN_REQUIRED)
        }
        // Try the JWT payload first, then the raw token, then the token as plain Base64.
        val userId = token.takeIf { it.isNotEmpty() }
            ?.let { tokenPayload ->
                val jwtPayload = tokenPayload.split('.').getOrNull(1)
                    ?.let { payload ->
                        val padding = "=".repeat((4 - payload.length % 4) % 4)
                        // Restores the Base64 padding that JWT segments drop; a 10-character
                        // payload gets "==" (10 % 4 = 2, 4 - 2 = 2), and a 12-character one gets
                        // none.
                        payload + padding
                    }
                // Decode errors become null through runCatching, so that a malformed segment moves
                // on to the next parser instead of throwing.
                val base64UrlParsed = jwtPayload
                    ?.let { payload ->
                        runCatching { Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP) }.getOrNull()
                    }
                    ?.toString(Charsets.UTF_8)
                // The first parser to return non-null wins: decoded JWT payload as JSON, then the
                // raw token as JSON, as key-value text, or by its token field.
                base64UrlParsed?.let(LDSdkTokenUserIdParser::parseJson)
                    ?: LDSdkTokenUserIdParser.parseJson(tokenPayload)
                    ?: LDSdkTokenUserIdParser.parseKeyValue(tokenPayload)
                    ?: LDSdkTokenUserIdParser.parseTokenField(tokenPayload)
                    ?: run {
                        // Last resort: the whole token is padded the same way and decoded as
                        // standard Base64, and then the three parsers are tried on the decoded
                        // text.
                        val fallbackPayload = tokenPayload.let { payload ->
                            val padding = "=".repeat((4 - payload.length % 4) % 4)
                            payload + padding
                        }
                        val base64DefaultParsed = runCatching {
                            Base64.decode(fallbackPayload, Base64.DEFAULT)
                        }.getOrNull()?.toString(Charsets.UTF_8)
                        base64DefaultParsed?.let { parsed ->
                            LDSdkTokenUserIdParser.parseJson(parsed)
                                ?: LDSdkTokenUserIdParser.parseKeyValue(parsed)
                                ?: LDSdkTokenUserIdParser.parseTokenField(parsed)
                        }
                    }
            }
        // A token whose user id cannot be parsed is rejected before any state changes.
        if (userId == null) {
            return buildFailure(LDSdkError.LOGIN_TOKEN_USER_MISSING)
        }
        // Only a few leading and trailing characters of the token are logged.
        val maskedToken = when {
            token.isBlank() -> "<empty>"
            // For example, "abcdef" logs as "ab***f" and "abcdefghij" as "abcd***ghij".
            token.length <= 8 -> token.take(2) + "***" + token.takeLast(1)
            else -> token.take(4) + "***" + token.takeLast(4)
        }
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage(
                "LOGIN_FLOW",
                "start",
                "userId" to userId,
                "token" to maskedToken,
                "timeoutMs" to LOGIN_TIMEOUT_MS
            )
        )
        preloadLoginCursor(userId)
        // Taken before this attempt calls setScopedUserId and beginAuthentication, so that a
        // rollback restores what the session held beforehand.
        val rollback = LoginAttemptRollback(
            authState = LDSdkSessionCoordinator.authState.value,
            scopedUserId = LDSdkSessionCoordinator.getSessionUserId()
        )
        // The token is stored through setScopedUserId, which writes it to AppInfo;
        // finishLoginFailure clears it again.
        setScopedUserId(token)
        LDSdkSessionCoordinator.beginAuthentication(userId)
        // Created before the send so that the reply has a deferred to complete.
        val deferred = LDProtocolAuthAwaiter.newLoginDeferred()
        val failure = sendLoginRequestIfNeeded(token, rollback)
        if (failure != null) {
            // Clears the shared slot only if it still holds this attempt's deferred, so that a
            // deferred from another attempt is never dropped.
            if (LDProtocolAuthAwaiter.loginDeferred.compareAndSet(deferred, null)) {
                deferred.cancel()
            }
            return failure
        }
        // A null here means awaitLoginUserId has already rolled back; the caller then returns a
        // plain LOGIN_FAILED result.
        val verifiedUserId = awaitLoginUserId(userId, deferred, rollback)
            ?: return buildFailure(LDSdkError.LOGIN_FAILED)
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage("LOGIN_FLOW", "success", "userId" to verifiedUserId)
        )
        return UploadResult.Success(verifiedUserId)
    }

    /**
     * Re-login with stored credentials; it uses the same mutex as loginWithToken, so the two never
     * overlap.
     */
    internal suspend fun loginInternal(): UploadResult<String> {
        return loginMutex.withLock {
            loginInternalLocked()
        }
    }

    /**
     * Unlike loginWithToken, it neither reconnects nor rolls back; failures are signalled through
     * emitAuthExpired.
     */
    private suspend fun loginInternalLocked(): UploadResult<String> {
        val token = AppInfo.token()?.trim().orEmpty()
        if (token.isEmpty()) {
            return buildFailure(LDSdkError.LOGIN_TOKEN_REQUIRED)
        }
        // Needs an existing session user; this path never parses the token.
        val userId = LDSdkSessionCoordinator.getSessionUserId()
            ?: return buildFailure(LDSdkError.LOGIN_LOCAL_USER_MISSING)
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage("LOGIN_FLOW", "internal_start", "userId" to userId)
        )
        preloadLoginCursor(userId)
        LDSdkSessionCoordinator.beginAuthentication(userId)
        val deferred = LDProtocolAuthAwaiter.newLoginDeferred()
        // Sends on whatever connection exists, with no prior isConnected check.
        val sent = LDWsLongConnectionManager.sendPayload(DefaultMessageCodec.buildAuthMessage(token))
        if (!sent) {
            if (LDProtocolAuthAwaiter.loginDeferred.compareAndSet(deferred, null)) {
                deferred.cancel()
            }
            Logger.warn(
                tag = "LDSdkAuthManager",
                msg = buildLogMessage("LOGIN_FLOW", "internal_send_failed")
            )
            // A failed send is treated as an expired session so that listeners can react.
            LDSdkAuthManager.emitAuthExpired("internal login send failed")
            return buildFailure(LDSdkError.LOGIN_REQUEST_SEND_FAILED)
        }
        val response = LDProtocolAuthAwaiter.awaitLoginResponse(deferred, LOGIN_TIMEOUT_MS)
        if (response == null) {
            Logger.warn(
                tag = "LDSdkAuthManager",
                msg = buildLogMessage("LOGIN_FLOW", "internal_timeout")
            )
            LDSdkAuthManager.emitAuthExpired("internal login response timeout")
            return buildFailure(LDSdkError.LOGIN_RESPONSE_TIMEOUT)
        }
        if (!response.success) {
            Logger.warn(
                tag = "LDSdkAuthManager",
                msg = buildLogMessage(
                    "LOGIN_FLOW",
                    "internal_failed",
                    "code" to (response.code ?: 0),
                    "message" to (response.message ?: "")
                )
            )
            // Only a server refusal clears the stored token; a send failure or a timeout keeps it
            // for a later retry.
            setScopedUserId(null)
            LDSdkAuthManager.emitAuthExpired(response.message ?: "internal login failed")
            return buildFailure(
                error = LDSdkError.LOGIN_FAILED,
                code = response.code ?: LDSdkError.LOGIN_FAILED.code,
                message = response.message
            )
        }
        val responseUserId = response.userId?.trim()?.takeIf { it.isNotEmpty() }
        // The reply's trimmed user id is preferred, and the local session user is used when the
        // reply has none.
        val resolvedUserId = responseUserId ?: userId
        LDSdkSessionCoordinator.sessionId.set(response.sessionId)
        // Successful re-logins are reported to the session coordinator with the resolved id.
        LDSdkSessionCoordinator.onLoginSucceeded(resolvedUserId)
        Logger.info(
            tag = "LDSdkAuthManager",
            msg = buildLogMessage("LOGIN_FLOW", "internal_success", "userId" to resolvedUserId)
        )
        return UploadResult.Success(resolvedUserId)
    }

    /**
     * Whatever value is passed becomes AppInfo's token, and null clears it.
     */
    fun setScopedUserId(scopedUserId: String?) {
        AppInfo.setToken(scopedUserId)
    }

    /**
     * Refreshes the auth state before publishing, so that listeners handling AUTH_EXPIRED already
     * see the updated state.
     */
    fun emitAuthExpired(reason: String) {
        LDSdkSessionCoordinator.refreshAuthState()
        // Every expiry event carries AUTH_NOT_ONLINE regardless of the reason text, and the reason
        // itself goes through ContactHelper.normalizeMessage as the raw message.
        val error = LDSdkError.AUTH_NOT_ONLINE
        EventChannel.publish(
            AppEvent(
                type = LDSdkEventType.AUTH_EXPIRED,
                message = reason,
                failure = LDFailure(
                    code = error.code,
                    sdkError = error,
                    detail = ContactHelper.normalizeMessage(null),
                    rawMessage = ContactHelper.normalizeMessage(reason)
                ),
                reason = LDSdkEventReason.AUTH_INVALID,
                handled = false
            )
        )
    }
}
