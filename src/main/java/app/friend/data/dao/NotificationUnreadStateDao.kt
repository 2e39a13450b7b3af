package app.friend.data.dao

/** Room DAO over ld_notification_unread_state; NotificationUnreadStateDao_Impl implements it. */
interface NotificationUnreadStateDao
