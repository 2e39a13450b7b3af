package app.friend.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import sdk.im.client.core.storage.db.contact.entity.ContactProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Room implementation of UserProfileDao over ld_user_profile; upserts replace the whole row. */
public final class UserProfileDao_Impl implements UserProfileDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<ContactProfile> __insertionAdapterOfContactProfile;

  public UserProfileDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactProfile = new EntityInsertionAdapter<ContactProfile>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ld_user_profile` (`userId`,`nickname`,`avatar`,`signature`,`account`,`phone`,`hasPwd`,`status`,`allowFriendAdd`,`showOnlineStatus`,`serverUpdatedAt`,`localUpdatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ContactProfile entity) {
        statement.bindString(1, entity.getUserId());
        statement.bindString(2, entity.getNickname());
        ConversationDao_Impl.bindNullable(statement, 3, entity.getAvatar());
        ConversationDao_Impl.bindNullable(statement, 4, entity.getSignature());
        ConversationDao_Impl.bindNullable(statement, 5, entity.getAccount());
        ConversationDao_Impl.bindNullable(statement, 6, entity.getPhone());
        bindInt(statement, 7, entity.getHasPwd());
        bindInt(statement, 8, entity.getStatus());
        bindInt(statement, 9, entity.getAllowFriendAdd());
        bindInt(statement, 10, entity.getShowOnlineStatus());
        statement.bindLong(11, entity.getServerUpdatedAt());
        statement.bindLong(12, entity.getLocalUpdatedAt());
      }
    };
  }

  static void bindInt(final SupportSQLiteStatement statement, final int index, final Integer value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, value);
    }
  }

  static Integer intOrNull(final Cursor cursor, final int index) {
    return cursor.isNull(index) ? null : cursor.getInt(index);
  }

  @Override
  public Object upsert(final ContactProfile profile, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfContactProfile.insert(profile);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object upsertAll(final List<ContactProfile> profiles, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfContactProfile.insert(profiles);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object getById(final String userId, final Continuation<? super ContactProfile> arg1) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ld_user_profile WHERE userId = ? LIMIT 1", 1);
    _statement.bindString(1, userId);
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<ContactProfile>() {
      @Override
      public ContactProfile call() throws Exception {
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

  @Override
  public Object getByIds(final List<String> userIds, final Continuation<? super List<ContactProfile>> arg1) {
    final StringBuilder _stringBuilder = new StringBuilder("SELECT * FROM ld_user_profile WHERE userId IN (");
    StringUtil.appendPlaceholders(_stringBuilder, userIds.size());
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), userIds.size());
    int _argIndex = 1;
    for (String _item : userIds) {
      _statement.bindString(_argIndex++, _item);
    }
    return CoroutinesRoom.execute(__db, false, new CancellationSignal(), new Callable<List<ContactProfile>>() {
      @Override
      public List<ContactProfile> call() throws Exception {
        final Cursor c = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ContactProfile> _result = new ArrayList<ContactProfile>(c.getCount());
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

  static ContactProfile __entityOf(final Cursor c) {
    return new ContactProfile(
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "userId")),
        c.getString(CursorUtil.getColumnIndexOrThrow(c, "nickname")),
        ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "avatar")),
        ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "signature")),
        ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "account")),
        ConversationDao_Impl.__stringOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "phone")),
        intOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "hasPwd")),
        intOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "status")),
        intOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "allowFriendAdd")),
        intOrNull(c, CursorUtil.getColumnIndexOrThrow(c, "showOnlineStatus")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "serverUpdatedAt")),
        c.getLong(CursorUtil.getColumnIndexOrThrow(c, "localUpdatedAt")));
  }
}
