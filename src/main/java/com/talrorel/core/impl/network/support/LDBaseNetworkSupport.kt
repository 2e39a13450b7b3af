/*
 * Builds and sends the SDK's signed HTTP requests. get and post each first run preflightAuthCheck,
 * then build the URL with buildUrl and the headers with buildHeaders from the same parameters, and
 * hand a TransportRequest to the shared networkManager, asking it to decode the envelope's data
 * type. Headers carry an MD5 signature over query, body, timestamp and a signing key, plus an
 * AES-encrypted copy of the same timestamp. Configuration, token and device id are read from
 * AppInfo on each call, so changes there apply to the next request.
 */
package com.talrorel.core.impl.network.support

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.chat.failure.LDFailure
import com.talrorel.core.impl.network.BaseResponse
import com.talrorel.core.common.error.LDSdkError
import com.talrorel.core.common.event.AppEvent
import com.talrorel.core.common.event.LDSdkEventReason
import com.talrorel.core.common.event.LDSdkEventType
import app.events.EventChannel
import app.net.ApiConfig
import app.net.Storage
import com.talrorel.core.impl.network.adapter.IntegerAdapter
import com.talrorel.core.impl.network.adapter.LongAdapter
import com.talrorel.core.impl.network.adapter.StringAdapter
import app.sdk.base.core.network.transport.model.HttpMethod as LDHttpMethod
import app.transfer.upload.result.UploadResult
import com.talrorel.core.impl.network.session.AppInfo
import com.talrorel.core.impl.network.transport.LDOkHttpProtoNetworkManager
import app.sdk.base.core.network.transport.model.UnaryRequest as TransportRequest
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 网络配置基类：提供公共 URL/Header/加密构造能力。
 */
open class LDBaseNetworkSupport {
    @PublishedApi
    internal val networkManager: LDOkHttpProtoNetworkManager = LDOkHttpProtoNetworkManager()

    /**
     * The adapters are keyed by the boxed Long and Integer classes, so they apply to those boxed
     * types; POST bodies are serialized with this instance.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(String::class.java, StringAdapter)
        .registerTypeAdapter(Long::class.javaObjectType, LongAdapter)
        .registerTypeAdapter(Int::class.javaObjectType, IntegerAdapter)
        .create()

    /** 通用 query 参数（空值字段等） */
    fun buildCommonParams(
        needExtendDataNull: Boolean = true,
        needAcceptLanguage: Boolean = false,
    ): MutableMap<String, String> {
        // A new map is built on each call, so callers may add to it. Example: both flags true
        // gives extendData plus acceptLanguage set to a tag such as en-US from the default locale.
        return mutableMapOf<String, String>().apply {
            if (needExtendDataNull) {
                put("extendData", "")
            }
            if (needAcceptLanguage) {
                put("acceptLanguage", Locale.getDefault().toLanguageTag())
            }
        }
    }

    /** 组装公共 Header：签名、时间戳、加密时间戳等 */
    fun buildHeaders(
        queryParams: Map<String, Any>,
        requestBody: ByteArray?,
        extraHeaders: Map<String, String>,
    ): Map<String, String> {
        val config = AppInfo.networkConfig()
        val token = AppInfo.token()
        // 预计算时间戳，签名与加密时间戳复用同一值。
        val timestamp = System.currentTimeMillis().toString()
        // Values are turned into strings but not URL-encoded here, so the signature covers raw
        // values while buildUrl sends encoded ones; entries keep the map's iteration order, e.g.
        // {a=1, b=x y} signs as a=1&b=x y.
        val encodeParams = queryParams.mapValues { it.value.toString() }
        val querySign = if (encodeParams.isEmpty()) {
            ""
        } else {
            encodeParams.entries.joinToString("&") { "${it.key}=${it.value}" }
        }
        val requestStr = requestBody?.toString(Charsets.UTF_8).orEmpty()
        // The signed string is the query, then the body text, then the timestamp, then the signing
        // key; get passes no body and post passes no query parameters, so usually only one of the
        // first two is present.
        val signValue = querySign + requestStr + timestamp + LDNetworkHeaderSigner.signKey
        val md5Bytes = if (signValue.isEmpty()) {
            null
        } else try {
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(signValue.toByteArray(Charsets.UTF_8))
            md5.digest()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        }

        // Each digest byte becomes two lowercase hex digits, giving 32 characters; a missing
        // digest leaves sign empty.
        val md5Hex = md5Bytes?.joinToString("") { "%02x".format(it) }.orEmpty()
        val sign = md5Hex.lowercase(Locale.getDefault())

        val deviceId = AppInfo.deviceId()
        val codeChannel = config.codeChannel

        // AES/ECB/NoPadding + 显式零填充；加密失败时回退为明文时间戳
        val envTimestamps = runCatching {
            val key = LDNetworkHeaderSigner.timestampKey.toByteArray(Charsets.UTF_8)
            val secretKey = SecretKeySpec(key, "AES")
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val plain = timestamp.toByteArray(Charsets.UTF_8)
            val blockSize = cipher.blockSize
            // Zero padding always adds bytes: a 13-byte millisecond timestamp with 16-byte AES
            // blocks gets 3 zero bytes, while a length that is already a multiple of 16 gets a
            // full extra block of 16.
            val paddingLen = if (plain.size % blockSize != 0) {
                blockSize - (plain.size % blockSize)
            } else {
                blockSize
            }
            val padded = ByteArray(plain.size + paddingLen)
            System.arraycopy(plain, 0, padded, 0, plain.size)
            val cipherBytes = cipher.doFinal(padded)
            Base64.encodeToString(cipherBytes, Base64.NO_WRAP)
        }.getOrElse { timestamp }

        // extraHeaders are added last, so any key they share with these defaults replaces the
        // default value; platform and codeChannel both carry the same config value.
        return mapOf(
            "os" to "android",
            "osType" to "app",
            "businessType" to config.businessType,
            "token" to (token.orEmpty()),
            "sign" to sign,
            "deviceId" to deviceId,
            "platform" to codeChannel,
            "timestamps" to timestamp,
            "envTimestamps" to envTimestamps,
            "codeChannel" to codeChannel,
        ).plus(extraHeaders)
    }

    /** 拼装请求 URL */
    fun buildUrl(path: String, queryParams: Map<String, Any> = emptyMap()): String {
        val config = AppInfo.networkConfig()
        val baseUrl = config.baseUrl.trimEnd('/')
        // Slashes are trimmed on both sides so that exactly one separates each part. Example: base
        // h/api/ with path /user/list and serviceName chat gives h/api/chat/user/list; a blank
        // serviceName falls back to im-customer.
        val normalizedPath = path.trimStart('/')
        val serviceName = config.serviceName.trim('/')
            .ifBlank { "im-customer" }

        val basePath = buildString {
            append(baseUrl)
            // 基础地址最后一段与服务名不同时补上服务名
            val endsWithServiceName = baseUrl.split('/').lastOrNull()?.lowercase(Locale.ROOT).orEmpty() ==
                serviceName.lowercase(Locale.ROOT)
            // The comparison ignores case, so base h/api/Chat with serviceName chat gives
            // h/api/Chat/user/list without repeating the name.
            if (!endsWithServiceName) {
                append('/')
                append(serviceName)
            }
            append('/')
            append(normalizedPath)
        }

        if (queryParams.isEmpty()) return basePath
        // Values are percent-encoded (a space as %20), so '&', '=' or '+' in a value stay in it.
        val queryString = queryParams.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v.toString(), "UTF-8").replace("+", "%20")}" }
        return "$basePath?$queryString"
    }

    /** GET 请求：不支持二进制体 */
    suspend fun <T> get(
        path: String,
        query: Map<String, Any?> = emptyMap(),
        type: Type,
        extendParams: Map<String, String> = emptyMap(),
    ): UploadResult<T> {
        // A failed preflight returns before anything is built or sent.
        preflightAuthCheck<T>(path)?.let { return it }
        // A null value is a parameter the caller does not have: it is neither sent nor signed.
        val options: Map<String, Any> = query.entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

        // The same filtered map feeds both the URL and the signature, so both see the same keys in
        // the same order.
        val url = buildUrl(path, options)
        val headers = buildHeaders(options, null, extendParams)

        val request = TransportRequest(
            url = url,
            method = LDHttpMethod.GET,
            headers = headers,
        )

        return networkManager.unaryData(request, envelopeDataType(type))
    }

    /** POST 请求：请求体以 JSON 序列化 */
    suspend fun <T> post(
        path: String,
        body: Any,
        type: Type,
        extendParams: Map<String, String> = emptyMap(),
    ): UploadResult<T> {
        preflightAuthCheck<T>(path)?.let { return it }

        // The JSON bytes are built once and used both as the signed body and as the sent body, so
        // the signature matches what is sent.
        val requestBody = gson.toJson(body).toByteArray(Charsets.UTF_8)

        val url = buildUrl(path)
        val headers = buildHeaders(emptyMap(), requestBody, extendParams)

        val request = TransportRequest(
            url = url,
            method = LDHttpMethod.POST,
            headers = headers,
            body = requestBody,
        )

        return networkManager.unaryData(request, envelopeDataType(type))
    }

    /** 非 ".e" 结尾的路径在 token 缺失时发布鉴权过期事件并直接返回失败结果 */
    fun <T> preflightAuthCheck(path: String): UploadResult<T>? {
        val needAuth = !path.endsWith(".e")
        val token = AppInfo.token()
        if (needAuth && token.isNullOrBlank()) {
            // Nothing is deduplicated here: each failing call publishes its own AUTH_EXPIRED event
            // with code 401 and returns a Failure built from the same error.
            val error = LDSdkError.TOKEN_MISSING
            EventChannel.publish(
                AppEvent(
                    type = LDSdkEventType.AUTH_EXPIRED,
                    code = 401,
                    failure = LDFailure(
                        code = error.code,
                        sdkError = error,
                        rawMessage = null,
                        detail = "preflight auth",
                    ),
                    reason = LDSdkEventReason.AUTH_INVALID,
                    handled = false,
                ),
            )
            return UploadResult.Failure(
                LDFailure(
                    code = error.code,
                    sdkError = error,
                    rawMessage = null,
                    detail = "preflight auth",
                ),
            )
        }
        return null
    }

    /**
     * The envelope's data type: callers pass the data type itself, `BaseResponse<D>` or `UploadResult<D>`;
     * the transport always decodes the envelope's `data`, so the last two unwrap to D.
     */
    private fun envelopeDataType(type: Type): Type {
        if (type !is ParameterizedType) return type
        if (type.rawType != BaseResponse::class.java && type.rawType != UploadResult::class.java) return type
        val data = type.actualTypeArguments[0]
        // Example: BaseResponse<List<X>> yields List<X>; a Kotlin out-projected argument arrives
        // as a wildcard such as ? extends D and is reduced to its upper bound D. Other
        // parameterized types such as List<X> pass through unchanged.
        return if (data is WildcardType) data.upperBounds[0] else data
    }

    /** 单文件上传：调用时抛出空指针异常 */
    suspend fun uploadSingle(): Any? {
        emptyMap<String, Any>()
        throw NullPointerException()
    }

    protected val interceptor: ApiConfig = DefaultInterceptor()

    /**
     * Inner, so each instance holds a reference to its enclosing support object.
     */
    inner class DefaultInterceptor : ApiConfig

    protected val errorHandler: Storage = UploadApi()

    inner class UploadApi : Storage {
        /** 文件上传：调用时抛出空指针异常 */
        suspend fun uploadFile(): Any? {
            emptyMap<String, Any>()
            throw NullPointerException()
        }
    }
}
