/*
 * One notification record: ids, title and content, optional sender, icon and action data, creation
 * and update times, and a status.
 */
package app.sdk.common.core.net.model.notification

data class NotificationItem(
    val type: Int,
    val id: Long,
    val title: String,
    val content: String,
    val sender: String?,
    val receiver: String,
    val extra: String?,
    val ext: Long,
    val icon: String?,
    val action: String?,
    val actionUrl: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val status: Long,
)
