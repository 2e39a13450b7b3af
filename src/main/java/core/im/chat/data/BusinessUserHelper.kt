package core.im.chat.data

/** Reads the business user that `/api/user/getuserbyimid` answers. */
object BusinessUserHelper {
    class BusinessUser(@JvmField val imUserId: String, @JvmField val userId: String, @JvmField val nickname: String)

    /** [data] is the answer's `data` (a JSON object as a map); null when it is not one. */
    fun parseBusinessUser(data: Any?): BusinessUser? {
        val map = data as? Map<*, *> ?: return null
        fun text(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
            when (val v = map[key]) {
                is Number -> if (v.toDouble() == Math.floor(v.toDouble())) v.toLong().toString() else v.toString()
                null -> null
                else -> v.toString()
            }
        }.orEmpty().trim()
        return BusinessUser(text("imUserId", "im_user_id"), text("userId", "user_id", "id"), text("nickname", "nickName"))
    }
}
