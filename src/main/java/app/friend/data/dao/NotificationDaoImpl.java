/*
 * Runs the friend-notification table operations through Room, each inside CoroutinesRoom.execute.
 * Every insert, insertRejectNotification included, goes through upsert and its single insertion
 * adapter; reads rebuild rows with __entityOf, and getNotifications and maxLocalId share the type
 * filter built by __typedQuery. Nullable longs use this class's bindLong and longOrNull and
 * nullable strings the helpers of ConversationDao_Impl, so null round-trips as SQL NULL.
 */
package app.friend.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import app.core.sdk.impl.storage.message.db.entity.FriendMessageRecord;

import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Room implementation of NotificationDao over ld_notification. upsert replaces the row with the
 * same localId or requestId; localId 0 asks for a new id, which is returned.
 */
public final class NotificationDaoImpl implements NotificationDao {
  /**
   * Shared by the adapter, the queries and the update compiled in updateRequestAccepted.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<FriendMessageRecord> __insertionAdapterOfFriendMessageRecord;

  public NotificationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFriendMessageRecord = new EntityInsertionAdapter<FriendMessageRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif binds a localId of 0 as NULL rather than 0; the 19 placeholders follow the column
        // list in order.
        return "INSERT OR REPLACE INTO `ld_notification` (`localId`,`requestId`,`seq`,`notificationType`,`sceneCode`,`userId`,`userName`,`operatorId`,`operatorName`,`sharerId`,`sharerName`,`parentRequestId`,`status`,`localActionState`,`localActionAt`,`serverCreatedAt`,`serverUpdatedAt`,`localCreatedAt`,`localUpdatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final FriendMessageRecord entity) {
        // Index order matches the column list; userId and operatorId go through bindString and
        // must be non-null, while seq, localActionAt and the server times use bindLong below.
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

  /**
   * Nullable Long counterpart of ConversationDao_Impl.bindNullable: null binds SQL NULL, not 0.
   */
  static void bindLong(final SupportSQLiteStatement statement, final int index, final Long value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, value);
    }
  }

  /**
   * Reads back what bindLong wrote, so a NULL column stays null rather than becoming 0.
   */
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
          // insertAndReturnId gives the row id written. Example: a record with localId 0 comes
          // back with a new id such as 42; upserting it again with localId 42 replaces that row
          // and returns 42.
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
    // requestId is bound non-null, so rows whose requestId is NULL, such as those
    // insertRejectNotification creates, are never found here.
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
          return __entityOf(c);
        } finally {
          c.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  /**
   * Column lookup is by name; nullable columns go through the null-aware readers, and the argument
   * order must match the FriendMessageRecord constructor.
   */
  static FriendMessageRecord __entityOf(final Cursor c) {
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
  }

  @Override
  public Object getFriendRequest(final String friendId, final Continuation<? super FriendMessageRecord> arg1) {
    // friendId fills both slots, so the friend matches as either userId or operatorId; localId
    // breaks ties between rows with the same localCreatedAt, the larger id winning.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ld_notification WHERE notificationType = 1 AND (userId = ? OR operatorId = ?) ORDER BY localCreatedAt DESC, localId DESC LIMIT 1", 2);
    _statement.bindString(1, friendId);
    _statement.bindString(2, friendId);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<FriendMessageRecord>() {
      @Override
      public FriendMessageRecord call() throws Exception {
        final Cursor c = DBUtil.query(__db, _statement, false, null);
        try {
          return c.moveToFirst() ? __entityOf(c) : null;
        } finally {
          c.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  /** Binds the type filter "(? = 0 OR notificationType IN (...))": slot 1 is 1 when the list is empty. */
  static RoomSQLiteQuery __typedQuery(final String head, final String tail, final List<Integer> types) {
    // Example: types [2, 3] give WHERE (? = 1 OR notificationType IN (?,?)) bound 0, 2, 3, so only
    // those types pass; an empty list gives IN (), which SQLite accepts and which matches nothing,
    // bound 1, so the first test lets every row through.
    final StringBuilder _sb = new StringBuilder(head);
    _sb.append(" WHERE (? = 1 OR notificationType IN (");
    StringUtil.appendPlaceholders(_sb, types.size());
    _sb.append("))").append(tail);
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sb.toString(), 1 + types.size());
    _statement.bindLong(1, types.isEmpty() ? 1L : 0L);
    int _argIndex = 2;
    // Each element is unboxed when bound, so the list must not contain null.
    for (Integer _item : types) {
      _statement.bindLong(_argIndex++, _item);
    }
    return _statement;
  }

  @Override
  public Object getNotifications(final List<Integer> types, final Continuation<? super List<FriendMessageRecord>> arg1) {
    // Rows without a server creation time sort by their local one; among equal times the larger
    // localId comes first.
    final RoomSQLiteQuery _statement = __typedQuery("SELECT * FROM ld_notification", " ORDER BY COALESCE(serverCreatedAt, localCreatedAt) DESC, localId DESC", types);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<List<FriendMessageRecord>>() {
      @Override
      public List<FriendMessageRecord> call() throws Exception {
        final Cursor c = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty list when nothing matches.
          final List<FriendMessageRecord> _result = new ArrayList<FriendMessageRecord>(c.getCount());
          while (c.moveToNext()) {
            _result.add(__entityOf(c));
          }
          return _result;
        } finally {
          c.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object maxLocalId(final List<Integer> types, final Continuation<? super Long> arg1) {
    // No tail is needed; IFNULL turns MAX over no rows into 0.
    final RoomSQLiteQuery _statement = __typedQuery("SELECT IFNULL(MAX(localId), 0) FROM ld_notification", "", types);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor c = DBUtil.query(__db, _statement, false, null);
        try {
          return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
          c.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object insertRejectNotification(final String friendId, final int type, final long status, final String userId,
      final String userName, final String operatorId, final String operatorName, final long timestamp,
      final Continuation<? super Long> arg8) {
    // localId 0 asks upsert for a new id; requestId, seq, sceneCode and the sharer fields are
    // null, parentRequestId is friendId, and all four timestamps take timestamp. The (int) cast
    // keeps only the low 32 bits of a status outside the int range.
    final FriendMessageRecord record = new FriendMessageRecord(0L, null, null, type, null, userId, userName, operatorId,
        operatorName, null, null, friendId, (int) status, 0, null, timestamp, timestamp, timestamp, timestamp);
    // Returns upsert's result, so the caller gets the new row id.
    return upsert(record, arg8);
  }

  @Override
  public Object updateRequestAccepted(final String requestId, final int acceptedTypeValue, final long acceptedUpdatedAt,
      final String requesterId, final String requesterEmail, final String targetId, final String targetEmail,
      final long localUpdatedAt, final Continuation<? super Integer> arg8) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The statement is compiled on each call rather than shared. It rewrites every type-1 row
        // involving requestId, which can be several, and sets userId and operatorId to requesterId
        // and targetId whatever direction the row had; status takes acceptedUpdatedAt.
        final SupportSQLiteStatement _stmt = __db.compileStatement("UPDATE ld_notification SET notificationType = ?, status = ?, userId = ?, userName = ?, operatorId = ?, operatorName = ?, localUpdatedAt = ? WHERE notificationType = 1 AND (userId = ? OR operatorId = ?)");
        _stmt.bindLong(1, acceptedTypeValue);
        _stmt.bindLong(2, acceptedUpdatedAt);
        _stmt.bindString(3, requesterId);
        ConversationDao_Impl.bindNullable(_stmt, 4, requesterEmail);
        _stmt.bindString(5, targetId);
        ConversationDao_Impl.bindNullable(_stmt, 6, targetEmail);
        _stmt.bindLong(7, localUpdatedAt);
        // requestId fills both OR slots. Once the rows leave type 1, a repeat call returns 0
        // unless acceptedTypeValue is 1.
        _stmt.bindString(8, requestId);
        _stmt.bindString(9, requestId);
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg8);
  }
}
