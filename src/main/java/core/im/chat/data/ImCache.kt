package core.im.chat.data

/** The business users found by IM id, kept for the IM screens (titles of conversations). */
object ImCache {
    /** Keyed by [keyOf] of the IM id; writers and readers lock on the map. */
    @JvmField
    val businessUsers: MutableMap<String, BusinessUserHelper.BusinessUser> = LinkedHashMap()

    /** The cache key of an IM id: the trimmed id, null when blank. */
    fun keyOf(imUserId: String?): String? = imUserId?.trim()?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun normalize(value: String?): String = value?.trim().orEmpty()

    /** The cached user of an IM id, if any. */
    fun userOf(imUserId: String?): BusinessUserHelper.BusinessUser? {
        val key = keyOf(imUserId) ?: return null
        return synchronized(businessUsers) { businessUsers[key] }
    }
}
