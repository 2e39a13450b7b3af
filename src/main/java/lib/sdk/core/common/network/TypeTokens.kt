package lib.sdk.core.common.network

import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import lib.sdk.core.common.network.model.friend.FriendshipDto

/** Gson targets of the envelope's `data` for the user, sync, share and login calls. */
class AllowFriendAddTypeToken : TypeToken<Boolean>()

class FriendshipListTypeToken : TypeToken<List<FriendshipDto>>()

class ShareInfoTypeToken : TypeToken<JsonElement>()

class SmsCodeTypeToken : TypeToken<JsonElement>()
