package com.talrorel.core.impl.network

import app.net.SyncApi
import app.transfer.upload.result.UploadResult
import com.google.gson.reflect.TypeToken

internal class SyncApiImpl : SyncApi {
    /** GET `sync/friendship/check` (path chosen here; the first commit names none). */
    override suspend fun checkFriendship(userId: String, targetId: String): UploadResult<Boolean> =
        LDSdkNetworkApiImpl.get(
            "sync/friendship/check",
            mapOf("userId" to userId, "targetId" to targetId),
            object : TypeToken<Boolean>() {}.type,
        )
}
