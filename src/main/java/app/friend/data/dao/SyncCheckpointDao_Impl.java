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

import app.im.sdk.core.storage.local.db.entity.SyncCheckpointEntity;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of SyncCheckpointDao over ld_sync_checkpoint. The unique (scopeType,
 * scopeId) index makes upsert replace the scope's one row; id 0 asks for a new id.
 */
public final class SyncCheckpointDao_Impl implements SyncCheckpointDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<SyncCheckpointEntity> __insertionAdapterOfSyncCheckpointEntity;

  public SyncCheckpointDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncCheckpointEntity = new EntityInsertionAdapter<SyncCheckpointEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ld_sync_checkpoint` (`id`,`scopeType`,`scopeId`,`lastServerSeq`,`lastServerTime`,`pendingServerSeq`,`pendingServerTime`,`pendingBatchIndex`,`pendingBatchTotal`,`pendingTotalCount`,`lastPullAt`,`syncState`,`retryCount`,`lastError`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final SyncCheckpointEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getScopeType());
        statement.bindString(3, entity.getScopeId());
        statement.bindLong(4, entity.getLastServerSeq());
        statement.bindLong(5, entity.getLastServerTime());
        statement.bindLong(6, entity.getPendingServerSeq());
        statement.bindLong(7, entity.getPendingServerTime());
        statement.bindLong(8, entity.getPendingBatchIndex());
        statement.bindLong(9, entity.getPendingBatchTotal());
        statement.bindLong(10, entity.getPendingTotalCount());
        statement.bindLong(11, entity.getLastPullAt());
        statement.bindLong(12, entity.getSyncState());
        statement.bindLong(13, entity.getRetryCount());
        ConversationDao_Impl.bindNullable(statement, 14, entity.getLastError());
        statement.bindLong(15, entity.getCreatedAt());
        statement.bindLong(16, entity.getUpdatedAt());
      }
    };
  }

  @Override
  public Object upsert(final SyncCheckpointEntity checkpoint, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSyncCheckpointEntity.insert(checkpoint);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object find(final String scopeType, final String scopeId, final Continuation<? super SyncCheckpointEntity> arg2) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ld_sync_checkpoint WHERE scopeType = ? AND scopeId = ? LIMIT 1", 2);
    _statement.bindString(1, scopeType);
    _statement.bindString(2, scopeId);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<SyncCheckpointEntity>() {
      @Override
      public SyncCheckpointEntity call() throws Exception {
        final Cursor c = DBUtil.query(__db, _statement, false, null);
        try {
          if (!c.moveToFirst()) {
            return null;
          }
          return new SyncCheckpointEntity(
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "id")),
              c.getString(CursorUtil.getColumnIndexOrThrow(c, "scopeType")),
              c.getString(CursorUtil.getColumnIndexOrThrow(c, "scopeId")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "lastServerSeq")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "lastServerTime")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "pendingServerSeq")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "pendingServerTime")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "pendingBatchIndex")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "pendingBatchTotal")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "pendingTotalCount")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "lastPullAt")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "syncState")),
              c.getInt(CursorUtil.getColumnIndexOrThrow(c, "retryCount")),
              ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "lastError")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "createdAt")),
              c.getLong(CursorUtil.getColumnIndexOrThrow(c, "updatedAt")));
        } finally {
          c.close();
          _statement.release();
        }
      }
    }, arg2);
  }
}
