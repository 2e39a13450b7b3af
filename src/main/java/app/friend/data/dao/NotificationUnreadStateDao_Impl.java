package app.friend.data.dao;

import androidx.room.RoomDatabase;

/** Room implementation of NotificationUnreadStateDao over ld_notification_unread_state (no queries yet). */
public final class NotificationUnreadStateDao_Impl implements NotificationUnreadStateDao {
  public final RoomDatabase __db;

  public NotificationUnreadStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
  }
}
