/*
 * Holds the protobuf numbers of the friend apply, accept, reject and remove notification types as
 * an Int list, with the apply number also kept alone.
 */
package app.notification

import com.letu.solutions.model.netty.v2.protobuf.notification.Notification.NotificationType

internal object FriendNotificationTypes {
    val friendNotificationTypes: List<Int> = listOf(
        NotificationType.FRIEND_APPLY,
        NotificationType.FRIEND_ACCEPT,
        NotificationType.FRIEND_REJECT,
        NotificationType.FRIEND_REMOVE,
    ).map { it.number }

    val friendApplyNumber: Int = NotificationType.FRIEND_APPLY.number
}
