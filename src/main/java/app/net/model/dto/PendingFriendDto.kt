package app.net.model.dto

/** A `friend/pending` item as the server sends it. */
data class PendingFriendDto(
    val requestId: Long? = null,
    val userId: Long? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val message: String? = null,
    val remark: String? = null,
    val status: Int? = null,
    val createdAt: Long? = null,
    val time: Long? = null,
    val extra: String? = null,
    val count: Int? = null,
)
