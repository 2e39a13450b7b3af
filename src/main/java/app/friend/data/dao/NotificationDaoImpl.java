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

import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord;

import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Room implementation of NotificationDao over ld_notification. upsert replaces the row with the
 * same localId or requestId; localId 0 asks for a new id, which is returned.
 */
public final class NotificationDaoImpl implements NotificationDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<FriendMessageRecord> __insertionAdapterOfFriendMessageRecord;

  public NotificationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFriendMessageRecord = new EntityInsertionAdapter<FriendMessageRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ld_notification` (`localId`,`requestId`,`seq`,`notificationType`,`sceneCode`,`userId`,`userName`,`operatorId`,`operatorName`,`sharerId`,`sharerName`,`parentRequestId`,`status`,`localActionState`,`localActionAt`,`serverCreatedAt`,`serverUpdatedAt`,`localCreatedAt`,`localUpdatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FriendMessageRecord entity) {
        statement.bindLong(1, entity.getLocalId());
        ConversationDao_Impl.bindNullable(statement, 2, entity.getRequestId());
        bindLong(statement, 3, entity.getSeq());
        statement.bindLong(4, entity.getNotificationType());
        UserProfileDao_Impl.bindInt(statement, 5, entity.getSceneCode());
        statement.bindString(6, entity.getUserId());
        ConversationDao_Impl.bindNullable(statement, 7, entity.getUserName());
        statement.bindString(8, entity.getOperatorId());
        ConversationDao_Impl.bindNullable(statement, 9, entity.getOperatorName());
        ConversationDao_Impl.bindNullable(statement, 10, entity.getSharerId());
        ConversationDao_Impl.bindNullable(statement, 11, entity.getSharerName());
        ConversationDao_Impl.bindNullable(statement, 12, entity.getParentRequestId());
        statement.bindLong(13, entity.getStatus());
        statement.bindLong(14, entity.getLocalActionState());
        bindLong(statement, 15, entity.getLocalActionAt());
        bindLong(statement, 16, entity.getServerCreatedAt());
        bindLong(statement, 17, entity.getServerUpdatedAt());
        statement.bindLong(18, entity.getLocalCreatedAt());
        statement.bindLong(19, entity.getLocalUpdatedAt());
      }
    };
  }

  static void bindLong(final SupportSQLiteStatement statement, final int index, final Long value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, value);
    }
  }

  static Long longOrNull(final Cursor cursor, final int index) {
    return cursor.isNull(index) ? null : cursor.getLong(index);
  }

  @Override
  public Object upsert(final FriendMessageRecord record, final Continuation<? super Long> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfFriendMessageRecord.insertAndReturnId(record);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object findByKey(final String requestId, final Continuation<? super FriendMessageRecord> arg1) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ld_notification WHERE requestId = ? LIMIT 1", 1);
    _statement.bindString(1, requestId);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<FriendMessageRecord>() {
      @Override
      public FriendMessageRecord call() throws Exception {
        final Cursor c = DBUtil.query(__db, _statement, false, null);
        try {
          if (!c.moveToFirst()) {
            return null;
          }
          return new FriendMessageRecord(
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "localId")),
              ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "requestId")),
              longOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "seq")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "notificationType")),
              UserProfileDao_Impl.intOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "sceneCode")),
              c.getString(CursorUtil.getColumnIndexOrThrow(c, "userId")),
              ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "userName")),
              c.getString(CursorUtil.getColumnIndexOrThrow(c, "operatorId")),
              ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "operatorName")),
              ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "sharerId")),
              ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "sharerName")),
              ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "parentRequestId")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "status")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "localActionState")),
              longOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "localActionAt")),
              longOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "serverCreatedAt")),
              longOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "serverUpdatedAt")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "localCreatedAt")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "localUpdatedAt")));
        } finally {
          c.close();
          _statement.release();
        }
      }
    }, arg1);
  }
}
