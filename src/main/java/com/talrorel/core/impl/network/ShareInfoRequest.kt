/*
 * Looks up share details by short code with a GET to share/info/shortCode. The query type is fixed
 * at 0, and ShareInfoMapper converts the reply.
 */
package com.talrorel.core.impl.network

import lib.sdk.core.common.network.ShareInfoTypeToken
import lib.sdk.core.common.network.mapper.ResultMapper

internal class ShareInfoRequest {

    suspend fun getShareInfo(shortCode: String?) = ResultMapper.map(
        LDSdkNetworkApiImpl.get(
            path = "share/info/shortCode",
            query = mapOf("shortCode" to shortCode, "type" to 0),
            type = ShareInfoTypeToken().type,
        ),
        ShareInfoMapper,
    )
}
