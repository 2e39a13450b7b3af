/*
 * Stores one unread total per scope through Room: the constructor builds a shared INSERT OR
 * REPLACE statement, and upsertTotal acquires it, binds scope, total and time, runs it in a write
 * transaction and releases it in finally.
 */
package app.friend.data.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Room implementation of ConversationUnreadStatDao over ld_conversation_unread_stat. */
public final class ConversationUnreadStatDao_Impl implements ConversationUnreadStatDao {
  public final RoomDatabase __db;

  public final SharedSQLiteStatement __preparedStmtOfUpsertTotal;

  public ConversationUnreadStatDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__preparedStmtOfUpsertTotal = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // All three columns are written, so when scope matches an existing row's key the old total
        // and updatedAt are replaced, not added to.
        return "INSERT OR REPLACE INTO ld_conversation_unread_stat (scope, totalUnread, updatedAt) VALUES (?, ?, ?)";
      }
    };
  }

  @Override
  public Object upsertTotal(final String scope, final int totalUnread, final long updatedAt,
      final Continuation<? super Unit> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpsertTotal.acquire();
        _stmt.bindString(1, scope);
        _stmt.bindLong(2, totalUnread);
        _stmt.bindLong(3, updatedAt);
        __db.beginTransaction();
        try {
          // The inserted row id is discarded; the call returns Unit.
          _stmt.executeInsert();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpsertTotal.release(_stmt);
        }
      }
    }, arg3);
  }
}
