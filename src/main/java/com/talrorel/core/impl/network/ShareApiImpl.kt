package com.talrorel.core.impl.network

import app.net.ShareApi
import com.google.gson.JsonElement

/** The share info as the server sends it. */
typealias ShareInfo = JsonElement

object ShareInfoMapper : (JsonElement?) -> ShareInfo? {
    override fun invoke(data: JsonElement?): ShareInfo? = data
}

/** Owner of the share calls. */
class ShareHolder

internal class ShareApiImpl : ShareApi {
    private val holder = ShareHolder()

    override suspend fun getShareInfo(shortCode: String?) = ShareInfoRequest().getShareInfo(shortCode)

    override suspend fun generateShare() = GenerateShare(holder).generateShare()

    override suspend fun forceGenerateShare() = ForceGenerateShare(holder).forceGenerateShare()
}
