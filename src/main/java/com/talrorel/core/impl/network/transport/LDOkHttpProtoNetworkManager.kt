/*
 * Sends HTTP requests through OkHttp, either as JSON calls (unary) or as multipart form uploads
 * (multipart), and turns every reply into an UploadResult instead of throwing. Each entry point
 * works the same way. It rejects a blank URL, then on the IO dispatcher builds a client with
 * optional per-request timeouts, logs the request, runs the call synchronously, reads the whole
 * body, logs the response and hands it to handleResponse. handleResponse checks HTTP 401 first,
 * then other non-2xx statuses, then the JSON envelope "code" through checkApiCode. Auth failures
 * go to LDNetworkHandlerRegistry.dispatchAuthExpired and publish an AUTH_EXPIRED event, while
 * other failures go to reportRequestFailed. unaryData and multipartData then decode the envelope's
 * "data" field with the shared Gson.
 */
package com.talrorel.core.impl.network.transport

import app.helper.json.JsonHelper
import com.talrorel.core.common.event.AppEvent
import app.chat.failure.LDFailure
import app.events.EventChannel
import app.log.Logger
import com.talrorel.core.impl.network.adapter.IntegerAdapter as IntTypeAdapter
import com.talrorel.core.impl.network.adapter.LongAdapter as LongTypeAdapter
import com.talrorel.core.impl.network.adapter.StringAdapter as StringTypeAdapter
import app.transfer.upload.result.UploadResult
import app.sdk.base.core.network.transport.model.HttpMethod
import app.sdk.base.core.network.transport.model.HttpResponseData
import app.sdk.base.core.network.transport.model.MultipartRequest
import app.sdk.base.core.network.transport.model.UnaryRequest
import app.log.buildLogMessage
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.event.LDSdkEventReason
import com.talrorel.core.common.event.LDSdkEventType
import com.talrorel.core.impl.network.runtime.LDNetworkHandlerRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * OkHttp 协议客户端（内部协议工具）。
 */
internal class LDOkHttpProtoNetworkManager(
    private val baseClient: OkHttpClient = OkHttpClient(),
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(String::class.java, StringTypeAdapter)
        .registerTypeAdapter(Long::class.javaObjectType, LongTypeAdapter)
        .registerTypeAdapter(Int::class.javaObjectType, IntTypeAdapter)
        .create()
) {

    /**
     * Returns status, headers and raw body on success; status, envelope and transport problems all
     * come back as UploadResult.Failure.
     */
    suspend fun unary(request: UnaryRequest): UploadResult<HttpResponseData> {
        // A blank URL fails with REQUEST_URL_REQUIRED before any thread switch, log line or
        // registry report.
        if (request.url.isBlank()) {
            return UploadResult.Failure(
                LDFailure(
                    code = LDSdkError.REQUEST_URL_REQUIRED.code,
                    sdkError = LDSdkError.REQUEST_URL_REQUIRED,
                    rawMessage = JsonHelper.normalizeText(null),
                    detail = JsonHelper.normalizeText(null)
                )
            )
        }
        // Built once, before the IO switch, and attached to every error log for this call; the
        // body in it is cut at 2000 characters.
        val requestDump = formatRequestDump(request)
        // execute() blocks, so the whole call runs on Dispatchers.IO rather than on the caller's
        // dispatcher.
        return withContext(Dispatchers.IO) {
            // Covers building the client and request, the call and handleResponse, so an exception
            // thrown anywhere in them, such as an OkHttp URL it cannot parse, ends in getOrElse as
            // NETWORK_REQUEST_FAILED.
            runCatching {
                // Without per-request timeouts this is baseClient itself; otherwise it is a
                // derived copy.
                val client = buildClient(request.connectTimeoutMs, request.readTimeoutMs, request.writeTimeoutMs)
                val httpRequest = buildRequest(request)
                // costMs measures from here, so it includes formatting the request log as well as
                // the network round trip.
                val startAt = System.currentTimeMillis()
                logNetHttp(formatRequestLog(request))
                // use closes the response once the body bytes are read; a missing body is treated
                // as zero bytes.
                client.newCall(httpRequest).execute().use { response ->
                    val body = response.body?.bytes() ?: ByteArray(0)
                    // The response is logged, with the body cut at 10000 characters, before any
                    // status or envelope check, so failed replies are visible at debug level too.
                    logNetHttp(
                        formatResponseLog(
                            method = request.method.name,
                            url = request.url,
                            code = response.code,
                            body = body,
                            costMs = System.currentTimeMillis() - startAt
                        )
                    )
                    // Its result, Success or Failure, becomes the value of runCatching.
                    handleResponse(
                        requestDump = requestDump,
                        code = response.code,
                        headers = response.headers.toMultimap(),
                        body = body
                    )
                }
            }.getOrElse { error ->
                val failure = buildTransportErrorResult()
                // On the failure path the debug log, the error log with the full stack trace and
                // the registry report run in that order, and the returned failure itself carries
                // no message or detail.
                logNetHttp(
                    buildTransportFailure(
                        method = request.method.name,
                        url = request.url,
                        error = error
                    )
                )
                Logger.error(
                    tag = "NetHttp",
                    msg = formatErrorLog(
                        domain = "transport",
                        requestDump = requestDump,
                        "code" to failure.errorCode,
                        "message" to failure.message,
                        "cause" to error.stackTraceToString()
                    ),
                    error = error
                )
                // Each transport failure is reported to the registry exactly once here.
                LDNetworkHandlerRegistry.reportRequestFailed(
                    errorCode = failure.errorCode,
                    errorMessage = failure.message
                )
                // Becomes the value of withContext and so the result of unary.
                failure
            }
        }
    }

    /**
     * Same flow as unary, but always a POST of a form body; logs and dumps list fields and file
     * sizes and use the label "MULTIPART".
     */
    suspend fun multipart(request: MultipartRequest): UploadResult<HttpResponseData> {
        // A blank URL fails with REQUEST_URL_REQUIRED before any thread switch, log line or
        // registry report.
        if (request.url.isBlank()) {
            return UploadResult.Failure(
                LDFailure(
                    code = LDSdkError.REQUEST_URL_REQUIRED.code,
                    sdkError = LDSdkError.REQUEST_URL_REQUIRED,
                    rawMessage = JsonHelper.normalizeText(null),
                    detail = JsonHelper.normalizeText(null)
                )
            )
        }
        // The dump records file names and sizes but never file bytes.
        val requestDump = formatMultipartDump(request)
        return withContext(Dispatchers.IO) {
            runCatching {
                // Timeouts apply as in unary: a derived client only when at least one is set.
                val client = buildClient(request.connectTimeoutMs, request.readTimeoutMs, request.writeTimeoutMs)
                val httpRequest = buildMultipartRequest(request)
                val startAt = System.currentTimeMillis()
                logNetHttp(formatMultipartLog(request))
                // The body is read fully into memory before the checks in handleResponse.
                client.newCall(httpRequest).execute().use { response ->
                    val body = response.body?.bytes() ?: ByteArray(0)
                    logNetHttp(
                        formatResponseLog(
                            method = "MULTIPART",
                            url = request.url,
                            code = response.code,
                            body = body,
                            costMs = System.currentTimeMillis() - startAt
                        )
                    )
                    handleResponse(
                        requestDump = requestDump,
                        code = response.code,
                        headers = response.headers.toMultimap(),
                        body = body
                    )
                }
            }.getOrElse { error ->
                val failure = buildTransportErrorResult()
                // Failure handling matches unary's, with method labelled "MULTIPART".
                logNetHttp(
                    buildTransportFailure(
                        method = "MULTIPART",
                        url = request.url,
                        error = error
                    )
                )
                Logger.error(
                    tag = "NetHttp",
                    msg = formatErrorLog(
                        domain = "transport",
                        requestDump = requestDump,
                        "code" to failure.errorCode,
                        "message" to failure.message,
                        "cause" to error.stackTraceToString()
                    ),
                    error = error
                )
                // Each transport failure is reported to the registry exactly once here.
                LDNetworkHandlerRegistry.reportRequestFailed(
                    errorCode = failure.errorCode,
                    errorMessage = failure.message
                )
                failure
            }
        }
    }

    /**
     * Failures from unary pass through unchanged; on success the same body is parsed a second time
     * to extract and decode the envelope's "data" field.
     */
    suspend fun <T> unaryData(request: UnaryRequest, type: Type): UploadResult<T> {
        // Failure is used elsewhere without a type argument, so it can be returned directly as
        // UploadResult<T>.
        return when (val response = unary(request)) {
            is UploadResult.Failure -> response
            is UploadResult.Success -> {
                // The dump is rebuilt because unary keeps its own copy local.
                val requestDump = formatRequestDump(request)
                parseApiEnvelopeData(requestDump, response.value.body, type)
            }
        }
    }

    /**
     * Multipart counterpart of unaryData, with the same pass-through of failures and decoding of
     * "data".
     */
    suspend fun <T> multipartData(request: MultipartRequest, type: Type): UploadResult<T> {
        return when (val response = multipart(request)) {
            is UploadResult.Failure -> response
            is UploadResult.Success -> {
                // The dump is rebuilt because multipart keeps its own copy local.
                val requestDump = formatMultipartDump(request)
                parseApiEnvelopeData(requestDump, response.value.body, type)
            }
        }
    }

    /**
     * Returns baseClient when all three timeouts are null. Otherwise newBuilder derives a client
     * that shares baseClient's pool and dispatcher and overrides only the given values. Example:
     * readTimeout = 5000 gives a 5 s read timeout, with connect and write timeouts taken from
     * baseClient.
     */
    private fun buildClient(connectTimeout: Long?, readTimeout: Long?, writeTimeout: Long?): OkHttpClient {
        if (connectTimeout == null && readTimeout == null && writeTimeout == null) {
            return baseClient
        }
        val builder = baseClient.newBuilder()
        if (connectTimeout != null) {
            builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        }
        if (readTimeout != null) {
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        }
        if (writeTimeout != null) {
            builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
        }
        return builder.build()
    }

    /**
     * Builds the OkHttp request from the URL, headers, body bytes and method of a UnaryRequest.
     */
    private fun buildRequest(request: UnaryRequest): Request {
        val builder = Request.Builder().url(request.url)
        // addHeader appends rather than replaces, so headers already on the builder are never
        // dropped.
        request.headers.forEach { (key, value) ->
            builder.addHeader(key, value)
        }
        // The body bytes are sent as-is, labelled as UTF-8 JSON.
        val body = request.body?.let { it.toRequestBody(JSON_MEDIA_TYPE) }
        when (request.method) {
            // GET sends no body, even if one was supplied.
            HttpMethod.GET -> builder.get()
            // OkHttp requires a body for POST and PUT, so a missing body becomes the shared
            // zero-length EMPTY_BODY.
            HttpMethod.POST -> builder.post(body ?: EMPTY_BODY)
            HttpMethod.PUT -> builder.put(body ?: EMPTY_BODY)
            // DELETE is the only method that may go out with no body at all.
            HttpMethod.DELETE -> {
                if (body == null) builder.delete() else builder.delete(body)
            }
        }
        return  builder.build()
    }

    /**
     * Builds a form-data body of the text fields followed by the files, in iteration order, and
     * always posts it.
     */
    private fun buildMultipartRequest(request: MultipartRequest): Request {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        request.fields.forEach { (key, value) ->
            builder.addFormDataPart(key, value)
        }
        request.files.forEach { file ->
            val mediaType = (file.mediaType ?: "application/octet-stream").toMediaTypeOrNull()
            val body = file.bytes.toRequestBody(mediaType)
            builder.addFormDataPart(file.fieldName, file.fileName, body)
        }
        val body = builder.build()
        // Headers are added after the body, with addHeader, so duplicates are kept.
        val requestBuilder = Request.Builder().url(request.url).post(body)
        request.headers.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        return requestBuilder.build()
    }


    /**
     * Checks run in this order: HTTP 401, any other non-2xx status, then the envelope code. Only a
     * 2xx reply whose envelope code is 0, missing or not readable as an int comes back as Success.
     */
    private suspend fun handleResponse(
        requestDump: String,
        code: Int,
        headers: Map<String, List<String>>,
        body: ByteArray
    ): UploadResult<HttpResponseData> {
        // A human-readable message is taken only from a body that starts with "{" and parses as a
        // JSON object; a blank "message" counts as none. Example: 500 with {"message":""} resolves
        // to "HTTP 500".
        val bodyText = body.toString(Charsets.UTF_8).trim()
        val message = if (bodyText.startsWith("{")) {
            runCatching { JsonHelper.parseJson(bodyText).asJsonObject }.getOrNull()
                ?.let { JsonHelper.getStringOr(it, "message", "") }
                ?.ifBlank { null }
        } else {
            null
        }
        // A 401 is not sent to Logger.error or reportRequestFailed. It goes to
        // dispatchAuthExpired, and the handler's return value is published as handled on the
        // AUTH_EXPIRED event.
        if (code == 401) {
            val resolvedMessage = message ?: "HTTP 401"
            val handlerResult = LDNetworkHandlerRegistry.dispatchAuthExpired(code, resolvedMessage)
            EventChannel.publish(
                AppEvent(
                    type = LDSdkEventType.AUTH_EXPIRED,
                    code = code,
                    message = resolvedMessage,
                    failure = LDFailure.create(
                        code = code,
                        detail = "http unauthorized",
                        rawMessage = resolvedMessage
                    ),
                    reason = LDSdkEventReason.AUTH_INVALID,
                    handled = handlerResult
                )
            )
            // The returned failure is built separately from, but with the same fields as, the one
            // in the event.
            return UploadResult.Failure(
                LDFailure.create(
                    code = code,
                    detail = "http unauthorized",
                    rawMessage = resolvedMessage
                )
            )
        }
        // Any other status outside 200..299 is logged, reported to the registry and returned as a
        // failure.
        if (code !in 200..299) {
            val resolvedMessage = message ?: "HTTP $code"
            Logger.error(
                tag = "NetHttp",
                msg = formatErrorLog(
                    domain = "http_status",
                    requestDump = requestDump,
                    "code" to code,
                    "message" to resolvedMessage
                ),
                error = null
            )
            LDNetworkHandlerRegistry.reportRequestFailed(
                errorCode = code,
                errorMessage = resolvedMessage
            )
            // sdkError is looked up only for negative codes, so for a positive HTTP status it
            // stays null.
            return UploadResult.Failure(
                LDFailure(
                    code = code,
                    sdkError = code.takeIf { it < 0 }?.let { sdkCode ->
                        LDSdkError.fromCode(sdkCode)?.takeIf { it != LDSdkError.UNKNOWN }
                    },
                    rawMessage = JsonHelper.normalizeText(resolvedMessage),
                    detail = JsonHelper.normalizeText("http status")
                )
            )
        }
        // Even a 2xx reply can fail here when its JSON envelope carries a non-zero code.
        val apiFailure = checkApiCode(requestDump, body)
        if (apiFailure != null) {
            return apiFailure
        }
        return UploadResult.Success(
            HttpResponseData(
                code = code,
                headers = headers,
                body = body
            )
        )
    }

    /**
     * Reads the envelope {code, message, data}. A missing code, or one that is not readable as an
     * int, counts as 0 (success). On success "data" is decoded into type. Any parse or decode
     * exception becomes RESPONSE_PARSE_FAILED.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> parseApiEnvelopeData(
        requestDump: String,
        body: ByteArray,
        type: Type
    ): UploadResult<T> {
        val bodyText = body.toString(Charsets.UTF_8).trim()
        // Non-object text, including an empty body, fails with RESPONSE_FORMAT_INVALID without
        // logging.
        if (!bodyText.startsWith("{")) {
            return UploadResult.Failure(
                LDFailure(
                    code = LDSdkError.RESPONSE_FORMAT_INVALID.code,
                    sdkError = LDSdkError.RESPONSE_FORMAT_INVALID,
                    rawMessage = JsonHelper.normalizeText(null),
                    detail = JsonHelper.normalizeText(null)
                )
            )
        }
        return try {
            // asJsonObject throws for a JSON array or primitive; the catch below turns that into
            // RESPONSE_PARSE_FAILED.
            val root = JsonHelper.parseJson(bodyText).asJsonObject
            val code = runCatching { root.get("code")?.asInt ?: 0 }.getOrElse { 0 }
            val message = JsonHelper.getStringOr(root, "message", "Api code $code")
            if (code == 0) {
                val data = root.get("data")
                if (data == null || data.isJsonNull) {
                    // An absent or JSON-null "data" yields Success holding null, whatever T is.
                    UploadResult.Success(null as T)
                } else {
                    // Decoding uses the shared Gson with the custom String, Long and Int adapters
                    // registered in the constructor.
                    UploadResult.Success(gson.fromJson<T>(data, type))
                }
            } else {
                Logger.error(
                    tag = "NetHttp",
                    msg = formatErrorLog(
                        domain = "api_envelope",
                        requestDump = requestDump,
                        "code" to code,
                        "message" to message
                    ),
                    error = null
                )
                // Negative codes map to an LDSdkError unless fromCode returns null or UNKNOWN;
                // example: code 5 gives null, and code -3 gives fromCode(-3) if that is known.
                val sdkError = code.takeIf { it < 0 }?.let { sdkCode ->
                    LDSdkError.fromCode(sdkCode)?.takeIf { it != LDSdkError.UNKNOWN }
                }
                // Codes 401 and 1000 are treated as auth expiry: they are dispatched to the
                // handler and published as an event instead of being reported as plain request
                // failures.
                if (code == 401 || code == 1000) {
                    val handlerResult = LDNetworkHandlerRegistry.dispatchAuthExpired(code, message)
                    EventChannel.publish(
                        AppEvent(
                            type = LDSdkEventType.AUTH_EXPIRED,
                            code = code,
                            message = message,
                            failure = LDFailure(
                                code = code,
                                sdkError = sdkError,
                                rawMessage = JsonHelper.normalizeText(message),
                                detail = JsonHelper.normalizeText("api envelope auth expired")
                            ),
                            reason = LDSdkEventReason.AUTH_INVALID,
                            handled = handlerResult
                        )
                    )
                } else {
                    LDNetworkHandlerRegistry.reportRequestFailed(
                        errorCode = code,
                        errorMessage = message
                    )
                }
                // Auth and non-auth codes alike end in the same failure, with detail "api
                // envelope".
                UploadResult.Failure(
                    LDFailure(
                        code = code,
                        sdkError = sdkError,
                        rawMessage = JsonHelper.normalizeText(message),
                        detail = JsonHelper.normalizeText("api envelope")
                    )
                )
            }
        } catch (error: Throwable) {
            // The full stack trace goes into both the error log and the failure detail.
            Logger.error(
                tag = "NetHttp",
                msg = formatErrorLog(
                    domain = "api_parse",
                    requestDump = requestDump,
                    "error" to error.stackTraceToString()
                ),
                error = error
            )
            UploadResult.Failure(
                LDFailure(
                    code = LDSdkError.RESPONSE_PARSE_FAILED.code,
                    sdkError = LDSdkError.RESPONSE_PARSE_FAILED,
                    rawMessage = JsonHelper.normalizeText(null),
                    detail = JsonHelper.normalizeText(error.stackTraceToString())
                )
            )
        }
    }

    /**
     * Returns null, letting the reply through, when the body is not a JSON object, cannot be
     * parsed, has no "code", has a code not readable as an int, or has code 0. Examples:
     * {"code":0} or {"code":"x"} returns null; {"code":1000} takes the auth path; {"code":7} is
     * logged and reported.
     */
    private suspend fun checkApiCode(requestDump: String, body: ByteArray): UploadResult<HttpResponseData>? {
        val bodyText = body.toString(Charsets.UTF_8).trim()
        if (!bodyText.startsWith("{")) {
            return null
        }
        val root = runCatching { JsonHelper.parseJson(bodyText).asJsonObject }.getOrNull() ?: return null
        if (!root.has("code")) {
            return null
        }
        val code = runCatching { root.get("code").asInt }.getOrNull() ?: return null
        if (code == 0) {
            return null
        }
        // "Api code N" is the fallback used when the envelope has no usable message.
        val message = JsonHelper.getStringOr(root, "message", "Api code $code")
        // 401 and 1000 skip Logger.error and reportRequestFailed here; the handler's result is
        // published as handled on the AUTH_EXPIRED event.
        if (code == 401 || code == 1000) {
            val handlerResult = LDNetworkHandlerRegistry.dispatchAuthExpired(code, message)
            EventChannel.publish(
                AppEvent(
                    type = LDSdkEventType.AUTH_EXPIRED,
                    code = code,
                    message = message,
                    failure = LDFailure.create(
                        code = code,
                        detail = "api auth expired",
                        rawMessage = message
                    ),
                    reason = LDSdkEventReason.AUTH_INVALID,
                    handled = handlerResult
                )
            )
            return UploadResult.Failure(
                LDFailure.create(
                    code = code,
                    detail = "api auth expired",
                    rawMessage = message
                )
            )
        }
        Logger.error(
            tag = "NetHttp",
            msg = formatErrorLog(
                domain = "api_code",
                requestDump = requestDump,
                "code" to code,
                "message" to message
            ),
            error = null
        )
        LDNetworkHandlerRegistry.reportRequestFailed(
            errorCode = code,
            errorMessage = message
        )
        // sdkError is set only for negative codes that fromCode maps to something other than
        // UNKNOWN.
        return UploadResult.Failure(
            LDFailure(
                code = code,
                sdkError = code.takeIf { it < 0 }?.let { sdkCode ->
                    LDSdkError.fromCode(sdkCode)?.takeIf { it != LDSdkError.UNKNOWN }
                },
                rawMessage = JsonHelper.normalizeText(message),
                detail = JsonHelper.normalizeText("api code")
            )
        )
    }

    /**
     * All request and response traces go out at debug level under the "NetHttp" tag.
     */
    private fun logNetHttp(message: String) {
        Logger.debug(tag = "NetHttp", msg = message)
    }

    /**
     * The one failure value used for every thrown exception; it carries no message or detail.
     */
    private fun buildTransportErrorResult(): UploadResult.Failure {
        return UploadResult.Failure(
            LDFailure(
                code = LDSdkError.NETWORK_REQUEST_FAILED.code,
                sdkError = LDSdkError.NETWORK_REQUEST_FAILED,
                rawMessage = JsonHelper.normalizeText(null),
                detail = JsonHelper.normalizeText(null)
            )
        )
    }

    /**
     * Formats the debug line for a thrown exception, pairing NETWORK_REQUEST_FAILED's code and
     * diagnostic message with the full stack trace.
     */
    private fun buildTransportFailure(
        method: String,
        url: String,
        error: Throwable
    ): String {
        val sdkError = LDSdkError.NETWORK_REQUEST_FAILED
        return buildLogMessage(
            context = "HTTP_FAIL",
            step = "transport",
            "method" to method,
            "url" to url,
            "code" to sdkError.code,
            "message" to sdkError.diagnosticMessage,
            "cause" to error.stackTraceToString()
        )
    }

    /**
     * Debug trace of a unary request; its body is cut at 10000 characters, against 2000 in the
     * error dump.
     */
    private fun formatRequestLog(request: UnaryRequest): String {
        val sb = StringBuilder()
        sb.append("-> HTTP REQUEST").append('\n')
        sb.append("method: ${request.method}").append('\n')
        sb.append("url: ${request.url}").append('\n')
        sb.append("query:").append('\n')
        // Query parameters are pulled from the URL and serialized so they print as one JSON
        // object.
        val query = gson.toJson(extractQueryParams(request.url))
        sb.append(prettyPrintJson(query)).append('\n')
        sb.append("body:").append('\n')
        sb.append(prettyPrintJson(truncateBody(request.body, maxLength = 10000))).append('\n')
        return sb.toString().trim()
    }

    /**
     * Debug trace of a multipart request; files appear only as field name, file name and byte
     * count.
     */
    private fun formatMultipartLog(request: MultipartRequest): String {
        val sb = StringBuilder()
        sb.append("-> HTTP MULTIPART REQUEST").append('\n')
        sb.append("url: ${request.url}").append('\n')
        sb.append("query:").append('\n')
        val query = gson.toJson(extractQueryParams(request.url))
        sb.append(prettyPrintJson(query)).append('\n')
        sb.append("fields:").append('\n')
        val fields = gson.toJson(request.fields)
        sb.append(prettyPrintJson(fields)).append('\n')
        sb.append("files:").append('\n')
        val files = gson.toJson(request.files.map { file ->
            mapOf(
                "fieldName" to file.fieldName,
                "fileName" to file.fileName,
                "size" to file.bytes.size
            )
        })
        sb.append(prettyPrintJson(files)).append('\n')
        return sb.toString().trim()
    }

    /**
     * Debug trace of a reply; costMs is the elapsed wall-clock time passed in by the caller.
     */
    private fun formatResponseLog(
        method: String,
        url: String,
        code: Int,
        body: ByteArray,
        costMs: Long
    ): String {
        val sb = StringBuilder()
        sb.append("<- HTTP RESPONSE").append('\n')
        sb.append("method: $method").append('\n')
        sb.append("url: $url").append('\n')
        sb.append("code: $code").append('\n')
        sb.append("costMs: $costMs").append('\n')
        sb.append("result:").append('\n')
        sb.append(prettyPrintJson(truncateBody(body, maxLength = 10000))).append('\n')
        return sb.toString().trim()
    }

    /**
     * Shorter request description attached to error logs, with the body cut at 2000 characters.
     */
    private fun formatRequestDump(request: UnaryRequest): String {
        val sb = StringBuilder()
        sb.append("request:").append('\n')
        sb.append("method: ${request.method}").append('\n')
        sb.append("url: ${request.url}").append('\n')
        sb.append("query:").append('\n')
        val query = gson.toJson(extractQueryParams(request.url))
        sb.append(prettyPrintJson(query)).append('\n')
        sb.append("body:").append('\n')
        sb.append(prettyPrintJson(truncateBody(request.body, maxLength = 2000))).append('\n')
        return sb.toString().trim()
    }

    /**
     * Error-log description of a multipart request, listing fields and file sizes but no file
     * contents.
     */
    private fun formatMultipartDump(request: MultipartRequest): String {
        val sb = StringBuilder()
        sb.append("request:").append('\n')
        sb.append("method: MULTIPART").append('\n')
        sb.append("url: ${request.url}").append('\n')
        sb.append("query:").append('\n')
        val query = gson.toJson(extractQueryParams(request.url))
        sb.append(prettyPrintJson(query)).append('\n')
        sb.append("fields:").append('\n')
        val fields = gson.toJson(request.fields)
        sb.append(prettyPrintJson(fields)).append('\n')
        sb.append("files:").append('\n')
        val files = gson.toJson(request.files.map { file ->
            mapOf(
                "fieldName" to file.fieldName,
                "fileName" to file.fileName,
                "size" to file.bytes.size
            )
        })
        sb.append(prettyPrintJson(files)).append('\n')
        return sb.toString().trim()
    }

    /**
     * Blank text becomes "<empty>". Text not starting with "{" or "[" is returned as-is, as is
     * text that fails to parse, such as a body ending in "...(truncated)". Anything else is
     * re-serialized by a new pretty-printing Gson built on each call.
     */
    private fun prettyPrintJson(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            return "<empty>"
        }
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return trimmed
        }
        val jsonElement = runCatching { JsonHelper.parseJson(trimmed) }.getOrNull() ?: return trimmed
        return GsonBuilder()
            .setPrettyPrinting()
            .create()
            .toJson(jsonElement)
    }

    /**
     * Null or zero-length input gives "<empty>", and whitespace-only input gives its byte count.
     * Length is counted in UTF-16 characters. Example: 12000 characters with maxLength 10000
     * yields the first 10000 followed by "...(truncated)".
     */
    private fun truncateBody(body: ByteArray?, maxLength: Int): String {
        if (body == null || body.isEmpty()) {
            return "<empty>"
        }
        val text = body.toString(Charsets.UTF_8).trim()
        if (text.isBlank()) {
            return "<${body.size} bytes>"
        }
        if (text.length <= maxLength) {
            return text
        }
        return text.take(maxLength) + "...(truncated)"
    }

    /**
     * A URL OkHttp cannot parse gives an empty map. Repeated names are joined with commas, so
     * ?a=1&a=2 gives a = "1,2". Names keep the order in which queryParameterNames returns them.
     */
    private fun extractQueryParams(url: String): Map<String, String> {
        val httpUrl = url.toHttpUrlOrNull() ?: return emptyMap()
        val result = LinkedHashMap<String, String>()
        httpUrl.queryParameterNames.forEach { name ->
            val values = httpUrl.queryParameterValues(name)
            result[name] = values.joinToString(",")
        }
        return result
    }

    /**
     * Adds the request dump under the HTTP_FAIL line only when the dump is not blank.
     */
    private fun formatErrorLog(
        domain: String,
        requestDump: String,
        vararg pairs: Pair<String, Any?>
    ): String {
        val base = buildLogMessage(
            context = "HTTP_FAIL",
            step = domain,
            *pairs
        )
        return if (requestDump.isBlank()) base else base + "\n" + requestDump
    }

    /**
     * Shared media type and zero-length body reused by every request that needs them.
     */
    private companion object {
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
        /**
         * A zero-length body has no content to consume, so one instance serves every POST or PUT
         * without a body.
         */
        val EMPTY_BODY: RequestBody = ByteArray(0).toRequestBody(JSON_MEDIA_TYPE)
    }
}
