/*
 * Wraps the friend-related server endpoints behind FriendApi as suspend calls, and each one goes
 * through the LDSdkNetworkApiImpl singleton. Every method names an endpoint path. It supplies
 * query values as a map for GET or a request object for POST. It also passes a Gson TypeToken so
 * the BaseResponse envelope can be deserialized with its generic payload type intact. List
 * endpoints then feed the raw result through UploadResultMapper.map with a converter that turns
 * the array wrapper into a list. Single-value endpoints return the network result directly, and no
 * state is kept between calls.
 */
package com.talrorel.core.impl.network

import app.net.FriendApi
import lib.sdk.core.common.network.mapper.ResultMapper as UploadResultMapper
import app.sdk.base.common.net.model.entity.SearchFriendItem as SearchFriendDataItem
import app.net.model.friend.BlackUserRecord as BlacklistItem
import app.sdk.base.common.net.model.entity.DisturbParams
import app.sdk.base.common.net.model.entity.FriendArchiveParams
import app.net.model.friend.FriendRecord as FriendItem
import app.net.model.friend.PendingFriendRecord as PendingFriendItem
import app.sdk.base.common.net.model.entity.SearchFriendItem
import app.sdk.base.common.net.model.request.AddFriendRequest
import app.sdk.base.common.net.model.request.ArchiveRequest
import app.sdk.base.common.net.model.request.DisturbRequest
import app.sdk.base.common.net.model.request.FriendIdRequest
import app.transfer.upload.result.UploadResult
import com.google.gson.reflect.TypeToken
import com.talrorel.core.common.contact.LDFriendAddScene

/**
 * The class is internal, so it is visible only inside its module, and it holds no fields.
 */
internal class FriendApiImpl : FriendApi {

    /**
     * The now value is sent as a query parameter, and the payload is typed as a nullable
     * FriendListArray that FriendListConverter turns into the list of FriendRecord items.
     */
    override suspend fun getFriendList(now: Long): UploadResult<List<FriendItem>> {
        return UploadResultMapper.map(
            LDSdkNetworkApiImpl.get(
                "friend/list",
                mapOf("now" to now),
                object : TypeToken<BaseResponse<FriendListArray?>>() {}.type
            ),
            FriendListConverter
        )
    }

    /**
     * The delete, remark and blacklist add, remove and check calls all use GET with their ids in
     * the query map and return the server's Boolean payload unchanged.
     */
    override suspend fun deleteFriend(friendId: String): UploadResult<Boolean> {
        return LDSdkNetworkApiImpl.get(
            "friend/delete",
            mapOf("friendId" to friendId),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type
        )
    }

    override suspend fun getBlackList(now: Long): UploadResult<List<BlacklistItem>> {
        return UploadResultMapper.map(
            LDSdkNetworkApiImpl.get(
                "friend/blacklist",
                mapOf("now" to now),
                object : TypeToken<BaseResponse<BlackListArray?>>() {}.type
            ),
            BlackListConverter
        )
    }

    override suspend fun remarkFriend(friendId: String, remark: String): UploadResult<Boolean> {
        return LDSdkNetworkApiImpl.get(
            "friend/remark",
            mapOf("friendId" to friendId, "remark" to remark),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type
        )
    }

    override suspend fun removeFromBlacklist(blockedUserId: String): UploadResult<Boolean> {
        return LDSdkNetworkApiImpl.get(
            "friend/blacklist/remove",
            mapOf("blockedUserId" to blockedUserId),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type
        )
    }

    /**
     * The v2 archive and disturb calls POST a request body and also pass buildCommonParams() as
     * the fourth argument, while confirm, reject and add pass no such argument.
     */
    override suspend fun archiveFriend(params: FriendArchiveParams): UploadResult<Boolean> {
        val api = LDSdkNetworkApiImpl
        return api.post(
            "v2/friend/archive", ArchiveRequest(params.friendId, params.archived),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type, api.buildCommonParams()
        )
    }

    /**
     * DisturbRequest takes disturb first and friendId second, which is the reverse of
     * ArchiveRequest's order.
     */
    override suspend fun updateDisturb(params: DisturbParams): UploadResult<Boolean> {
        val api = LDSdkNetworkApiImpl
        return api.post(
            "v2/friend/updateDisturb", DisturbRequest(params.disturb, params.friendId),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type, api.buildCommonParams()
        )
    }

    /**
     * Confirm and reject send the same FriendIdRequest body and differ only in path.
     */
    override suspend fun confirmFriend(friendId: String): UploadResult<Boolean> {
        val api = LDSdkNetworkApiImpl
        return api.post(
            "friend/confirm",
            FriendIdRequest(friendId),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type
        )
    }

    override suspend fun getPendingFriendList(now: Long): UploadResult<List<PendingFriendItem>> {
        return UploadResultMapper.map(
            LDSdkNetworkApiImpl.get(
                "friend/pending",
                mapOf("now" to now),
                object : TypeToken<BaseResponse<PendingFriendListArray?>>() {}.type
            ),
            PendingFriendListConverter
        )
    }

    /**
     * The scene enum is sent as its code value, and the result is the server's String payload
     * rather than a Boolean.
     */
    override suspend fun addFriend(
        friendId: String,
        scene: LDFriendAddScene,
        remark: String
    ): UploadResult<String> {
        val api = LDSdkNetworkApiImpl
        return api.post(
            "v2/friend/add", AddFriendRequest(friendId, scene.code, remark),
            object : TypeToken<BaseResponse<String?>>() {}.type
        )
    }

    override suspend fun checkBlacklist(blockedUserId: String): UploadResult<Boolean> {
        return LDSdkNetworkApiImpl.get(
            "friend/blacklist/check",
            mapOf("blockedUserId" to blockedUserId),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type
        )
    }

    override suspend fun rejectFriend(friendId: String): UploadResult<Boolean> {
        val api = LDSdkNetworkApiImpl
        return api.post(
            "friend/reject",
            FriendIdRequest(friendId),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type
        )
    }

    override suspend fun addToBlacklist(blockedUserId: String): UploadResult<Boolean> {
        return LDSdkNetworkApiImpl.get(
            "friend/blacklist/add",
            mapOf("blockedUserId" to blockedUserId),
            object : TypeToken<BaseResponse<Boolean?>>() {}.type
        )
    }

    /**
     * This method is not an override of FriendApi, so callers need a FriendApiImpl reference to
     * reach it. The outer nullable in the TypeToken and the nullable list type let both the
     * envelope and its list be null, and a null list stays null through the safe call in the
     * mapping lambda.
     */
    suspend fun searchFriend(): UploadResult<List<SearchFriendItem>?> {
        return UploadResultMapper.map(
            LDSdkNetworkApiImpl.get<List<SearchFriendDataItem>?>(
                "friend/user/search",
                mapOf("account" to null),
                object : TypeToken<BaseResponse<List<SearchFriendDataItem>?>?>() {}.type
            )
        ) { dto ->
            dto?.map {
                // Builds a new SearchFriendItem from each element field by field, because
                // SearchFriendDataItem is an import alias of this same class.
                SearchFriendItem(
                    userId = it.userId,
                    nickname = it.nickname,
                    avatar = it.avatar,
                    account = it.account,
                    gender = it.gender,
                    region = it.region,
                    remark = it.remark,
                    signature = it.signature,
                    age = it.age,
                    birthday = it.birthday,
                    status = it.status,
                    source = it.source,
                    phone = it.phone,
                    isFriend = it.isFriend,
                    email = it.email,
                    level = it.level,
                    extra = it.extra,
                    version = it.version
                )
            }
        }
    }
}
