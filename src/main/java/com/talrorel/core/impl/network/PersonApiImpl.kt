/*
 * Fetches a user's profile by posting the uid to userDetail and mapping the parsed UploadResult
 * through UserByIdTransform before returning it.
 */
package com.talrorel.core.impl.network

import app.net.PersonApi
import lib.sdk.core.common.network.mapper.ResultMapper as UploadMapper
import app.sdk.common.core.net.model.request.UserDetailRequest
import app.sdk.common.core.net.model.user.UserDetail
import app.transfer.upload.result.UploadResult
import com.google.gson.reflect.TypeToken

class PersonApiImpl : PersonApi {

    /**
     * 根据 uid 拉取个人资料
     * 接口：userDetail
     */
    override suspend fun getUserById(userId: String): UploadResult<UserDetail> {
        // Unlike the presence calls, this request attaches no common params, and the userId is
        // sent exactly as given.
        return UploadMapper.map(
            LDSdkNetworkApiImpl
                .post(
                    path = "userDetail",
                    body = UserDetailRequest(uid = userId),
                    type = object : TypeToken<UploadResult<UserDetail>>() {}.type,
                    extendParams = emptyMap()
                ),
            UserByIdTransform
        )
    }
}
