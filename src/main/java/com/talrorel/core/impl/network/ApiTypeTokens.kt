package com.talrorel.core.impl.network

import app.sdk.common.api.presence.ScopeStatus
import app.sdk.common.core.net.model.user.UserDetail
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import lib.sdk.core.common.network.model.user.UserSearchItem
import lib.sdk.core.common.network.model.user.UserSearchResult

/** Gson targets of the envelope's `data`. */
class UserSearchTypeToken : TypeToken<List<UserSearchItem>>()

class UserProfileTypeToken : TypeToken<JsonElement>()

object UserSearchResultMapper : (List<UserSearchItem>?) -> UserSearchResult {
    override fun invoke(items: List<UserSearchItem>?): UserSearchResult = items.orEmpty()
}

/** The server's user detail is used as it comes. */
object UserByIdTransform : (UserDetail?) -> UserDetail? {
    override fun invoke(detail: UserDetail?): UserDetail? = detail
}

object OnlineStatusTransform : (ScopeStatus?) -> ScopeStatus? {
    override fun invoke(status: ScopeStatus?): ScopeStatus? = status
}

/** No data reads as no statuses. */
object OnlineStatusBatchTransform : (List<ScopeStatus>?) -> List<ScopeStatus> {
    override fun invoke(statuses: List<ScopeStatus>?): List<ScopeStatus> = statuses.orEmpty()
}
