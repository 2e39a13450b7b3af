package com.talrorel.core.impl.network

import app.net.SettingsApi
import app.transfer.upload.result.UploadResult
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

internal class SettingsApiImpl : SettingsApi {
    /** GET `v2/user/settings` (path chosen here; the first commit names none). */
    override suspend fun fetchSettings(): UploadResult<Any?> =
        LDSdkNetworkApiImpl.get<JsonElement?>(
            "v2/user/settings",
            emptyMap(),
            object : TypeToken<JsonElement>() {}.type,
        )
}
