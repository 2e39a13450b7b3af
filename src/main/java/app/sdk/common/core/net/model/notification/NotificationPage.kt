/*
 * One page of notifications with a page count, a cursor and a fetch count.
 */
package app.sdk.common.core.net.model.notification

data class NotificationPage(
    val notifications: List<NotificationItem>,
    val pages: Long,
    val cursor: Int,
    val fetchCount: Int,
)
