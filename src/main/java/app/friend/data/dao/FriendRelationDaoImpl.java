/*
 * Keeps friend relation rows in the ld_friend_relation table and reads them back, either alone as
 * ContactRelation objects or joined with ld_user_profile as FriendRecord objects that add a
 * nickname and avatar. The constructor prepares one insertion adapter and six reusable SQL
 * statements; every write method later binds its arguments into one of them, or into a statement
 * built on the spot for a variable-length id list, and runs it inside its own database
 * transaction. Each one-shot method hands a Callable to CoroutinesRoom.execute, so it suspends and
 * later resumes with the result. Each observe method returns a Flow that runs its query again
 * whenever either table changes. Queries are acquired from Room's pool per call and released once
 * their cursor is read, except for flows, which keep theirs until the flow's Callable is
 * finalized.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.client.data.local.store.friend.db.entity.ContactRelation;
import app.client.data.local.store.friend.model.FriendRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Implements ContactStore over a single RoomDatabase. Every field is final and set once in the
 * constructor, and each compiled statement is shared by all calls to the method that uses it.
 */
public final class FriendRelationDaoImpl implements ContactStore {
    /**
     * Database used for every query, transaction and compiled statement below; the flows also
     * register their table names with it so that they are told of changes.
     */
    public final RoomDatabase db;
    /**
     * Shared by insertRelation and insertRelations, so single and batch inserts both write rows
     * with the same column order and the same replace-on-conflict rule.
     */
    public final EntityInsertionAdapter<ContactRelation> insertionAdapter;
    /**
     * Each SharedSQLiteStatement holds one compiled statement that a caller acquires, binds, runs
     * and then releases, so the next caller can reuse it instead of compiling the SQL again.
     */
    public final SharedSQLiteStatement deleteStatement;
    public final SharedSQLiteStatement updateRemarkStatement;
    public final SharedSQLiteStatement updateStatusStatement;
    public final SharedSQLiteStatement updateBlockedStatement;
    public final SharedSQLiteStatement updateDisturbStatement;
    /**
     * Unlike the other update statements, this one does not touch localUpdatedAt.
     */
    public final SharedSQLiteStatement updateCreatedAtStatement;

    /**
     * Only supplies SQL text here. The shared statements are compiled by Room when they are first
     * acquired, not when this constructor runs.
     */
    public FriendRelationDaoImpl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<ContactRelation>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // INSERT OR REPLACE deletes any existing row that clashes on a primary or unique
                // key and inserts the new one. Writing a relation whose key is already stored
                // therefore overwrites every column of it instead of failing.
                return "INSERT OR REPLACE INTO `ld_friend_relation` (`friendId`,`remark`,`disturbStatus`,`status`,`isBlocked`,`isDeleted`,`serverCreatedAt`,`serverUpdatedAt`,`localUpdatedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, ContactRelation entity) {
                ContactRelation friendRelation = entity;
                String str = friendRelation.friendId;
                // A null string must go through bindNull. Both text fields may be null here and
                // are stored as SQL NULL.
                if (str == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, str);
                }
                String str2 = friendRelation.remark;
                if (str2 == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, str2);
                }
                statement.bindLong(3, friendRelation.disturbStatus);
                statement.bindLong(4, friendRelation.status);
                // SQLite has no boolean type, so flags are stored as 1 or 0. Readers below turn
                // them back with getInt(...) != 0, so any non-zero value reads as true.
                statement.bindLong(5, friendRelation.isBlocked ? 1L : 0L);
                statement.bindLong(6, friendRelation.isDeleted ? 1L : 0L);
                // The three timestamps are stored as 64-bit integers exactly as given; no unit
                // conversion happens here.
                statement.bindLong(7, friendRelation.serverCreatedAt);
                statement.bindLong(8, friendRelation.serverUpdatedAt);
                statement.bindLong(9, friendRelation.localUpdatedAt);
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // SharedSQLiteStatement
            public String createQuery() {
                // Removes the row outright rather than flagging isDeleted; updateStatus is the
                // path that only sets the flag.
                return "\n        DELETE FROM ld_friend_relation\n        WHERE friendId = ?\n        ";
            }
        };
        this.updateRemarkStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // SharedSQLiteStatement
            public String createQuery() {
                // Each user-facing update below also stamps localUpdatedAt, which observeFriends
                // and getFriends use as their last sort key.
                return "\n        UPDATE ld_friend_relation\n        SET remark = ?,\n            localUpdatedAt = ?\n        WHERE friendId = ?\n        ";
            }
        };
        this.updateStatusStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // SharedSQLiteStatement
            public String createQuery() {
                // Status and the deleted flag are always written together, so a caller changing
                // one must pass the current or intended value of the other.
                return "\n        UPDATE ld_friend_relation\n        SET status = ?,\n            isDeleted = ?,\n            localUpdatedAt = ?\n        WHERE friendId = ?\n        ";
            }
        };
        this.updateBlockedStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // SharedSQLiteStatement
            public String createQuery() {
                return "\n        UPDATE ld_friend_relation\n        SET isBlocked = ?,\n            localUpdatedAt = ?\n        WHERE friendId = ?\n        ";
            }
        };
        this.updateDisturbStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // SharedSQLiteStatement
            public String createQuery() {
                return "\n        UPDATE ld_friend_relation\n        SET disturbStatus = ?,\n            localUpdatedAt = ?\n        WHERE friendId = ?\n        ";
            }
        };
        this.updateCreatedAtStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // SharedSQLiteStatement
            public String createQuery() {
                // Rewrites only the server creation time. It changes the sort order of the lists
                // ordered by serverCreatedAt, and may change getMaxBlockedCreatedAt.
                return "\n        UPDATE ld_friend_relation\n        SET serverCreatedAt = ?\n        WHERE friendId = ?\n        ";
            }
        };
    }

    @Override // app.friend.data.dao.ContactStore
    public Object insertRelations(final List<ContactRelation> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The outer transaction comes before the adapter call so that all rows in the list
                // commit or roll back together.
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    FriendRelationDaoImpl.this.insertionAdapter.insert(list);
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran. If insert
                    // threw, the finally block still ends the transaction, which then rolls back,
                    // and the exception propagates to the caller.
                    FriendRelationDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getRelation(String friendId, Continuation<? super ContactRelation> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * FROM ld_friend_relation\n        WHERE friendId = ?\n        LIMIT 1\n        ", 1);
        // SQL compares NULL = NULL as unknown, never true, so a null id matches no row and the
        // method returns null rather than throwing.
        if (friendId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, friendId);
        }
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<ContactRelation>() {
            @Override // java.util.concurrent.Callable
            public ContactRelation call() throws Exception {
                ContactRelation friendRelation = null;
                String remark = null;
                // The query runs on Room's executor inside the Callable, not on the thread that
                // called getRelation; the bound query object is captured from the enclosing
                // method.
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    // getColumnIndexOrThrow fails with an exception if a name is missing from the
                    // SELECT * result, so renaming a column in the table breaks this read at run
                    // time.
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "localUpdatedAt");
                    // LIMIT 1 leaves at most one row. If moveToFirst finds none, friendRelation
                    // stays null and is returned as is.
                    if (cursor.moveToFirst()) {
                        String id = cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
                        if (!cursor.isNull(columnIndex2)) {
                            remark = cursor.getString(columnIndex2);
                        }
                        // Arguments must follow the ContactRelation constructor order; the two
                        // flags are rebuilt from stored 1 or 0 integers.
                        friendRelation = new ContactRelation(id, remark, cursor.getInt(columnIndex3), cursor.getInt(columnIndex4), cursor.getInt(columnIndex5) != 0, cursor.getInt(columnIndex6) != 0, cursor.getLong(columnIndex7), cursor.getLong(columnIndex8), cursor.getLong(columnIndex9));
                    }
                    return friendRelation;
                } finally {
                    // The cursor is closed before the query goes back to Room's pool, and both
                    // happen even if a column lookup threw. After release the query object must
                    // not be touched again.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getMaxBlockedCreatedAt(Continuation<? super Long> continuation) {
        // An aggregate without GROUP BY always yields exactly one row, and IFNULL turns the NULL
        // produced by an empty set into 0. With no blocked rows the result is 0L, not null.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT IFNULL(MAX(serverCreatedAt), 0)\n        FROM ld_friend_relation\n        WHERE isBlocked = 1\n        ", 0);
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() throws Exception {
                Long l = null;
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    // Defensive checks; given the query above, the cursor always has one non-null
                    // value, so l ends up as a Long.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        l = Long.valueOf(cursor.getLong(0));
                    }
                    return l;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getRelations(List<String> friendIds, Continuation<? super List<ContactRelation>> continuation) {
        StringBuilder builder = new StringBuilder();
        builder.append("\n");
        builder.append("        SELECT * FROM ld_friend_relation");
        builder.append("\n");
        builder.append("        WHERE friendId IN (");
        int size = friendIds.size();
        // Writes one comma-separated placeholder per id. For ids ["a","b","c"] the clause becomes
        // IN (?,?,?). A very long list adds as many parameters, which SQLite caps per statement.
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        builder.append("\n");
        builder.append("        ");
        // The argument count must equal the number of placeholders just appended; no other
        // parameters appear in this SQL.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), 0 + size);
        int i = 1;
        // Binding starts at index 1, because SQL parameter indexes are one-based, and follows list
        // order. A null entry binds NULL and matches nothing. A duplicate id still yields its row
        // only once, since IN tests membership.
        for (String id : friendIds) {
            if (id == null) {
                query.bindNull(i);
            } else {
                query.bindString(i, id);
            }
            i++;
        }
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<List<ContactRelation>>() {
            @Override // java.util.concurrent.Callable
            public List<ContactRelation> call() throws Exception {
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "localUpdatedAt");
                    // Sizing the list by getCount avoids growing it while rows are copied; an
                    // empty result gives an empty list, never null.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Same mapping as getRelation, with the remark null check written inline.
                        arrayList.add(new ContactRelation(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.getInt(columnIndex3), cursor.getInt(columnIndex4), cursor.getInt(columnIndex5) != 0, cursor.getInt(columnIndex6) != 0, cursor.getLong(columnIndex7), cursor.getLong(columnIndex8), cursor.getLong(columnIndex9)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Flow<List<FriendRecord>> observeFriends() {
        // LEFT JOIN keeps relations with no matching profile, giving a null nickname and avatar
        // for them. Newest server creation comes first; ties fall back to serverUpdatedAt, then to
        // localUpdatedAt.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            rel.friendId AS friendId,\n            profile.nickname AS nickname,\n            profile.avatar AS avatar,\n            rel.remark AS remark,\n            rel.disturbStatus AS disturbStatus,\n            rel.status AS status,\n            rel.isBlocked AS isBlocked,\n            rel.isDeleted AS isDeleted,\n            rel.serverCreatedAt AS serverCreatedAt,\n            rel.serverUpdatedAt AS serverUpdatedAt\n        FROM ld_friend_relation rel\n        LEFT JOIN ld_user_profile profile\n            ON profile.userId = rel.friendId\n        ORDER BY rel.serverCreatedAt DESC, rel.serverUpdatedAt DESC, rel.localUpdatedAt DESC\n        ", 0);
        // Both table names are listed so that a change to a profile, not only to a relation, makes
        // Room re-run the Callable and emit a new list.
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"ld_friend_relation", "ld_user_profile"}, new Callable<List<FriendRecord>>() {
            @Override // java.util.concurrent.Callable
            public List<FriendRecord> call() throws Exception {
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "avatar");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex10 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new FriendRecord(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3), cursor.isNull(columnIndex4) ? null : cursor.getString(columnIndex4), cursor.getInt(columnIndex5), cursor.getInt(columnIndex6), cursor.getInt(columnIndex7) != 0, cursor.getInt(columnIndex8) != 0, cursor.getLong(columnIndex9), cursor.getLong(columnIndex10)));
                    }
                    return arrayList;
                } finally {
                    // Only the cursor is closed per run; the query stays bound because every later
                    // invalidation runs this same Callable with it again.
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    @Override // app.friend.data.dao.ContactStore
    public Object deleteRelation(final String friendId, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                // Acquire hands out the shared compiled statement, and the release on both paths
                // below returns it, so a second caller does not wait for or rebind a statement
                // still in use.
                SupportSQLiteStatement statement = FriendRelationDaoImpl.this.deleteStatement.acquire();
                String id = friendId;
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                // The id is bound before the transaction starts; binding touches only the
                // statement, so the transaction covers just the delete itself.
                FriendRelationDaoImpl.this.db.beginTransaction();
                Integer result;
                try {
                    result = Integer.valueOf(statement.executeUpdateDelete());
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                } catch (Throwable th) {
                    FriendRelationDaoImpl.this.db.endTransaction();
                    FriendRelationDaoImpl.this.deleteStatement.release(statement);
                    throw th;
                }
                // Normal path: the successful transaction commits here, and the statement is
                // released only after the commit.
                FriendRelationDaoImpl.this.db.endTransaction();
                SharedSQLiteStatement sharedStatement = FriendRelationDaoImpl.this.deleteStatement;
                sharedStatement.release(statement);
                return result;
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Flow<FriendRecord> observeFriend(String friendId) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            rel.friendId AS friendId,\n            profile.nickname AS nickname,\n            profile.avatar AS avatar,\n            rel.remark AS remark,\n            rel.disturbStatus AS disturbStatus,\n            rel.status AS status,\n            rel.isBlocked AS isBlocked,\n            rel.isDeleted AS isDeleted,\n            rel.serverCreatedAt AS serverCreatedAt,\n            rel.serverUpdatedAt AS serverUpdatedAt\n        FROM ld_friend_relation rel\n        LEFT JOIN ld_user_profile profile\n            ON profile.userId = rel.friendId\n        WHERE rel.friendId = ?\n        LIMIT 1\n        ", 1);
        // Bound once when the flow is created; every later re-run of the Callable reuses this
        // binding.
        query.bindString(1, friendId);
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"ld_friend_relation", "ld_user_profile"}, new Callable<FriendRecord>() {
            @Override // java.util.concurrent.Callable
            public FriendRecord call() throws Exception {
                FriendRecord friendRecord = null;
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "avatar");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex10 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    // LIMIT 1 means at most one row. The flow emits a new value whenever either
                    // table changes, even if this friend's row did not.
                    if (cursor.moveToFirst()) {
                        friendRecord = new FriendRecord(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3), cursor.isNull(columnIndex4) ? null : cursor.getString(columnIndex4), cursor.getInt(columnIndex5), cursor.getInt(columnIndex6), cursor.getInt(columnIndex7) != 0, cursor.getInt(columnIndex8) != 0, cursor.getLong(columnIndex9), cursor.getLong(columnIndex10));
                    }
                    return friendRecord;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getBlockedRelations(Continuation<? super List<ContactRelation>> continuation) {
        // isBlocked = 1 matches only rows written as true by the binders above, which store
        // exactly 1.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT * FROM ld_friend_relation\n        WHERE isBlocked = 1\n        ORDER BY serverCreatedAt DESC, serverUpdatedAt DESC, friendId ASC\n        ", 0);
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<List<ContactRelation>>() {
            @Override // java.util.concurrent.Callable
            public List<ContactRelation> call() throws Exception {
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "localUpdatedAt");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new ContactRelation(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.getInt(columnIndex3), cursor.getInt(columnIndex4), cursor.getInt(columnIndex5) != 0, cursor.getInt(columnIndex6) != 0, cursor.getLong(columnIndex7), cursor.getLong(columnIndex8), cursor.getLong(columnIndex9)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getFriend(String friendId, Continuation<? super FriendRecord> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            rel.friendId AS friendId,\n            profile.nickname AS nickname,\n            profile.avatar AS avatar,\n            rel.remark AS remark,\n            rel.disturbStatus AS disturbStatus,\n            rel.status AS status,\n            rel.isBlocked AS isBlocked,\n            rel.isDeleted AS isDeleted,\n            rel.serverCreatedAt AS serverCreatedAt,\n            rel.serverUpdatedAt AS serverUpdatedAt\n        FROM ld_friend_relation rel\n        LEFT JOIN ld_user_profile profile\n            ON profile.userId = rel.friendId\n        WHERE rel.friendId = ?\n        LIMIT 1\n        ", 1);
        if (friendId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, friendId);
        }
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<FriendRecord>() {
            @Override // java.util.concurrent.Callable
            public FriendRecord call() throws Exception {
                FriendRecord friendRecord = null;
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "avatar");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex10 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    if (cursor.moveToFirst()) {
                        friendRecord = new FriendRecord(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3), cursor.isNull(columnIndex4) ? null : cursor.getString(columnIndex4), cursor.getInt(columnIndex5), cursor.getInt(columnIndex6), cursor.getInt(columnIndex7) != 0, cursor.getInt(columnIndex8) != 0, cursor.getLong(columnIndex9), cursor.getLong(columnIndex10));
                    }
                    return friendRecord;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getFriends(Continuation<? super List<FriendRecord>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            rel.friendId AS friendId,\n            profile.nickname AS nickname,\n            profile.avatar AS avatar,\n            rel.remark AS remark,\n            rel.disturbStatus AS disturbStatus,\n            rel.status AS status,\n            rel.isBlocked AS isBlocked,\n            rel.isDeleted AS isDeleted,\n            rel.serverCreatedAt AS serverCreatedAt,\n            rel.serverUpdatedAt AS serverUpdatedAt\n        FROM ld_friend_relation rel\n        LEFT JOIN ld_user_profile profile\n            ON profile.userId = rel.friendId\n        ORDER BY rel.serverCreatedAt DESC, rel.serverUpdatedAt DESC, rel.localUpdatedAt DESC\n        ", 0);
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<List<FriendRecord>>() {
            @Override // java.util.concurrent.Callable
            public List<FriendRecord> call() throws Exception {
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "avatar");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex10 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new FriendRecord(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3), cursor.isNull(columnIndex4) ? null : cursor.getString(columnIndex4), cursor.getInt(columnIndex5), cursor.getInt(columnIndex6), cursor.getInt(columnIndex7) != 0, cursor.getInt(columnIndex8) != 0, cursor.getLong(columnIndex9), cursor.getLong(columnIndex10)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Flow<List<FriendRecord>> observeBlockedFriends() {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT\n            rel.friendId AS friendId,\n            profile.nickname AS nickname,\n            profile.avatar AS avatar,\n            rel.remark AS remark,\n            rel.disturbStatus AS disturbStatus,\n            rel.status AS status,\n            rel.isBlocked AS isBlocked,\n            rel.isDeleted AS isDeleted,\n            rel.serverCreatedAt AS serverCreatedAt,\n            rel.serverUpdatedAt AS serverUpdatedAt\n        FROM ld_friend_relation rel\n        LEFT JOIN ld_user_profile profile\n            ON profile.userId = rel.friendId\n        WHERE rel.isBlocked = 1\n        ORDER BY rel.serverCreatedAt DESC, rel.serverUpdatedAt DESC, rel.friendId ASC\n        ", 0);
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"ld_friend_relation", "ld_user_profile"}, new Callable<List<FriendRecord>>() {
            @Override // java.util.concurrent.Callable
            public List<FriendRecord> call() throws Exception {
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    int columnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "friendId");
                    int columnIndex2 = CursorUtil.getColumnIndexOrThrow(cursor, "nickname");
                    int columnIndex3 = CursorUtil.getColumnIndexOrThrow(cursor, "avatar");
                    int columnIndex4 = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int columnIndex5 = CursorUtil.getColumnIndexOrThrow(cursor, "disturbStatus");
                    int columnIndex6 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int columnIndex7 = CursorUtil.getColumnIndexOrThrow(cursor, "isBlocked");
                    int columnIndex8 = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
                    int columnIndex9 = CursorUtil.getColumnIndexOrThrow(cursor, "serverCreatedAt");
                    int columnIndex10 = CursorUtil.getColumnIndexOrThrow(cursor, "serverUpdatedAt");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new FriendRecord(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex), cursor.isNull(columnIndex2) ? null : cursor.getString(columnIndex2), cursor.isNull(columnIndex3) ? null : cursor.getString(columnIndex3), cursor.isNull(columnIndex4) ? null : cursor.getString(columnIndex4), cursor.getInt(columnIndex5), cursor.getInt(columnIndex6), cursor.getInt(columnIndex7) != 0, cursor.getInt(columnIndex8) != 0, cursor.getLong(columnIndex9), cursor.getLong(columnIndex10)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                query.release();
            }
        });
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getMaxServerUpdatedAt(Continuation<? super Long> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT IFNULL(MAX(serverUpdatedAt), 0)\n        FROM ld_friend_relation\n        ", 0);
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() throws Exception {
                Long l = null;
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        l = Long.valueOf(cursor.getLong(0));
                    }
                    return l;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object getDisturbFriendIds(Continuation<? super List<String>> continuation) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("\n        SELECT friendId\n        FROM ld_friend_relation\n        WHERE disturbStatus = 1\n        ", 0);
        return CoroutinesRoom.execute(this.db, false, new CancellationSignal(), new Callable<List<String>>() {
            @Override // java.util.concurrent.Callable
            public List<String> call() throws Exception {
                Cursor cursor = DBUtil.query(FriendRelationDaoImpl.this.db, query, false, null);
                try {
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Column 0 is the only selected column, friendId; a NULL id is added to
                        // the list as null, not skipped.
                        arrayList.add(cursor.isNull(0) ? null : cursor.getString(0));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object updateStatus(final String friendId, final int status, final boolean isDeleted, final long localUpdatedAt, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                SharedSQLiteStatement sharedStatement;
                // Parameter order follows the SQL: 1 status, 2 isDeleted as 1 or 0, 3
                // localUpdatedAt, 4 the id in the WHERE clause.
                SupportSQLiteStatement statement = FriendRelationDaoImpl.this.updateStatusStatement.acquire();
                statement.bindLong(1, status);
                statement.bindLong(2, isDeleted ? 1L : 0L);
                statement.bindLong(3, localUpdatedAt);
                String id = friendId;
                if (id == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, id);
                }
                // The same commit-or-rollback pattern as deleteRelation, written with finally:
                // endTransaction runs on both paths and commits only if setTransactionSuccessful
                // was reached.
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    Integer result = Integer.valueOf(statement.executeUpdateDelete());
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return result;
                } finally {
                    FriendRelationDaoImpl.this.db.endTransaction();
                    // The shared statement is released after the transaction ends, whether the
                    // update succeeded or threw.
                    sharedStatement = FriendRelationDaoImpl.this.updateStatusStatement;
                    sharedStatement.release(statement);
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object insertRelation(final ContactRelation contactRelation, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    FriendRelationDaoImpl.this.insertionAdapter.insert(contactRelation);
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    FriendRelationDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object updateDisturbStatuses(final List<String> friendIds, final int disturbStatus, final long localUpdatedAt, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                StringBuilder builder = new StringBuilder();
                builder.append("\n");
                builder.append("        UPDATE ld_friend_relation");
                builder.append("\n");
                builder.append("        SET disturbStatus = ");
                builder.append("?");
                builder.append(",");
                builder.append("\n");
                builder.append("            localUpdatedAt = ");
                builder.append("?");
                builder.append("\n");
                builder.append("        WHERE friendId IN (");
                int size = friendIds.size();
                // For ids ["x","y"] the clause becomes IN (?,?), giving four parameters in total.
                StringUtil.appendPlaceholders(builder, size);
                builder.append(")");
                builder.append("\n");
                builder.append("        ");
                // The statement is compiled from the finished text only after all placeholders are
                // appended; binding must match that final count.
                SupportSQLiteStatement statement = FriendRelationDaoImpl.this.db.compileStatement(builder.toString());
                statement.bindLong(1, disturbStatus);
                statement.bindLong(2, localUpdatedAt);
                // Positions 1 and 2 already hold disturbStatus and localUpdatedAt, so ids start at
                // 3. For ["x","y"], x goes to 3 and y to 4.
                int i2 = 3;
                for (String id : friendIds) {
                    if (id == null) {
                        statement.bindNull(i2);
                    } else {
                        statement.bindString(i2, id);
                    }
                    i2++;
                }
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    // The count covers only rows that exist. For ["x","x","z"] with only x stored,
                    // the result is 1, because duplicates and unknown ids add nothing.
                    Integer result = Integer.valueOf(statement.executeUpdateDelete());
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return result;
                } finally {
                    FriendRelationDaoImpl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object updateServerCreatedAt(final String friendId, final long serverCreatedAt, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                SharedSQLiteStatement sharedStatement;
                SupportSQLiteStatement statement = FriendRelationDaoImpl.this.updateCreatedAtStatement.acquire();
                statement.bindLong(1, serverCreatedAt);
                String id = friendId;
                if (id == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, id);
                }
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    Integer result = Integer.valueOf(statement.executeUpdateDelete());
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return result;
                } finally {
                    FriendRelationDaoImpl.this.db.endTransaction();
                    sharedStatement = FriendRelationDaoImpl.this.updateCreatedAtStatement;
                    sharedStatement.release(statement);
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object updateDisturbStatus(final String friendId, final int disturbStatus, final long localUpdatedAt, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                SharedSQLiteStatement sharedStatement;
                SupportSQLiteStatement statement = FriendRelationDaoImpl.this.updateDisturbStatement.acquire();
                statement.bindLong(1, disturbStatus);
                statement.bindLong(2, localUpdatedAt);
                String id = friendId;
                if (id == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, id);
                }
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    Integer result = Integer.valueOf(statement.executeUpdateDelete());
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return result;
                } finally {
                    FriendRelationDaoImpl.this.db.endTransaction();
                    sharedStatement = FriendRelationDaoImpl.this.updateDisturbStatement;
                    sharedStatement.release(statement);
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object updateBlocked(final String friendId, final boolean isBlocked, final long localUpdatedAt, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                SharedSQLiteStatement sharedStatement;
                SupportSQLiteStatement statement = FriendRelationDaoImpl.this.updateBlockedStatement.acquire();
                // Stored as 1 or 0 so that the isBlocked = 1 filters elsewhere match exactly the
                // rows set to true here.
                statement.bindLong(1, isBlocked ? 1L : 0L);
                statement.bindLong(2, localUpdatedAt);
                String id = friendId;
                if (id == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, id);
                }
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    Integer result = Integer.valueOf(statement.executeUpdateDelete());
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return result;
                } finally {
                    FriendRelationDaoImpl.this.db.endTransaction();
                    sharedStatement = FriendRelationDaoImpl.this.updateBlockedStatement;
                    sharedStatement.release(statement);
                }
            }
        }, continuation);
    }

    @Override // app.friend.data.dao.ContactStore
    public Object updateRemark(final String friendId, final String remark, final long localUpdatedAt, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                SharedSQLiteStatement sharedStatement;
                SupportSQLiteStatement statement = FriendRelationDaoImpl.this.updateRemarkStatement.acquire();
                // The remark goes to parameter 1 and the id to parameter 3, matching the SET and
                // WHERE order in updateRemarkStatement.
                String remarkText = remark;
                if (remarkText == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, remarkText);
                }
                statement.bindLong(2, localUpdatedAt);
                String id = friendId;
                if (id == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, id);
                }
                FriendRelationDaoImpl.this.db.beginTransaction();
                try {
                    Integer result = Integer.valueOf(statement.executeUpdateDelete());
                    FriendRelationDaoImpl.this.db.setTransactionSuccessful();
                    return result;
                } finally {
                    FriendRelationDaoImpl.this.db.endTransaction();
                    // Released after the transaction ends, so the shared remark statement becomes
                    // free for the next caller on both the success and failure paths.
                    sharedStatement = FriendRelationDaoImpl.this.updateRemarkStatement;
                    sharedStatement.release(statement);
                }
            }
        }, continuation);
    }
}
