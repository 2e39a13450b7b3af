/*
 * Serves as one shared object through which the SDK reaches each remote API. Every API property is
 * created lazily under synchronization on first access, so all callers share one instance. Nine of
 * the ten come from getApi, which maps an interface class to its implementation and throws for any
 * class it does not list. The chat API is instead built as an anonymous object. Its inbox and
 * undelivered calls issue GET requests through the base support's get and hand the response to
 * ResultMapper with the matching list mapper, while deleteMessages posts a request body.
 */
package com.talrorel.core.impl.network

import app.net.ApiConfig
import app.net.ChatApi
import app.net.FriendApi
import app.net.NetworkApi
import app.net.NotificationApi
import app.net.OnlineApi
import app.net.PersonApi
import app.net.SettingsApi
import app.net.ShareApi
import app.net.Storage
import app.net.SyncApi
import app.net.UploadSource
import app.net.UserApi
import com.talrorel.core.impl.network.adapter.IntegerAdapter as IntegerTypeAdapter
import com.talrorel.core.impl.network.adapter.LongAdapter as LongTypeAdapter
import com.talrorel.core.impl.network.adapter.StringAdapter as StringTypeAdapter
import lib.sdk.core.common.network.mapper.ResultMapper
import app.net.model.chat.UploadRecord
import app.net.model.dto.UploadDto
import app.sdk.base.common.net.model.request.DeleteMessagesRequest
import app.transfer.upload.result.UploadResult
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.talrorel.core.impl.network.support.LDBaseNetworkSupport
import kotlin.LazyThreadSafetyMode

/**
 * NetworkSupport 实现类
 */
object LDSdkNetworkApiImpl : LDBaseNetworkSupport(), NetworkApi {

    // 配置 Gson
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(String::class.java, StringTypeAdapter)
        .registerTypeAdapter(Long::class.javaObjectType, LongTypeAdapter)
        .registerTypeAdapter(Int::class.javaObjectType, IntegerTypeAdapter)
        .create()

    /** 获取 Config */
    @JvmField
    val config: ApiConfig = interceptor

    /** 获取 Storage */
    @JvmField
    val storage: Storage = errorHandler

    /**
     * SYNCHRONIZED mode makes concurrent first callers wait until one thread has run
     * createUserApi, so no second instance is ever built.
     */
    override val userApi: UserApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createUserApi() }

    override val personApi: PersonApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createPersonApi() }

    override val friendApi: FriendApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createFriendApi() }

    /**
     * Declared as systemApi but typed UploadSource, which getApi serves with SystemUploadSource.
     */
    override val systemApi: UploadSource by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createSystemApi() }

    override val syncApi: SyncApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createSyncApi() }

    /**
     * onlineApi through shareApi are not overrides, so they are reachable through this object
     * directly rather than through a NetworkApi reference.
     */
    val onlineApi: OnlineApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createOnlineApi() }

    val settingsApi: SettingsApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createSettingsApi() }

    val notificationApi: NotificationApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createNotificationApi() }

    /**
     * This is the one property not built by getApi, because createChatApi returns a hand-written
     * object.
     */
    val chatApi: ChatApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createChatApi() }

    val shareApi: ShareApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createShareApi() }

    /**
     * Each create function forwards to getApi, and its lazy delegate calls it at most once.
     */
    private fun createSettingsApi(): SettingsApi {
       return getApi(SettingsApi::class.java)
    }

    private fun createOnlineApi(): OnlineApi {
        return getApi(OnlineApi::class.java)
    }

    private fun createPersonApi(): PersonApi {
        return getApi(PersonApi::class.java)
    }

    private fun createFriendApi(): FriendApi {
        return getApi(FriendApi::class.java)
    }

    private fun createUserApi(): UserApi {
        return getApi(UserApi::class.java)
    }

    private fun createNotificationApi(): NotificationApi {
        return getApi(NotificationApi::class.java)
    }

    /**
     * getApi has no ChatApi branch, so asking it for ChatApi would throw IllegalArgumentException;
     * this object is the only source of chatApi.
     */
    private fun createChatApi(): ChatApi {
        return object : ChatApi {
            override suspend fun getInbox(): UploadResult<List<UploadRecord>> {
                // Both keys are put with null values, so the query map always holds exactly two
                // entries.
                val query = buildMap<String, Any?> {
                    put("userId", null)
                    put("convId", null)
                }
                // An anonymous TypeToken subclass keeps the generic List<UploadDto> type at
                // runtime, which a plain class literal would erase, so the JSON array can be
                // parsed into typed elements.
                val typedInbox = object : TypeToken<List<UploadDto>>() {}.type
                val response = get<List<UploadDto>>("api/chat/inbox", query, typedInbox)
                // The raw response and ChatGetInboxMapper go to ResultMapper.map, whose
                // UploadResult is returned unchanged.
                return ResultMapper.map(response, ChatGetInboxMapper)
            }

            /**
             * This has the same query shape and list type as getInbox; only the path and the
             * mapper differ.
             */
            override suspend fun getUndeliveredMessages(): UploadResult<List<UploadRecord>> {
                val query = buildMap<String, Any?> {
                    put("userId", null)
                    put("convId", null)
                }
                val typedUndelivered = object : TypeToken<List<UploadDto>>() {}.type
                val response = get<List<UploadDto>>("api/chat/undelivered/messages", query, typedUndelivered)
                return ResultMapper.map(response, ChatGetUndeliveredMessagesMapper)
            }

            override suspend fun updateDeliveryState(): UploadResult<Void> {
                throw NullPointerException()
            }

            override suspend fun updateReadState(): UploadResult<Void> {
                throw NullPointerException()
            }

            /** POST `api/chat/messages/delete` (path chosen here; the first commit names none). */
            override suspend fun deleteMessages(convId: String, messageIds: List<String>): UploadResult<Boolean> =
                post("api/chat/messages/delete", DeleteMessagesRequest(convId, messageIds), object : TypeToken<BaseResponse<Boolean?>>() {}.type)
        }
    }

    private fun createSyncApi(): SyncApi {
        return getApi(SyncApi::class.java)
    }

    private fun createShareApi(): ShareApi {
        return getApi(ShareApi::class.java)
    }

    private fun createSystemApi(): UploadSource {
        return getApi(UploadSource::class.java)
    }

    /** Builds the implementation of one API interface. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> getApi(api: Class<T>): T = when (api) {
        // The when compares Class objects by equality, so only these exact interfaces match. The
        // unchecked cast to T relies on every branch returning an object of the matched interface.
        UserApi::class.java -> UserNetworkApi()
        PersonApi::class.java -> PersonApiImpl()
        FriendApi::class.java -> FriendApiImpl()
        UploadSource::class.java -> SystemUploadSource()
        SyncApi::class.java -> SyncApiImpl()
        OnlineApi::class.java -> OnlineApiImpl()
        SettingsApi::class.java -> SettingsApiImpl()
        NotificationApi::class.java -> NotificationApiImpl()
        // Any class without a branch, ChatApi included, falls through to the exception that names
        // the class.
        ShareApi::class.java -> ShareApiImpl()
        else -> throw IllegalArgumentException("no implementation of ${api.name}")
    } as T

}
