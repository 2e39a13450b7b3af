/*
 * Runs the conversation-table operations through Room, each wrapped in CoroutinesRoom.execute:
 * writes pass true so they run as write transactions, and reads get a CancellationSignal. Writes
 * use one insertion adapter and three shared UPDATE statements built once in the constructor; each
 * call acquires a statement, binds it, executes between beginTransaction and endTransaction and
 * releases it in finally. Rows read back are built by __entityOf, and the static helpers
 * bindNullable and __stringOrNull are also used by NotificationDaoImpl.
 */
package app.friend.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import imsdk.client.core.impl.store.db.room.entity.ConversationEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of ConversationDao over ld_conversation. Rows are replaced whole by upsert;
 * the receipt updates only ever move the remote cursors forward.
 */
public final class ConversationDao_Impl implements ConversationDao {
  /**
   * The database every statement here is compiled against and every transaction is opened on.
   */
  public final RoomDatabase __db;

  /**
   * Compiles the INSERT OR REPLACE once; upsert is its only user.
   */
  public final EntityInsertionAdapter<ConversationEntity> __insertionAdapterOfConversationEntity;

  /**
   * Shared statements are reused across calls; each use pairs acquire() with release() in a
   * finally block, so a failing update still gives its statement back.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateDeliveredSeq;

  public final SharedSQLiteStatement __preparedStmtOfUpdateReadSeq;

  public final SharedSQLiteStatement __preparedStmtOfUpdatePinnedState;

  public ConversationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConversationEntity = new EntityInsertionAdapter<ConversationEntity>(__db) {
      @Override
      public String createQuery() {
        // All 26 columns are listed, so a replacing write takes every field from the entity and
        // keeps nothing of the old row; the forward-only check of the receipt updates does not
        // apply here. The placeholder order must match the bind indices below.
        return "INSERT OR REPLACE INTO `ld_conversation` (`conversationId`,`scene`,`targetId`,`peerUserId`,`senderId`,`receiverId`,`lastMessageClientMsgId`,`latestSeq`,`lastOrderKey`,`unreadCount`,`localReadSeq`,`localReadTime`,`remoteDeliverySeq`,`remoteDeliveryTime`,`remoteReadSeq`,`remoteReadTime`,`remoteReadUserId`,`pinnedAt`,`hiddenByUser`,`hiddenByBlock`,`totalUnreadSuppressedReason`,`unreadPolicyVersion`,`archivedAt`,`archivedPinnedAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ConversationEntity entity) {
        // Non-null strings use bindString; the three nullable ones (peerUserId,
        // lastMessageClientMsgId, remoteReadUserId) go through bindNullable so null becomes SQL
        // NULL.
        statement.bindString(1, entity.getConversationId());
        statement.bindLong(2, entity.getScene());
        statement.bindString(3, entity.getTargetId());
        bindNullable(statement, 4, entity.getPeerUserId());
        statement.bindString(5, entity.getSenderId());
        statement.bindString(6, entity.getReceiverId());
        bindNullable(statement, 7, entity.getLastMessageClientMsgId());
        statement.bindLong(8, entity.getLatestSeq());
        statement.bindLong(9, entity.getLastOrderKey());
        statement.bindLong(10, entity.getUnreadCount());
        statement.bindLong(11, entity.getLocalReadSeq());
        statement.bindLong(12, entity.getLocalReadTime());
        statement.bindLong(13, entity.getRemoteDeliverySeq());
        statement.bindLong(14, entity.getRemoteDeliveryTime());
        statement.bindLong(15, entity.getRemoteReadSeq());
        statement.bindLong(16, entity.getRemoteReadTime());
        bindNullable(statement, 17, entity.getRemoteReadUserId());
        statement.bindLong(18, entity.getPinnedAt());
        // Booleans are stored as 1 or 0, which the hiddenByUser = 0 and hiddenByBlock = 0 tests in
        // sumUnread rely on and __entityOf reads back with != 0.
        statement.bindLong(19, entity.getHiddenByUser() ? 1L : 0L);
        statement.bindLong(20, entity.getHiddenByBlock() ? 1L : 0L);
        statement.bindLong(21, entity.getTotalUnreadSuppressedReason());
        statement.bindLong(22, entity.getUnreadPolicyVersion());
        statement.bindLong(23, entity.getArchivedAt());
        statement.bindLong(24, entity.getArchivedPinnedAt());
        statement.bindLong(25, entity.getCreatedAt());
        statement.bindLong(26, entity.getUpdatedAt());
      }
    };
    // Receipts never move a cursor back: an older delivery or read seq leaves the row alone.
    this.__preparedStmtOfUpdateDeliveredSeq = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The guard is strict, so a receipt repeating the stored seq changes nothing, not even
        // remoteDeliveryTime or updatedAt. Example: stored 10, seq 12 sets 12 and returns 1; a
        // later seq 12 or 9 returns 0.
        return "UPDATE ld_conversation SET remoteDeliverySeq = ?, remoteDeliveryTime = ?, updatedAt = ? WHERE conversationId = ? AND remoteDeliverySeq < ?";
      }
    };
    this.__preparedStmtOfUpdateReadSeq = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same strict guard on remoteReadSeq; remoteReadUserId is overwritten together with the
        // seq, with NULL when no reader id is given.
        return "UPDATE ld_conversation SET remoteReadSeq = ?, remoteReadTime = ?, remoteReadUserId = ?, updatedAt = ? WHERE conversationId = ? AND remoteReadSeq < ?";
      }
    };
    // pinnedAt 0 unpins.
    this.__preparedStmtOfUpdatePinnedState = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No guard: the row takes the given pinnedAt whatever it held, and the count is 0 only
        // when no row has that conversationId.
        return "UPDATE ld_conversation SET pinnedAt = ?, updatedAt = ? WHERE conversationId = ?";
      }
    };
  }

  /**
   * Package-visible so NotificationDaoImpl binds its nullable strings the same way.
   */
  static void bindNullable(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  @Override
  public Object upsert(final ConversationEntity conversation, final Continuation<? super Unit> arg1) {
    // The adapter write runs inside its own transaction, so a failure rolls back and surfaces from
    // the suspend call.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfConversationEntity.insert(conversation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object findById(final String conversationId, final Continuation<? super ConversationEntity> arg1) {
    // resolveConversationContext treats the null result for a missing row as delivery and read
    // seqs of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ld_conversation WHERE conversationId = ? LIMIT 1", 1);
    _statement.bindString(1, conversationId);
    // The CancellationSignal lets cancelling the calling coroutine abort the running query.
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<ConversationEntity>() {
      @Override
      public ConversationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return _cursor.moveToFirst() ? __entityOf(_cursor) : null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  /**
   * Sums unread over the conversations the list shows: not hidden, not suppressed, and archived
   * ones only when includeArchived is true.
   */
  @Override
  public Object sumUnread(final boolean includeArchived, final Continuation<? super Integer> arg1) {
    // SUM over no rows is NULL, hence IFNULL to 0. Example: visible unarchived counts 2 and 5 plus
    // an archived 4 give 7 with includeArchived false and 11 with true.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT IFNULL(SUM(unreadCount), 0) FROM ld_conversation WHERE hiddenByUser = 0 AND hiddenByBlock = 0 AND totalUnreadSuppressedReason = 0 AND (? = 1 OR archivedAt = 0)", 1);
    // Slot 1 holds the flag as 1 or 0 for the (? = 1 OR archivedAt = 0) test.
    _statement.bindLong(1, includeArchived ? 1L : 0L);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An aggregate without GROUP BY yields one row; the 0 fallback covers a cursor with
          // none.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object getArchivedIds(final int scene, final Continuation<? super List<String>> arg1) {
    // archivedAt > 0 counts as archived, the reverse of the archivedAt = 0 test in sumUnread; the
    // scene filter keeps one scene's ids.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT conversationId FROM ld_conversation WHERE scene = ? AND archivedAt > 0", 1);
    _statement.bindLong(1, scene);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty list, not null, when nothing matches.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(_cursor.getString(0));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  @Override
  public Object updateDeliveredSeq(final String conversationId, final long seq, final long serverTime,
      final long updatedAt, final Continuation<? super Integer> arg4) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // seq is bound twice: slot 1 is the new value, slot 5 the guard it must exceed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDeliveredSeq.acquire();
        _stmt.bindLong(1, seq);
        _stmt.bindLong(2, serverTime);
        _stmt.bindLong(3, updatedAt);
        _stmt.bindString(4, conversationId);
        _stmt.bindLong(5, seq);
        __db.beginTransaction();
        try {
          // The count is 0 when the row is missing or already at or past seq.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateDeliveredSeq.release(_stmt);
        }
      }
    }, arg4);
  }

  @Override
  public Object updateReadSeq(final String conversationId, final long seq, final long serverTime,
      final String readUserId, final long updatedAt, final Continuation<? super Integer> arg5) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Slots 1 and 6 both carry seq, as in updateDeliveredSeq.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReadSeq.acquire();
        _stmt.bindLong(1, seq);
        _stmt.bindLong(2, serverTime);
        bindNullable(_stmt, 3, readUserId);
        _stmt.bindLong(4, updatedAt);
        _stmt.bindString(5, conversationId);
        _stmt.bindLong(6, seq);
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateReadSeq.release(_stmt);
        }
      }
    }, arg5);
  }

  @Override
  public Object updatePinnedState(final String conversationId, final long pinnedAt, final long updatedAt,
      final Continuation<? super Integer> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePinnedState.acquire();
        _stmt.bindLong(1, pinnedAt);
        _stmt.bindLong(2, updatedAt);
        _stmt.bindString(3, conversationId);
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdatePinnedState.release(_stmt);
        }
      }
    }, arg3);
  }

  /**
   * Keeps SQL NULL as null; NotificationDaoImpl reads its nullable strings through it too.
   */
  static String __stringOrNull(final Cursor cursor, final int index) {
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  /**
   * Looks each column up by name, so the SELECT * order does not matter but a missing column
   * throws; the arguments must follow the ConversationEntity constructor order.
   */
  static ConversationEntity __entityOf(final Cursor c) {
    return new ConversationEntity(
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "conversationId")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "scene")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "targetId")),
        __stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "peerUserId")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "senderId")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "receiverId")),
        __stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "lastMessageClientMsgId")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "latestSeq")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "lastOrderKey")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "unreadCount")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "localReadSeq")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "localReadTime")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "remoteDeliverySeq")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "remoteDeliveryTime")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "remoteReadSeq")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "remoteReadTime")),
        __stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "remoteReadUserId")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "pinnedAt")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "hiddenByUser")) != 0,
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "hiddenByBlock")) != 0,
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "totalUnreadSuppressedReason")),
        c.getInt(CursorUtil.getColumnIndexOrThrow(c, "unreadPolicyVersion")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "archivedAt")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "archivedPinnedAt")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "createdAt")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "updatedAt")));
  }
}
