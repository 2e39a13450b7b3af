package app.friend.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.talrorel.core.impl.storage.message.db.entity.LDNotificationUnreadStateEntity;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Room implementation of NotificationUnreadStateDao over ld_notification_unread_state, one row per scope. */
public final class NotificationUnreadStateDao_Impl implements NotificationUnreadStateDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<LDNotificationUnreadStateEntity> __insertionAdapterOfState;

  public NotificationUnreadStateDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfState = new EntityInsertionAdapter<LDNotificationUnreadStateEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ld_notification_unread_state` (`scope`,`readSeq`,`maxSeq`,`unreadCount`,`lastReadAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LDNotificationUnreadStateEntity entity) {
        statement.bindString(1, entity.getScope());
        statement.bindLong(2, entity.getReadSeq());
        statement.bindLong(3, entity.getMaxSeq());
        statement.bindLong(4, entity.getUnreadCount());
        statement.bindLong(5, entity.getLastReadAt());
        statement.bindLong(6, entity.getCreatedAt());
        statement.bindLong(7, entity.getUpdatedAt());
      }
    };
  }

  @Override
  public Object upsert(final LDNotificationUnreadStateEntity state, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfState.insert(state);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object findByScopeKey(final String scope, final Continuation<? super LDNotificationUnreadStateEntity> arg1) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ld_notification_unread_state WHERE scope = ? LIMIT 1", 1);
    _statement.bindString(1, scope);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<LDNotificationUnreadStateEntity>() {
      @Override
      public LDNotificationUnreadStateEntity call() throws Exception {
        final Cursor c = DBUtil.query(__db, _statement, false, null);
        try {
          if (!c.moveToFirst()) {
            return null;
          }
          return new LDNotificationUnreadStateEntity(
              c.getString(CursorUtil.getColumnIndexOrThrow(c, "scope")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "readSeq")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "maxSeq")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "unreadCount")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "lastReadAt")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "createdAt")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "updatedAt")));
        } finally {
          c.close();
          _statement.release();
        }
      }
    }, arg1);
  }
}
