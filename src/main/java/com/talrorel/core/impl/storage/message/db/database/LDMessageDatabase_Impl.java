/*
 * Defines the Room database that stores messages, conversations, conversation unread totals, sync
 * checkpoints, user profiles, notifications, notification unread state and friend relations in
 * eight SQLite tables. Room first calls createOpenHelper, which wraps a RoomOpenHelper delegate.
 * That delegate builds the tables on a fresh file, drops them on destructive migration, checks the
 * on-disk schema against expected TableInfo descriptions, and records the opened connection in
 * onOpen. The table list appears in several places: the CREATE statements, the validation blocks,
 * dropAllTables, createInvalidationTracker and clearAllTables. A table added or renamed in one
 * place has to change in all of them. DAO objects are created lazily, one per database instance,
 * through double-checked locking on the volatile fields.
 */
package com.talrorel.core.impl.storage.message.db.database;

import android.annotation.SuppressLint;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.friend.data.dao.ContactStore;
import app.friend.data.dao.ConversationDao;
import app.friend.data.dao.ConversationDao_Impl;
import app.friend.data.dao.ConversationUnreadStatDao;
import app.friend.data.dao.ConversationUnreadStatDao_Impl;
import app.friend.data.dao.FriendRelationDaoImpl;
import app.friend.data.dao.MessageDao;
import app.friend.data.dao.MessageDaoImpl;
import app.friend.data.dao.NotificationDao;
import app.friend.data.dao.NotificationDaoImpl;
import app.friend.data.dao.NotificationUnreadStateDao;
import app.friend.data.dao.NotificationUnreadStateDao_Impl;
import app.friend.data.dao.SyncCheckpointDao;
import app.friend.data.dao.SyncCheckpointDao_Impl;
import app.friend.data.dao.UserProfileDao;
import app.friend.data.dao.UserProfileDao_Impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class. Its schema, validation and DAO getters must stay in step with each
 * other, because Room validates the file against exactly the columns and indices declared below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LDMessageDatabase_Impl extends LDMessageDatabase {
  // Lazily created message DAO cache. It is volatile so that a DAO stored under the lock in
  // messageDao is seen fully constructed by threads that read it without locking.
  public volatile MessageDao _messageDao;

  // Cache for syncCheckpointDao. It stays null until first use and follows the same volatile
  // double-checked pattern as the other DAO fields.
  public volatile SyncCheckpointDao _syncCheckpointDao;

  // Cache for conversationUnreadStatDao. It is written once under the database monitor and
  // afterwards read without locking.
  public volatile ConversationUnreadStatDao _conversationUnreadStatDao;

  // Cache for userProfileDao. It is filled on first call and then reused for the lifetime of this
  // database object.
  public volatile UserProfileDao _userProfileDao;

  // Declared as ContactStore, but friendRelationDao fills it with a FriendRelationDaoImpl. It is
  // volatile for the same unlocked-read reason as the other caches.
  public volatile ContactStore _friendRelationDao;

  // Cache for notificationDao. It is set once under lock, so callers share one instance.
  public volatile NotificationDao _notificationDao;

  // Cache for notificationUnreadStateDao. It is null until the first call creates it.
  public volatile NotificationUnreadStateDao _notificationUnreadStateDao;

  // Cache for conversationDao, using the same lazy, lock-guarded initialisation as the fields
  // above.
  public volatile ConversationDao _conversationDao;

  // Builds the SQLite open helper for this database from the Room configuration. The
  // RoomOpenHelper callback decides, when the file is opened, whether to create, migrate, validate
  // or drop tables. The actual helper comes from the configuration's factory, so the storage
  // backend is chosen by the caller.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 55 passed to the Delegate is the schema version. The two strings passed after the
    // delegate are the identity hashes RoomOpenHelper checks against room_master_table. The hash
    // inserted in createAllTables has to match the first of them, or opening an existing file
    // fails the identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(55) {
      // Runs on a brand-new database file and after a destructive migration has dropped the old
      // tables. Every statement uses IF NOT EXISTS, so running it against tables that already
      // exist does not fail.
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Main message table. localId is the autoincrement row key, while clientMsgId,
        // conversationId, senderId, receiverId and content are NOT NULL and must be set on insert.
        // payloadJson, atUserBytes and quoteMessageId carry an explicit DEFAULT NULL, and
        // quoteMessageState defaults to 0. These defaults must match the default strings checked
        // in onValidateSchema, or validation reports a mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_message` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientMsgId` TEXT NOT NULL, `serverMsgId` TEXT, `conversationId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `messageType` INTEGER NOT NULL, `content` TEXT NOT NULL, `payloadJson` TEXT DEFAULT NULL, `atUserBytes` BLOB DEFAULT NULL, `quoteMessageBytes` BLOB, `quoteMessageId` TEXT DEFAULT NULL, `quoteMessageState` INTEGER NOT NULL DEFAULT 0, `shareCardMessageBytes` BLOB, `attachmentLocalUri` TEXT, `attachmentThumbLocalUri` TEXT, `attachmentRemoteUrl` TEXT, `attachmentThumbUrl` TEXT, `attachmentWidth` INTEGER, `attachmentHeight` INTEGER, `mimeType` TEXT, `fileName` TEXT, `durationSec` INTEGER, `totalBytes` INTEGER, `seq` INTEGER, `serverTime` INTEGER, `localTime` INTEGER NOT NULL, `orderKey` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `sendStatus` INTEGER NOT NULL, `transferStage` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `isArchived` INTEGER NOT NULL, `errorCode` INTEGER, `errorMessage` TEXT, `ackTime` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)");
        // Unique index on clientMsgId: two rows with the same clientMsgId cannot coexist. A second
        // insert with an existing value violates the constraint, and how that is resolved depends
        // on the conflict strategy of the DAO doing the insert.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ld_message_clientMsgId` ON `ld_message` (`clientMsgId`)");
        // serverMsgId is nullable and not unique, so several unsent messages can share a NULL
        // here. The index speeds lookups by server id.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_serverMsgId` ON `ld_message` (`serverMsgId`)");
        // Composite index whose leading column is conversationId. SQLite can use it for a
        // conversation-only filter as well as for conversationId plus quoteMessageId.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_quoteMessageId` ON `ld_message` (`conversationId`, `quoteMessageId`)");
        // With columns in this order, a query filtering conversationId and isDeleted can read rows
        // already sorted by orderKey, e.g. conversationId = 'c1' AND isDeleted = 0 ORDER BY
        // orderKey, without a separate sort.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_isDeleted_orderKey` ON `ld_message` (`conversationId`, `isDeleted`, `orderKey`)");
        // Four-column index. SQLite can use it for conversationId, isArchived and messageType
        // equality filters with orderKey as the range or sort column. It only helps when the
        // leading columns are constrained in this order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_isArchived_messageType_orderKey` ON `ld_message` (`conversationId`, `isArchived`, `messageType`, `orderKey`)");
        // Supports filtering a conversation's messages by sendStatus and ordering or bounding them
        // by updatedAt.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_conversationId_sendStatus_updatedAt` ON `ld_message` (`conversationId`, `sendStatus`, `updatedAt`)");
        // Standalone updatedAt index, usable when querying messages by modification time across
        // all conversations.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_message_updatedAt` ON `ld_message` (`updatedAt`)");
        // Conversation table keyed by conversationId rather than an autoincrement id, so each
        // conversation id has at most one row. latestSeq defaults to 0,
        // totalUnreadSuppressedReason to 0 and unreadPolicyVersion to 1. For example, an insert
        // that omits unreadPolicyVersion stores 1, and onValidateSchema expects exactly these
        // defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_conversation` (`conversationId` TEXT NOT NULL, `scene` INTEGER NOT NULL, `targetId` TEXT NOT NULL, `peerUserId` TEXT, `senderId` TEXT NOT NULL, `receiverId` TEXT NOT NULL, `lastMessageClientMsgId` TEXT, `latestSeq` INTEGER NOT NULL DEFAULT 0, `lastOrderKey` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `localReadSeq` INTEGER NOT NULL, `localReadTime` INTEGER NOT NULL, `remoteDeliverySeq` INTEGER NOT NULL, `remoteDeliveryTime` INTEGER NOT NULL, `remoteReadSeq` INTEGER NOT NULL, `remoteReadTime` INTEGER NOT NULL, `remoteReadUserId` TEXT, `pinnedAt` INTEGER NOT NULL, `hiddenByUser` INTEGER NOT NULL, `hiddenByBlock` INTEGER NOT NULL, `totalUnreadSuppressedReason` INTEGER NOT NULL DEFAULT 0, `unreadPolicyVersion` INTEGER NOT NULL DEFAULT 1, `archivedAt` INTEGER NOT NULL, `archivedPinnedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`conversationId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_updatedAt` ON `ld_conversation` (`updatedAt`)");
        // Index on unreadCount, usable for queries that filter or order conversations by their
        // unread count.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_unreadCount` ON `ld_conversation` (`unreadCount`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_lastMessageClientMsgId` ON `ld_conversation` (`lastMessageClientMsgId`)");
        // Composite index on the two hidden flags, usable for queries that filter on hiddenByUser
        // or on both flags together.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_hiddenByUser_hiddenByBlock` ON `ld_conversation` (`hiddenByUser`, `hiddenByBlock`)");
        // scene leads this index, so lookups by scene alone or by scene plus peerUserId can use
        // it. peerUserId is nullable.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_conversation_scene_peerUserId` ON `ld_conversation` (`scene`, `peerUserId`)");
        // Unread totals keyed by a text scope. Because scope is the primary key, each scope string
        // maps to at most one totalUnread value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_conversation_unread_stat` (`scope` TEXT NOT NULL, `totalUnread` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`))");
        // Sync checkpoint table. It has an autoincrement id, but rows are logically identified by
        // the scopeType/scopeId pair through the unique index below. The pending* columns sit next
        // to the last* columns, which lets a partially applied pull be stored separately from the
        // last completed position.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_sync_checkpoint` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `scopeType` TEXT NOT NULL, `scopeId` TEXT NOT NULL, `lastServerSeq` INTEGER NOT NULL, `lastServerTime` INTEGER NOT NULL, `pendingServerSeq` INTEGER NOT NULL, `pendingServerTime` INTEGER NOT NULL, `pendingBatchIndex` INTEGER NOT NULL, `pendingBatchTotal` INTEGER NOT NULL, `pendingTotalCount` INTEGER NOT NULL, `lastPullAt` INTEGER NOT NULL, `syncState` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)");
        // Unique index on the scope pair: a second row for the same scopeType and scopeId violates
        // the constraint, so each scope has at most one checkpoint row.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ld_sync_checkpoint_scopeType_scopeId` ON `ld_sync_checkpoint` (`scopeType`, `scopeId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_sync_checkpoint_updatedAt` ON `ld_sync_checkpoint` (`updatedAt`)");
        // User profile table keyed by userId. Only nickname and the two update timestamps are NOT
        // NULL, and the remaining profile fields may be absent.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_user_profile` (`userId` TEXT NOT NULL, `nickname` TEXT NOT NULL, `avatar` TEXT, `signature` TEXT, `account` TEXT, `phone` TEXT, `hasPwd` INTEGER, `status` INTEGER, `allowFriendAdd` INTEGER, `showOnlineStatus` INTEGER, `serverUpdatedAt` INTEGER NOT NULL, `localUpdatedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_user_profile_serverUpdatedAt` ON `ld_user_profile` (`serverUpdatedAt`)");
        // Notification table with an autoincrement localId. requestId and seq are nullable, while
        // notificationType, userId, operatorId, status and the local timestamps are required.
        // localActionState defaults to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_notification` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `requestId` TEXT, `seq` INTEGER, `notificationType` INTEGER NOT NULL, `sceneCode` INTEGER, `userId` TEXT NOT NULL, `userName` TEXT, `operatorId` TEXT NOT NULL, `operatorName` TEXT, `sharerId` TEXT, `sharerName` TEXT, `parentRequestId` TEXT, `status` INTEGER NOT NULL, `localActionState` INTEGER NOT NULL DEFAULT 0, `localActionAt` INTEGER, `serverCreatedAt` INTEGER, `serverUpdatedAt` INTEGER, `localCreatedAt` INTEGER NOT NULL, `localUpdatedAt` INTEGER NOT NULL)");
        // Unique on requestId, but requestId is nullable and SQLite treats NULLs as distinct in a
        // unique index. Many notifications without a requestId can therefore coexist, while two
        // with the same non-null requestId cannot.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ld_notification_requestId` ON `ld_notification` (`requestId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_seq` ON `ld_notification` (`seq`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_notificationType` ON `ld_notification` (`notificationType`)");
        // Two separate time indexes, so queries can order by server creation time or local
        // creation time. serverCreatedAt is nullable, and rows with NULL there sort together.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_serverCreatedAt` ON `ld_notification` (`serverCreatedAt`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_notification_localCreatedAt` ON `ld_notification` (`localCreatedAt`)");
        // Notification unread state keyed by scope. It has no secondary indices, which matches the
        // empty index set expected in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_notification_unread_state` (`scope` TEXT NOT NULL, `readSeq` INTEGER NOT NULL, `maxSeq` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `lastReadAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`))");
        // Friend relation table keyed by friendId. isDeleted is a stored flag, so a deleted
        // relation can remain as a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ld_friend_relation` (`friendId` TEXT NOT NULL, `remark` TEXT, `disturbStatus` INTEGER NOT NULL, `status` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `serverCreatedAt` INTEGER NOT NULL, `serverUpdatedAt` INTEGER NOT NULL, `localUpdatedAt` INTEGER NOT NULL, PRIMARY KEY(`friendId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ld_friend_relation_serverUpdatedAt` ON `ld_friend_relation` (`serverUpdatedAt`)");
        // Room's metadata table. It holds the identity hash that RoomOpenHelper compares on later
        // opens to detect a schema change made without a version bump.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps a single metadata row, so rerunning this
        // statement overwrites the hash instead of adding a second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b08c80b9334ef1e66d8c3629d82776af')");
      }

      // Called for destructive migrations. It drops the same eight tables that createAllTables
      // creates, then notifies callbacks. RoomOpenHelper recreates the tables afterwards through
      // createAllTables. A table missing from this list would survive the migration with its old
      // schema and then fail validation.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ld_message`");
        db.execSQL("DROP TABLE IF EXISTS `ld_conversation`");
        db.execSQL("DROP TABLE IF EXISTS `ld_conversation_unread_stat`");
        db.execSQL("DROP TABLE IF EXISTS `ld_sync_checkpoint`");
        db.execSQL("DROP TABLE IF EXISTS `ld_user_profile`");
        db.execSQL("DROP TABLE IF EXISTS `ld_notification`");
        db.execSQL("DROP TABLE IF EXISTS `ld_notification_unread_state`");
        db.execSQL("DROP TABLE IF EXISTS `ld_friend_relation`");
        // Copies the callback list into a local before the null check, so the check and the loop
        // use the same reference.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Callbacks run after the drops, so they see an empty schema.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Called once when the database file is first created, after createAllTables. It only
      // forwards to the registered RoomDatabase callbacks, so code seeding initial data belongs in
      // such a callback.
      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open after creation, migration or validation has succeeded. The order
      // matters: mDatabase is set first, and the invalidation tracker is initialised on this
      // connection before user callbacks run. Callbacks that query or observe tables then find the
      // tracker ready.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        mDatabase = db;
        // Sets up the tracker's bookkeeping on this connection so that writes to the tables listed
        // in createInvalidationTracker can be reported to observers.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Checks the on-disk schema against the expected layout, table by table. For each table it
      // builds a TableInfo of expected columns, foreign keys and indices, reads the actual one
      // with TableInfo.read, and compares them. It returns at the first mismatch, so later tables
      // are not checked in that run. A false result makes the open fail with the message built
      // here.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The capacity argument only sizes the map. The expected column set is whatever is put
        // below, and it must list the same columns as the CREATE statement for ld_message.
        final HashMap<String, TableInfo.Column> _columnsLDMessage = new HashMap<String, TableInfo.Column>(39);
        // Column arguments are name, SQL affinity, NOT NULL flag, primary key position and default
        // value. localId is the only column with position 1, and 0 means the column is not part of
        // the key.
        _columnsLDMessage.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("clientMsgId", new TableInfo.Column("clientMsgId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("serverMsgId", new TableInfo.Column("serverMsgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("senderId", new TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("receiverId", new TableInfo.Column("receiverId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("messageType", new TableInfo.Column("messageType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is the string "NULL" rather than a Java null, because the DDL declares
        // DEFAULT NULL explicitly. Changing one side without the other makes validation fail.
        _columnsLDMessage.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("atUserBytes", new TableInfo.Column("atUserBytes", "BLOB", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        // quoteMessageBytes has no DEFAULT clause in the DDL, so its expected default is Java
        // null, unlike atUserBytes just above.
        _columnsLDMessage.put("quoteMessageBytes", new TableInfo.Column("quoteMessageBytes", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("quoteMessageId", new TableInfo.Column("quoteMessageId", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        // The "0" default mirrors DEFAULT 0 in the CREATE statement. Together with NOT NULL it
        // lets inserts omit quoteMessageState.
        _columnsLDMessage.put("quoteMessageState", new TableInfo.Column("quoteMessageState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("shareCardMessageBytes", new TableInfo.Column("shareCardMessageBytes", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("attachmentLocalUri", new TableInfo.Column("attachmentLocalUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("attachmentThumbLocalUri", new TableInfo.Column("attachmentThumbLocalUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("attachmentRemoteUrl", new TableInfo.Column("attachmentRemoteUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("attachmentThumbUrl", new TableInfo.Column("attachmentThumbUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("attachmentWidth", new TableInfo.Column("attachmentWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("attachmentHeight", new TableInfo.Column("attachmentHeight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("durationSec", new TableInfo.Column("durationSec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("seq", new TableInfo.Column("seq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("serverTime", new TableInfo.Column("serverTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("localTime", new TableInfo.Column("localTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("orderKey", new TableInfo.Column("orderKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("sendStatus", new TableInfo.Column("sendStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("transferStage", new TableInfo.Column("transferStage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("isArchived", new TableInfo.Column("isArchived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("errorMessage", new TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("ackTime", new TableInfo.Column("ackTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDMessage.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are declared for this table, so the expected set is empty, and a foreign
        // key added by hand to the file would fail validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDMessage = new HashSet<TableInfo.ForeignKey>(0);
        // The expected index set includes uniqueness and column order. For example, an index on
        // (orderKey, conversationId) would not match the one declared for (conversationId,
        // isDeleted, orderKey).
        final HashSet<TableInfo.Index> _indicesLDMessage = new HashSet<TableInfo.Index>(7);
        // true marks the index as unique, matching CREATE UNIQUE INDEX for clientMsgId.
        _indicesLDMessage.add(new TableInfo.Index("index_ld_message_clientMsgId", true, Arrays.asList("clientMsgId")));
        _indicesLDMessage.add(new TableInfo.Index("index_ld_message_serverMsgId", false, Arrays.asList("serverMsgId")));
        _indicesLDMessage.add(new TableInfo.Index("index_ld_message_conversationId_quoteMessageId", false, Arrays.asList("conversationId", "quoteMessageId")));
        _indicesLDMessage.add(new TableInfo.Index("index_ld_message_conversationId_isDeleted_orderKey", false, Arrays.asList("conversationId", "isDeleted", "orderKey")));
        _indicesLDMessage.add(new TableInfo.Index("index_ld_message_conversationId_isArchived_messageType_orderKey", false, Arrays.asList("conversationId", "isArchived", "messageType", "orderKey")));
        _indicesLDMessage.add(new TableInfo.Index("index_ld_message_conversationId_sendStatus_updatedAt", false, Arrays.asList("conversationId", "sendStatus", "updatedAt")));
        _indicesLDMessage.add(new TableInfo.Index("index_ld_message_updatedAt", false, Arrays.asList("updatedAt")));
        // Expected description assembled from the column, foreign key and index sets above, and
        // compared against what the file actually contains.
        final TableInfo _infoLDMessage = new TableInfo("ld_message", _columnsLDMessage, _foreignKeysLDMessage, _indicesLDMessage);
        // Reads the current table structure from the open database, so the comparison reflects the
        // file as it exists after any migration.
        final TableInfo _existingLDMessage = TableInfo.read(db, "ld_message");
        if (!_infoLDMessage.equals(_existingLDMessage)) {
          // The failure message names the table and its entity class and prints both the expected
          // and the found structure, so a migration mismatch can be diagnosed from the error
          // alone.
          return new RoomOpenHelper.ValidationResult(false, "ld_message(com.talrorel.core.impl.storage.message.db.entity.LDMessageEntity).\n"
                  + " Expected:\n" + _infoLDMessage + "\n"
                  + " Found:\n" + _existingLDMessage);
        }
        // Expected layout of ld_conversation. conversationId is primary key position 1, matching
        // PRIMARY KEY(`conversationId`) in the DDL.
        final HashMap<String, TableInfo.Column> _columnsLDConversation = new HashMap<String, TableInfo.Column>(26);
        _columnsLDConversation.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("scene", new TableInfo.Column("scene", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("targetId", new TableInfo.Column("targetId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("peerUserId", new TableInfo.Column("peerUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("senderId", new TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("receiverId", new TableInfo.Column("receiverId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("lastMessageClientMsgId", new TableInfo.Column("lastMessageClientMsgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // latestSeq must carry the "0" default to match DEFAULT 0 in the CREATE statement.
        _columnsLDConversation.put("latestSeq", new TableInfo.Column("latestSeq", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("lastOrderKey", new TableInfo.Column("lastOrderKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("localReadSeq", new TableInfo.Column("localReadSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("localReadTime", new TableInfo.Column("localReadTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("remoteDeliverySeq", new TableInfo.Column("remoteDeliverySeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("remoteDeliveryTime", new TableInfo.Column("remoteDeliveryTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("remoteReadSeq", new TableInfo.Column("remoteReadSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("remoteReadTime", new TableInfo.Column("remoteReadTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("remoteReadUserId", new TableInfo.Column("remoteReadUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("pinnedAt", new TableInfo.Column("pinnedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("hiddenByUser", new TableInfo.Column("hiddenByUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("hiddenByBlock", new TableInfo.Column("hiddenByBlock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("totalUnreadSuppressedReason", new TableInfo.Column("totalUnreadSuppressedReason", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // unreadPolicyVersion expects the default "1", mirroring DEFAULT 1 in the DDL. A migration
        // that adds this column without that default would fail this check.
        _columnsLDConversation.put("unreadPolicyVersion", new TableInfo.Column("unreadPolicyVersion", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("archivedAt", new TableInfo.Column("archivedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("archivedPinnedAt", new TableInfo.Column("archivedPinnedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversation.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDConversation = new HashSet<TableInfo.ForeignKey>(0);
        // Five expected indices, matching the five CREATE INDEX statements for ld_conversation.
        final HashSet<TableInfo.Index> _indicesLDConversation = new HashSet<TableInfo.Index>(5);
        _indicesLDConversation.add(new TableInfo.Index("index_ld_conversation_updatedAt", false, Arrays.asList("updatedAt")));
        _indicesLDConversation.add(new TableInfo.Index("index_ld_conversation_unreadCount", false, Arrays.asList("unreadCount")));
        _indicesLDConversation.add(new TableInfo.Index("index_ld_conversation_lastMessageClientMsgId", false, Arrays.asList("lastMessageClientMsgId")));
        _indicesLDConversation.add(new TableInfo.Index("index_ld_conversation_hiddenByUser_hiddenByBlock", false, Arrays.asList("hiddenByUser", "hiddenByBlock")));
        _indicesLDConversation.add(new TableInfo.Index("index_ld_conversation_scene_peerUserId", false, Arrays.asList("scene", "peerUserId")));
        final TableInfo _infoLDConversation = new TableInfo("ld_conversation", _columnsLDConversation, _foreignKeysLDConversation, _indicesLDConversation);
        final TableInfo _existingLDConversation = TableInfo.read(db, "ld_conversation");
        if (!_infoLDConversation.equals(_existingLDConversation)) {
          return new RoomOpenHelper.ValidationResult(false, "ld_conversation(com.talrorel.core.impl.storage.message.db.entity.LDConversationRecord).\n"
                  + " Expected:\n" + _infoLDConversation + "\n"
                  + " Found:\n" + _existingLDConversation);
        }
        // ld_conversation_unread_stat has three columns, with scope as the text primary key.
        final HashMap<String, TableInfo.Column> _columnsLDConversationUnreadStat = new HashMap<String, TableInfo.Column>(3);
        _columnsLDConversationUnreadStat.put("scope", new TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversationUnreadStat.put("totalUnread", new TableInfo.Column("totalUnread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDConversationUnreadStat.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDConversationUnreadStat = new HashSet<TableInfo.ForeignKey>(0);
        // The empty index set means any index added to this table outside the schema would be
        // reported as a mismatch.
        final HashSet<TableInfo.Index> _indicesLDConversationUnreadStat = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLDConversationUnreadStat = new TableInfo("ld_conversation_unread_stat", _columnsLDConversationUnreadStat, _foreignKeysLDConversationUnreadStat, _indicesLDConversationUnreadStat);
        final TableInfo _existingLDConversationUnreadStat = TableInfo.read(db, "ld_conversation_unread_stat");
        if (!_infoLDConversationUnreadStat.equals(_existingLDConversationUnreadStat)) {
          return new RoomOpenHelper.ValidationResult(false, "ld_conversation_unread_stat(com.talrorel.core.impl.storage.message.db.entity.LDConversationUnreadStatEntity).\n"
                  + " Expected:\n" + _infoLDConversationUnreadStat + "\n"
                  + " Found:\n" + _existingLDConversationUnreadStat);
        }
        // Expected layout of ld_sync_checkpoint, with the autoincrement id as primary key and
        // lastError as its only nullable column.
        final HashMap<String, TableInfo.Column> _columnsLDSyncCheckpoint = new HashMap<String, TableInfo.Column>(16);
        _columnsLDSyncCheckpoint.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("scopeType", new TableInfo.Column("scopeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("scopeId", new TableInfo.Column("scopeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("lastServerSeq", new TableInfo.Column("lastServerSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("lastServerTime", new TableInfo.Column("lastServerTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("pendingServerSeq", new TableInfo.Column("pendingServerSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("pendingServerTime", new TableInfo.Column("pendingServerTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("pendingBatchIndex", new TableInfo.Column("pendingBatchIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("pendingBatchTotal", new TableInfo.Column("pendingBatchTotal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("pendingTotalCount", new TableInfo.Column("pendingTotalCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("lastPullAt", new TableInfo.Column("lastPullAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("syncState", new TableInfo.Column("syncState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDSyncCheckpoint.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDSyncCheckpoint = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLDSyncCheckpoint = new HashSet<TableInfo.Index>(2);
        // Validation requires this index to be unique, so the one-checkpoint-per-scope rule is
        // checked on every open as well as created.
        _indicesLDSyncCheckpoint.add(new TableInfo.Index("index_ld_sync_checkpoint_scopeType_scopeId", true, Arrays.asList("scopeType", "scopeId")));
        _indicesLDSyncCheckpoint.add(new TableInfo.Index("index_ld_sync_checkpoint_updatedAt", false, Arrays.asList("updatedAt")));
        final TableInfo _infoLDSyncCheckpoint = new TableInfo("ld_sync_checkpoint", _columnsLDSyncCheckpoint, _foreignKeysLDSyncCheckpoint, _indicesLDSyncCheckpoint);
        final TableInfo _existingLDSyncCheckpoint = TableInfo.read(db, "ld_sync_checkpoint");
        if (!_infoLDSyncCheckpoint.equals(_existingLDSyncCheckpoint)) {
          return new RoomOpenHelper.ValidationResult(false, "ld_sync_checkpoint(com.talrorel.core.impl.storage.message.db.entity.LDMessageSyncCheckpointEntity).\n"
                  + " Expected:\n" + _infoLDSyncCheckpoint + "\n"
                  + " Found:\n" + _existingLDSyncCheckpoint);
        }
        // Expected layout of ld_user_profile. The nullable INTEGER columns such as hasPwd and
        // status must stay nullable here to match the DDL.
        final HashMap<String, TableInfo.Column> _columnsLDUserProfile = new HashMap<String, TableInfo.Column>(12);
        _columnsLDUserProfile.put("userId", new TableInfo.Column("userId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("nickname", new TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("signature", new TableInfo.Column("signature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("account", new TableInfo.Column("account", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("hasPwd", new TableInfo.Column("hasPwd", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("allowFriendAdd", new TableInfo.Column("allowFriendAdd", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("showOnlineStatus", new TableInfo.Column("showOnlineStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("serverUpdatedAt", new TableInfo.Column("serverUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDUserProfile.put("localUpdatedAt", new TableInfo.Column("localUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDUserProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLDUserProfile = new HashSet<TableInfo.Index>(1);
        _indicesLDUserProfile.add(new TableInfo.Index("index_ld_user_profile_serverUpdatedAt", false, Arrays.asList("serverUpdatedAt")));
        final TableInfo _infoLDUserProfile = new TableInfo("ld_user_profile", _columnsLDUserProfile, _foreignKeysLDUserProfile, _indicesLDUserProfile);
        final TableInfo _existingLDUserProfile = TableInfo.read(db, "ld_user_profile");
        if (!_infoLDUserProfile.equals(_existingLDUserProfile)) {
          return new RoomOpenHelper.ValidationResult(false, "ld_user_profile(com.talrorel.core.impl.storage.message.db.entity.LDUserProfileEntity).\n"
                  + " Expected:\n" + _infoLDUserProfile + "\n"
                  + " Found:\n" + _existingLDUserProfile);
        }
        // Expected layout of ld_notification, keyed by the autoincrement localId.
        final HashMap<String, TableInfo.Column> _columnsLDNotification = new HashMap<String, TableInfo.Column>(19);
        _columnsLDNotification.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("requestId", new TableInfo.Column("requestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("seq", new TableInfo.Column("seq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("notificationType", new TableInfo.Column("notificationType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("sceneCode", new TableInfo.Column("sceneCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("operatorId", new TableInfo.Column("operatorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("operatorName", new TableInfo.Column("operatorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("sharerId", new TableInfo.Column("sharerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("sharerName", new TableInfo.Column("sharerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("parentRequestId", new TableInfo.Column("parentRequestId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // localActionState expects the "0" default that the CREATE statement declares.
        _columnsLDNotification.put("localActionState", new TableInfo.Column("localActionState", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("localActionAt", new TableInfo.Column("localActionAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("serverCreatedAt", new TableInfo.Column("serverCreatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("serverUpdatedAt", new TableInfo.Column("serverUpdatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("localCreatedAt", new TableInfo.Column("localCreatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotification.put("localUpdatedAt", new TableInfo.Column("localUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLDNotification = new HashSet<TableInfo.Index>(5);
        // The requestId index must be unique for validation to pass, mirroring CREATE UNIQUE
        // INDEX.
        _indicesLDNotification.add(new TableInfo.Index("index_ld_notification_requestId", true, Arrays.asList("requestId")));
        _indicesLDNotification.add(new TableInfo.Index("index_ld_notification_seq", false, Arrays.asList("seq")));
        _indicesLDNotification.add(new TableInfo.Index("index_ld_notification_notificationType", false, Arrays.asList("notificationType")));
        _indicesLDNotification.add(new TableInfo.Index("index_ld_notification_serverCreatedAt", false, Arrays.asList("serverCreatedAt")));
        _indicesLDNotification.add(new TableInfo.Index("index_ld_notification_localCreatedAt", false, Arrays.asList("localCreatedAt")));
        final TableInfo _infoLDNotification = new TableInfo("ld_notification", _columnsLDNotification, _foreignKeysLDNotification, _indicesLDNotification);
        final TableInfo _existingLDNotification = TableInfo.read(db, "ld_notification");
        if (!_infoLDNotification.equals(_existingLDNotification)) {
          return new RoomOpenHelper.ValidationResult(false, "ld_notification(com.talrorel.core.impl.storage.message.db.entity.LDNotificationEntity).\n"
                  + " Expected:\n" + _infoLDNotification + "\n"
                  + " Found:\n" + _existingLDNotification);
        }
        // Expected layout of ld_notification_unread_state, with scope as the primary key and every
        // other column NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsLDNotificationUnreadState = new HashMap<String, TableInfo.Column>(7);
        _columnsLDNotificationUnreadState.put("scope", new TableInfo.Column("scope", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotificationUnreadState.put("readSeq", new TableInfo.Column("readSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotificationUnreadState.put("maxSeq", new TableInfo.Column("maxSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotificationUnreadState.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotificationUnreadState.put("lastReadAt", new TableInfo.Column("lastReadAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotificationUnreadState.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDNotificationUnreadState.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDNotificationUnreadState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLDNotificationUnreadState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLDNotificationUnreadState = new TableInfo("ld_notification_unread_state", _columnsLDNotificationUnreadState, _foreignKeysLDNotificationUnreadState, _indicesLDNotificationUnreadState);
        final TableInfo _existingLDNotificationUnreadState = TableInfo.read(db, "ld_notification_unread_state");
        if (!_infoLDNotificationUnreadState.equals(_existingLDNotificationUnreadState)) {
          return new RoomOpenHelper.ValidationResult(false, "ld_notification_unread_state(com.talrorel.core.impl.storage.message.db.entity.LDNotificationUnreadStateEntity).\n"
                  + " Expected:\n" + _infoLDNotificationUnreadState + "\n"
                  + " Found:\n" + _existingLDNotificationUnreadState);
        }
        // Expected layout of ld_friend_relation, with friendId as the primary key and remark as
        // the only nullable column.
        final HashMap<String, TableInfo.Column> _columnsLDFriendRelation = new HashMap<String, TableInfo.Column>(9);
        _columnsLDFriendRelation.put("friendId", new TableInfo.Column("friendId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("disturbStatus", new TableInfo.Column("disturbStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("isBlocked", new TableInfo.Column("isBlocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("serverCreatedAt", new TableInfo.Column("serverCreatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("serverUpdatedAt", new TableInfo.Column("serverUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLDFriendRelation.put("localUpdatedAt", new TableInfo.Column("localUpdatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLDFriendRelation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLDFriendRelation = new HashSet<TableInfo.Index>(1);
        _indicesLDFriendRelation.add(new TableInfo.Index("index_ld_friend_relation_serverUpdatedAt", false, Arrays.asList("serverUpdatedAt")));
        final TableInfo _infoLDFriendRelation = new TableInfo("ld_friend_relation", _columnsLDFriendRelation, _foreignKeysLDFriendRelation, _indicesLDFriendRelation);
        final TableInfo _existingLDFriendRelation = TableInfo.read(db, "ld_friend_relation");
        if (!_infoLDFriendRelation.equals(_existingLDFriendRelation)) {
          return new RoomOpenHelper.ValidationResult(false, "ld_friend_relation(com.talrorel.core.impl.storage.message.db.entity.LDFriendRelationEntity).\n"
                  + " Expected:\n" + _infoLDFriendRelation + "\n"
                  + " Found:\n" + _existingLDFriendRelation);
        }
        // Reached only when all eight tables matched, which lets RoomOpenHelper finish opening the
        // database.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b08c80b9334ef1e66d8c3629d82776af", "8e2fe8a891a3cf09cff984104b6fa1e0");
    // Builds the SQLite helper configuration from the Room configuration's context and database
    // name and attaches the RoomOpenHelper callback, so schema handling runs when the helper opens
    // the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    // The factory supplied in the configuration creates the helper, so the SQLite implementation
    // is chosen by whoever built the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes are tracked for change notification. The table list must match
  // the tables created above, or observers of a missing table would not be told about changes.
  @SuppressLint("RestrictedApi")
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views exist in this schema, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Table names passed here are the ones observers can subscribe to. A write to any of them
    // marks it invalidated for registered observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ld_message","ld_conversation","ld_conversation_unread_stat","ld_sync_checkpoint","ld_user_profile","ld_notification","ld_notification_unread_state","ld_friend_relation");
  }

  // Empties every table while keeping the schema. The deletes run in one transaction, so either
  // all eight tables are cleared or none are. After the transaction ends, a WAL checkpoint and
  // VACUUM try to return the freed space to the file system.
  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    // Opens or reuses the writable connection before the transaction starts, since every statement
    // below runs on it.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through the database wrapper, so Room's own transaction
      // handling wraps the deletes.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ld_message`");
      _db.execSQL("DELETE FROM `ld_conversation`");
      _db.execSQL("DELETE FROM `ld_conversation_unread_stat`");
      _db.execSQL("DELETE FROM `ld_sync_checkpoint`");
      _db.execSQL("DELETE FROM `ld_user_profile`");
      _db.execSQL("DELETE FROM `ld_notification`");
      _db.execSQL("DELETE FROM `ld_notification_unread_state`");
      _db.execSQL("DELETE FROM `ld_friend_relation`");
      // Reached only if every DELETE succeeded. If one throws, this is skipped and endTransaction
      // rolls back, so no table is left partly cleared.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction in finally, so it is committed or rolled back even when a DELETE
      // throws.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction. If the caller had wrapped clearAllTables in an
      // outer transaction, the connection is still in one here and the vacuum is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells Room which type converter classes each DAO needs. Every DAO maps to an empty list, so
  // none of the eight DAOs require converters, and a DAO missing from this map would not be
  // checked.
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ConversationDao.class, Collections.emptyList());
    _typeConvertersMap.put(SyncCheckpointDao.class, Collections.emptyList());
    _typeConvertersMap.put(ConversationUnreadStatDao.class, Collections.emptyList());
    _typeConvertersMap.put(UserProfileDao.class, Collections.emptyList());
    _typeConvertersMap.put(ContactStore.class, Collections.emptyList());
    _typeConvertersMap.put(NotificationDao.class, Collections.emptyList());
    _typeConvertersMap.put(NotificationUnreadStateDao.class, Collections.emptyList());
    _typeConvertersMap.put(MessageDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  // Returns the shared conversation DAO, creating it on first use. The unlocked read handles the
  // common case. When the field is null, the method locks on this and checks again, so two threads
  // racing here still get one ConversationDao_Impl instance.
  @Override
  public ConversationDao conversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      // Locks on the database object itself, so all eight DAO getters share one monitor and cannot
      // create instances concurrently.
      synchronized(this) {
        // Second null check inside the lock: another thread may have created the DAO between the
        // first check and acquiring the monitor.
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }

  // Returns the shared sync checkpoint DAO, using the same lazy double-checked creation as
  // conversationDao.
  @Override
  public SyncCheckpointDao syncCheckpointDao() {
    if (_syncCheckpointDao != null) {
      return _syncCheckpointDao;
    } else {
      synchronized(this) {
        if(_syncCheckpointDao == null) {
          _syncCheckpointDao = new SyncCheckpointDao_Impl(this);
        }
        return _syncCheckpointDao;
      }
    }
  }

  // Returns the shared conversation unread-stat DAO, creating ConversationUnreadStatDao_Impl with
  // this database on first use.
  @Override
  public ConversationUnreadStatDao conversationUnreadStatDao() {
    if (_conversationUnreadStatDao != null) {
      return _conversationUnreadStatDao;
    } else {
      synchronized(this) {
        if(_conversationUnreadStatDao == null) {
          _conversationUnreadStatDao = new ConversationUnreadStatDao_Impl(this);
        }
        return _conversationUnreadStatDao;
      }
    }
  }

  // Returns the shared message DAO. MessageDaoImpl is built once and cached in _messageDao for
  // later calls.
  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDaoImpl(this);
        }
        return _messageDao;
      }
    }
  }

  // Returns the shared notification DAO, created on first call under the database monitor.
  @Override
  public NotificationDao notificationDao() {
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDaoImpl(this);
        }
        return _notificationDao;
      }
    }
  }

  // Returns the shared notification unread-state DAO, using the same double-checked creation as
  // the other getters.
  @Override
  public NotificationUnreadStateDao notificationUnreadStateDao() {
    if (_notificationUnreadStateDao != null) {
      return _notificationUnreadStateDao;
    } else {
      synchronized(this) {
        if(_notificationUnreadStateDao == null) {
          _notificationUnreadStateDao = new NotificationUnreadStateDao_Impl(this);
        }
        return _notificationUnreadStateDao;
      }
    }
  }

  // Returns the shared user profile DAO, built lazily with this database passed to its
  // constructor.
  @Override
  public UserProfileDao userProfileDao() {
    if (_userProfileDao != null) {
      return _userProfileDao;
    } else {
      synchronized(this) {
        if(_userProfileDao == null) {
          _userProfileDao = new UserProfileDao_Impl(this);
        }
        return _userProfileDao;
      }
    }
  }

  // Declared to return ContactStore. The instance created and cached is a FriendRelationDaoImpl,
  // held in _friendRelationDao.
  @Override
  public ContactStore friendRelationDao() {
    if (_friendRelationDao != null) {
      return _friendRelationDao;
    } else {
      synchronized(this) {
        if(_friendRelationDao == null) {
          _friendRelationDao = new FriendRelationDaoImpl(this);
        }
        return _friendRelationDao;
      }
    }
  }
}
