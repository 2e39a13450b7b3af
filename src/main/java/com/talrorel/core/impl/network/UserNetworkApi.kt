/*
 * Implements UserApi on top of LDSdkNetworkApiImpl: account search by GET, and profile update and
 * friend-add permission by POST. Search and update go through ResultMapper, while allowFriendAdd
 * returns the post result directly as UploadResult<Boolean>.
 */
package com.talrorel.core.impl.network

import lib.sdk.core.common.network.AllowFriendAddTypeToken
import app.net.UserApi
import lib.sdk.core.common.network.mapper.ResultMapper
import lib.sdk.core.common.network.model.request.AllowFriendAddRequest
import lib.sdk.core.common.network.model.request.UpdateUserInfoRequest
import lib.sdk.core.common.network.model.user.UserProfile
import lib.sdk.core.common.network.model.user.UserSearchResult
import app.transfer.upload.result.UploadResult

internal class UserNetworkApi : UserApi {

    /**
     * The account goes into the query unchanged, even when it is null. UserSearchResultMapper
     * shapes the reply.
     */
    override suspend fun searchUser(account: String?): UploadResult<UserSearchResult> = ResultMapper.map(
        LDSdkNetworkApiImpl.get(
            path = "v2/user/search",
            query = mapOf("account" to account),
            type = UserSearchTypeToken().type,
        ),
        UserSearchResultMapper,
    )

    /**
     * Only userId, nickname, avatar and signature are copied from the profile into the body. Any
     * reply payload is dropped as Unit.
     */
    override suspend fun updateCurrentUserProfile(profile: UserProfile): UploadResult<Unit> = ResultMapper.toUnit(
        LDSdkNetworkApiImpl.post<Any?>(
            path = "userDetail/updateUserInfo",
            body = UpdateUserInfoRequest(
                userId = profile.userId,
                nickname = profile.nickname,
                avatar = profile.avatar,
                signature = profile.signature,
            ),
            type = UserProfileTypeToken().type,
        ),
    )

    /**
     * No mapper is applied here, so callers get whatever LDSdkNetworkApiImpl.post yields for this
     * type token.
     */
    override suspend fun allowFriendAdd(allow: Boolean): UploadResult<Boolean> = LDSdkNetworkApiImpl.post(
        path = "v2/user/allowFriendAdd",
        body = AllowFriendAddRequest(allow = allow),
        type = AllowFriendAddTypeToken().type,
    )
}
