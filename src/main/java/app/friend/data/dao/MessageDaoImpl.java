/*
 * Stores chat message rows in the ld_message table and reads them back as MessageEntity objects.
 * Each suspending method hands a Callable to CoroutinesRoom.execute. Writes run their statement
 * between beginTransaction and endTransaction, while reads pass a CancellationSignal and map a
 * Cursor row by row. Fixed-text updates reuse one SharedSQLiteStatement each through acquire and
 * release. List-driven statements rebuild their SQL on each call, because the number of
 * placeholders follows the size of the list. The updates move a message's sendStatus,
 * transferStage, server ids, seq and error fields. The page queries read one conversation by
 * orderKey, by an (orderKey, localId) cursor or by seq.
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

import app.friend.data.entity.MessageEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Holds the database, one insertion adapter and ten shared statements. All of them are final and
 * created once in the constructor. The methods below add only per-call locals and pooled query
 * objects on top of them.
 */
public final class MessageDaoImpl implements MessageDao {
  /**
   * The database handle used for every statement, query and transaction in this class. Each write
   * method opens its transaction on it, and CoroutinesRoom.execute receives it to decide where
   * each Callable runs.
   */
  public final RoomDatabase __db;

  /**
   * Writes whole MessageEntity rows using the INSERT OR REPLACE text from its createQuery. Both
   * insert and insertAll go through it, so a change to the column list has to be made in bind and
   * createQuery together.
   */
  public final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  /**
   * Reusable UPDATE for updateSendStatus. It has five placeholders: four values, then the
   * clientMsgId in the WHERE clause.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateSendStatus;

  /**
   * Reusable UPDATE for updateAck, with nine placeholders. Three of them are wrapped in COALESCE,
   * so binding null there keeps the value already stored in that column.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateAck;

  /**
   * Reusable UPDATE for updateFailure. It matches rows by clientMsgId only.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateFailure;

  /**
   * Uses the same SET list as the failure statement above. Its WHERE clause accepts clientMsgId or
   * serverMsgId, so a single id can reach a row through either column.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateFailureByIds;

  /**
   * Hard DELETE of all rows in one conversation, used by deleteByConversation. The rows are
   * removed outright rather than flagged, unlike softDeleteByIds.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteByConversation;

  /**
   * Reusable UPDATE for resetToPending. Along with the error fields, it clears every column that
   * updateAck can fill from the server.
   */
  public final SharedSQLiteStatement __preparedStmtOfResetToPending;

  /**
   * Reusable UPDATE for updateAttachmentInfo. Six of its eight placeholders sit inside COALESCE.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateAttachmentInfo;

  /**
   * Reusable UPDATE for updateAttachmentLocalUri. It matches the id against either message id
   * column.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateAttachmentLocalUri;

  /**
   * Reusable UPDATE for failExpired. It selects rows by status and by an updatedAt cut-off.
   */
  public final SharedSQLiteStatement __preparedStmtOfFailExpired;

  /**
   * Reusable UPDATE for failSending. It selects rows by status alone, across every conversation.
   */
  public final SharedSQLiteStatement __preparedStmtOfFailSending;

  /**
   * Only creates the adapter and the statement objects. Each createQuery merely returns SQL text,
   * and no statement is executed while the constructor runs.
   */
  public MessageDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose bind method fills the 39 placeholders of createQuery, position by
    // position, in the same column order.
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      public void bind(final SupportSQLiteStatement statement, final MessageEntity entity) {
        // localId is a primitive and is always bound. createQuery wraps this position in nullif(?,
        // 0), so a localId of 0 reaches the table as NULL and the key is left for the database to
        // assign. Any other value is stored as given.
        statement.bindLong(1, entity.localId);
        // When a nullable text field is null, this branch binds SQL NULL, so the column holds NULL
        // instead of an empty string.
        if (entity.clientMsgId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.clientMsgId);
        }
        // serverMsgId stays NULL until updateAck supplies one. Later lookups by id compare the id
        // against both this column and clientMsgId.
        if (entity.serverMsgId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.serverMsgId);
        }
        // conversationId is the column that every page query, count and delete filters on. A row
        // stored with NULL here can never match a conversationId = ? test, because a comparison
        // with NULL is never true in SQL.
        if (entity.conversationId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.conversationId);
        }
        // countNewer and getMaxSeq compare senderId against '', '0' and the caller's own id. A
        // NULL sender also fails those != tests, so such a row is never counted.
        if (entity.senderId == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.senderId);
        }
        if (entity.receiverId == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.receiverId);
        }
        // messageType is a primitive int, so it is always bound and is never NULL.
        statement.bindLong(7, entity.messageType);
        if (entity.content == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.content);
        }
        if (entity.payloadJson == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.payloadJson);
        }
        // The three byte-array fields go in unchanged as blobs, and the readers get them back with
        // getBlob.
        if (entity.atUserBytes == null) {
          statement.bindNull(10);
        } else {
          statement.bindBlob(10, entity.atUserBytes);
        }
        if (entity.quoteMessageBytes == null) {
          statement.bindNull(11);
        } else {
          statement.bindBlob(11, entity.quoteMessageBytes);
        }
        if (entity.quoteMessageId == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.quoteMessageId);
        }
        // quoteMessageState is a primitive. updateQuoteState later rewrites it for rows whose
        // quoteMessageId appears in a given list.
        statement.bindLong(13, entity.quoteMessageState);
        if (entity.shareCardMessageBytes == null) {
          statement.bindNull(14);
        } else {
          statement.bindBlob(14, entity.shareCardMessageBytes);
        }
        // updateAttachmentLocalUri later replaces attachmentLocalUri outright. The other
        // attachment columns are overwritten only by non-null values, through COALESCE in
        // updateAttachmentInfo.
        if (entity.attachmentLocalUri == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.attachmentLocalUri);
        }
        if (entity.attachmentThumbLocalUri == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.attachmentThumbLocalUri);
        }
        if (entity.attachmentRemoteUrl == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.attachmentRemoteUrl);
        }
        if (entity.attachmentThumbUrl == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.attachmentThumbUrl);
        }
        // The boxed Integer width and height are unboxed and widened to long for bindLong. A null
        // stays NULL, so the dimension can be filled in later by updateAttachmentInfo.
        if (entity.attachmentWidth == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.attachmentWidth);
        }
        if (entity.attachmentHeight == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.attachmentHeight);
        }
        if (entity.mimeType == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.mimeType);
        }
        if (entity.fileName == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.fileName);
        }
        if (entity.durationSec == null) {
          statement.bindNull(23);
        } else {
          statement.bindLong(23, entity.durationSec);
        }
        // totalBytes is a Long, and bindLong receives its unboxed value.
        if (entity.totalBytes == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.totalBytes);
        }
        // seq is NULL for rows that have no server sequence yet. The seq-based pages, countNewer
        // and getMaxSeq all skip such rows.
        if (entity.seq == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.seq);
        }
        // Like seq and serverMsgId, serverTime is written by updateAck and cleared by
        // resetToPending.
        if (entity.serverTime == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.serverTime);
        }
        // localTime, orderKey, direction, sendStatus, transferStage and progress are primitives
        // and are always written. orderKey decides the order of the pages and of observeMessages.
        statement.bindLong(27, entity.localTime);
        statement.bindLong(28, entity.orderKey);
        statement.bindLong(29, entity.direction);
        statement.bindLong(30, entity.sendStatus);
        statement.bindLong(31, entity.transferStage);
        statement.bindLong(32, entity.progress);
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers turn it back
        // into a boolean with != 0, and the queries test isDeleted = 0 directly.
        final int _tmp = entity.isDeleted ? 1 : 0;
        statement.bindLong(33, _tmp);
        // isArchived uses the same 1/0 encoding. countNewer and getMaxSeq compare it to 0 unless
        // includeArchived is set.
        final int _tmp_1 = entity.isArchived ? 1 : 0;
        statement.bindLong(34, _tmp_1);
        // errorCode and errorMessage are nullable. updateSendStatus, updateAck and resetToPending
        // all set both of them back to NULL.
        if (entity.errorCode == null) {
          statement.bindNull(35);
        } else {
          statement.bindLong(35, entity.errorCode);
        }
        if (entity.errorMessage == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.errorMessage);
        }
        // ackTime stays NULL until updateAck writes it.
        if (entity.ackTime == null) {
          statement.bindNull(37);
        } else {
          statement.bindLong(37, entity.ackTime);
        }
        // createdAt and updatedAt are primitives. updatedAt is the column that failExpired and
        // getStaleMessages compare against a cut-off.
        statement.bindLong(38, entity.createdAt);
        statement.bindLong(39, entity.updatedAt);
      }

      @Override
      public String createQuery() {
        // INSERT OR REPLACE deletes any stored row that collides with the new one on a unique
        // constraint, then writes the new row. An entity whose key already exists therefore
        // overwrites the stored row instead of failing. nullif(?, 0) turns a localId of 0 into
        // NULL and leaves every other value unchanged.
        return "INSERT OR REPLACE INTO `ld_message` (`localId`,`clientMsgId`,`serverMsgId`,`conversationId`,`senderId`,`receiverId`,`messageType`,`content`,`payloadJson`,`atUserBytes`,`quoteMessageBytes`,`quoteMessageId`,`quoteMessageState`,`shareCardMessageBytes`,`attachmentLocalUri`,`attachmentThumbLocalUri`,`attachmentRemoteUrl`,`attachmentThumbUrl`,`attachmentWidth`,`attachmentHeight`,`mimeType`,`fileName`,`durationSec`,`totalBytes`,`seq`,`serverTime`,`localTime`,`orderKey`,`direction`,`sendStatus`,`transferStage`,`progress`,`isDeleted`,`isArchived`,`errorCode`,`errorMessage`,`ackTime`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // createQuery returns the SQL text when the statement is first needed, and the compiled
    // statement is then kept for later calls.
    this.__preparedStmtOfUpdateSendStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the three progress columns and updatedAt, and clears errorCode and errorMessage, so
        // a message leaving a failed state also drops its old error. Rows are matched by
        // clientMsgId alone, and a NULL id matches no row.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET sendStatus = ?,\n"
                + "            transferStage = ?,\n"
                + "            progress = ?,\n"
                + "            errorCode = NULL,\n"
                + "            errorMessage = NULL,\n"
                + "            updatedAt = ?\n"
                + "        WHERE clientMsgId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAck = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Each COALESCE keeps the stored value when its argument is NULL. For example, an ack with
        // seq 57 writes 57, while an ack with seq NULL leaves the earlier seq. ackTime has no
        // COALESCE and is replaced on every call, and both error fields are cleared.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET sendStatus = ?,\n"
                + "            transferStage = ?,\n"
                + "            progress = ?,\n"
                + "            serverMsgId = COALESCE(?, serverMsgId),\n"
                + "            seq = COALESCE(?, seq),\n"
                + "            serverTime = COALESCE(?, serverTime),\n"
                + "            ackTime = ?,\n"
                + "            errorCode = NULL,\n"
                + "            errorMessage = NULL,\n"
                + "            updatedAt = ?\n"
                + "        WHERE clientMsgId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFailure = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes the status, the stage and both error fields. progress is not touched, so the last
        // progress value survives a failure. A NULL errorCode or errorMessage is stored as NULL
        // rather than kept.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET sendStatus = ?,\n"
                + "            transferStage = ?,\n"
                + "            errorCode = ?,\n"
                + "            errorMessage = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE clientMsgId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFailureByIds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The caller binds the same id to both placeholders, so the row is found whether the
        // caller holds the client-side or the server-side id. If one row's clientMsgId equals
        // another row's serverMsgId, both rows are updated.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET sendStatus = ?,\n"
                + "            transferStage = ?,\n"
                + "            errorCode = ?,\n"
                + "            errorMessage = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE clientMsgId = ?\n"
                + "           OR serverMsgId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row of the conversation, whatever its isDeleted flag or status.
        final String _query = "\n"
                + "        DELETE FROM ld_message\n"
                + "        WHERE conversationId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfResetToPending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets the progress columns and clears serverMsgId, seq, serverTime, ackTime and both
        // error fields, leaving the row with no server data. The row then drops out of the
        // seq-based queries until a later ack supplies a new seq.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET sendStatus = ?,\n"
                + "            transferStage = ?,\n"
                + "            progress = ?,\n"
                + "            serverMsgId = NULL,\n"
                + "            seq = NULL,\n"
                + "            serverTime = NULL,\n"
                + "            ackTime = NULL,\n"
                + "            errorCode = NULL,\n"
                + "            errorMessage = NULL,\n"
                + "            updatedAt = ?\n"
                + "        WHERE clientMsgId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAttachmentInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Every attachment argument passes through COALESCE, so NULL means keep the stored value.
        // For example, width 640 with height NULL updates only the width. attachmentLocalUri is
        // not part of this statement, and updatedAt is always replaced.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET attachmentRemoteUrl = COALESCE(?, attachmentRemoteUrl),\n"
                + "            attachmentThumbLocalUri = COALESCE(?, attachmentThumbLocalUri),\n"
                + "            attachmentThumbUrl = COALESCE(?, attachmentThumbUrl),\n"
                + "            attachmentWidth = COALESCE(?, attachmentWidth),\n"
                + "            attachmentHeight = COALESCE(?, attachmentHeight),\n"
                + "            totalBytes = COALESCE(?, totalBytes),\n"
                + "            updatedAt = ?\n"
                + "        WHERE clientMsgId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAttachmentLocalUri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // attachmentLocalUri is assigned without COALESCE, so binding NULL clears it. The WHERE
        // clause accepts either message id.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET attachmentLocalUri = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE clientMsgId = ?\n"
                + "           OR serverMsgId = ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfFailExpired = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows still in the given status whose updatedAt is strictly older than the cut-off
        // change. With cut-off 5000, a row at 4999 is updated and a row at 5000 is not. Because
        // updatedAt is rewritten, an updated row stops matching the same cut-off whenever the new
        // timestamp is not older than it.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET sendStatus = ?,\n"
                + "            transferStage = ?,\n"
                + "            errorCode = ?,\n"
                + "            errorMessage = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE sendStatus = ?\n"
                + "          AND updatedAt < ?\n"
                + "        ";
        return _query;
      }
    };
    this.__preparedStmtOfFailSending = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Moves every row in the given status to the new status and error, whatever its
        // conversation or age.
        final String _query = "\n"
                + "        UPDATE ld_message\n"
                + "        SET sendStatus = ?,\n"
                + "            transferStage = ?,\n"
                + "            errorCode = ?,\n"
                + "            errorMessage = ?,\n"
                + "            updatedAt = ?\n"
                + "        WHERE sendStatus = ?\n"
                + "        ";
        return _query;
      }
    };
  }

  /**
   * Implements a suspending function from Java. The Continuation belongs to the caller, and the
   * returned Object is either the result or the coroutine suspension marker. The result here is
   * the row id reported by insertAndReturnId.
   */
  @Override
  public Object insert(final MessageEntity message, final Continuation<? super Long> arg1) {
    // Passing true tells CoroutinesRoom.execute that the Callable is a transactional write. The
    // Continuation then resumes the caller with the Callable's return value or its exception.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction makes the insert commit or roll back as one unit. The same
        // begin, mark-successful and end pattern wraps every write in this class.
        __db.beginTransaction();
        try {
          // Binds the entity through the adapter's bind method, runs the INSERT OR REPLACE and
          // returns the rowid of the row written.
          final Long _result = __insertionAdapterOfMessageEntity.insertAndReturnId(message);
          // Marking the transaction successful before returning is what lets endTransaction
          // commit. If insertAndReturnId throws, this line is skipped and the finally block rolls
          // the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both the normal and the exception path, so the transaction is closed even when
          // the insert throws.
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  /**
   * Resolves to the number of rows changed, which is 0 when no row has this clientMsgId. Every
   * null argument other than clientMsgId means the matching column keeps its current value.
   */
  @Override
  public Object updateAttachmentInfo(final String clientMsgId, final String attachmentRemoteUrl,
      final String attachmentThumbLocalUri, final String attachmentThumbUrl,
      final Integer attachmentWidth, final Integer attachmentHeight, final Long totalBytes,
      final long updatedAt, final Continuation<? super Integer> arg8) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Takes the shared compiled statement. The matching release sits in the finally block, so
        // the statement is given back even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAttachmentInfo.acquire();
        // Positions follow the SQL, not the parameter list: the six COALESCE values come first,
        // then updatedAt at 7 and clientMsgId at 8.
        int _argIndex = 1;
        // A null URL binds NULL, and COALESCE then keeps the existing attachmentRemoteUrl.
        if (attachmentRemoteUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, attachmentRemoteUrl);
        }
        _argIndex = 2;
        if (attachmentThumbLocalUri == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, attachmentThumbLocalUri);
        }
        _argIndex = 3;
        if (attachmentThumbUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, attachmentThumbUrl);
        }
        _argIndex = 4;
        // The Integer width is unboxed for bindLong. A null width keeps the stored width through
        // COALESCE.
        if (attachmentWidth == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, attachmentWidth);
        }
        _argIndex = 5;
        if (attachmentHeight == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, attachmentHeight);
        }
        _argIndex = 6;
        // totalBytes follows the same keep-on-null rule as the other COALESCE arguments.
        if (totalBytes == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, totalBytes);
        }
        _argIndex = 7;
        // updatedAt is a primitive and is overwritten on every call, even when all the other
        // arguments are null and no attachment column changes.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 8;
        // A null clientMsgId binds NULL. Because clientMsgId = NULL is never true, the update then
        // changes 0 rows.
        if (clientMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientMsgId);
        }
        // The transaction opens only after every argument is bound, so an exception while binding
        // never leaves a transaction open.
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of changed rows, which is boxed into the
          // Integer result.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // endTransaction runs before the release that follows it. The statement is therefore
          // handed back only after the transaction has committed or rolled back.
          __db.endTransaction();
          // hand the shared statement back for reuse
          __preparedStmtOfUpdateAttachmentInfo.release(_stmt);
        }
      }
    }, arg8);
  }

  /**
   * Resolves to the number of rows whose clientMsgId or serverMsgId equals the given id. localUri
   * replaces the stored value even when it is null.
   */
  @Override
  public Object updateAttachmentLocalUri(final String clientMsgId, final String localUri,
      final long updatedAt, final Continuation<? super Integer> arg3) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // This compiled statement is shared with every other call of this method, and it is paired
        // with the release in the finally block.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAttachmentLocalUri.acquire();
        int _argIndex = 1;
        // A null localUri is bound as NULL. Since this SQL has no COALESCE, that erases the stored
        // attachmentLocalUri.
        if (localUri == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, localUri);
        }
        _argIndex = 2;
        // updatedAt sits at position 2, between the new value and the ids.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        // The id is bound twice, once at 3 for clientMsgId and once at 4 for serverMsgId, to fill
        // the two placeholders of the OR condition.
        if (clientMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientMsgId);
        }
        _argIndex = 4;
        if (clientMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientMsgId);
        }
        // The single UPDATE runs inside its own transaction, like every other write in this class.
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          // Runs in the finally block after endTransaction, so the statement comes back even when
          // executeUpdateDelete throws.
          __preparedStmtOfUpdateAttachmentLocalUri.release(_stmt);
        }
      }
    }, arg3);
  }

  /**
   * Resolves to the clientMsgId of every row whose clientMsgId or serverMsgId is in the list, so
   * callers can tell which ids are already stored. A row matched through serverMsgId still reports
   * its clientMsgId, which may differ from the input id or be null. The list has no defined order,
   * and soft-deleted rows are included.
   */
  @Override
  public Object getExistingClientMsgIds(final List<String> clientMsgIds,
      final Continuation<? super List<String>> arg0) {
    // The SQL is built on each call, because the number of placeholders in both IN lists follows
    // the size of the list.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT clientMsgId FROM ld_message");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE clientMsgId IN (");
    // The same list fills both IN lists, so its size is read twice and the query needs twice that
    // many arguments.
    final int _inputSize = clientMsgIds.size();
    // appendPlaceholders writes the given number of comma-separated question marks; three ids give
    // ?,?,?.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("           OR serverMsgId IN (");
    final int _inputSize_1 = clientMsgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // The total argument count has no fixed arguments ahead of the two lists. For the ids [a, b]
    // it is 0 + 2 + 2 = 4.
    final int _argCount = 0 + _inputSize + _inputSize_1;
    // Takes a pooled query object sized for these arguments. The release in the Callable's finally
    // block gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the ids to positions 1 through n for the clientMsgId list. A null entry binds NULL,
    // which matches no row.
    for (String _item : clientMsgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Restarts at n + 1 for the serverMsgId list. With [a, b], a and b go to positions 1 and 2,
    // and then again to 3 and 4.
    _argIndex = 1 + _inputSize;
    for (String _item_1 : clientMsgIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // Given to CoroutinesRoom.execute, which cancels it if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // false marks a read that needs no transaction. The query runs inside the Callable, not on the
    // caller's thread.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        // Runs the bound query. The cursor is closed in the finally block whether reading succeeds
        // or throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Sizing the list by getCount avoids regrowing it while the rows are copied in.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item_2;
            // Column 0 is the only selected column. A row with a NULL clientMsgId adds null to the
            // list.
            if (_cursor.isNull(0)) {
              _item_2 = null;
            } else {
              _item_2 = _cursor.getString(0);
            }
            _result.add(_item_2);
          }
          return _result;
        } finally {
          // The cursor and the pooled query are both freed here, even when reading a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg0);
  }

  /**
   * Resolves to the number of rows updated. Sets the status, stage and progress for one
   * clientMsgId and clears any error stored on it.
   */
  @Override
  public Object updateSendStatus(final String clientMsgId, final int sendStatus,
      final int transferStage, final int progress, final long updatedAt,
      final Continuation<? super Integer> arg5) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the shared statement built in the constructor. Its release is in the finally
        // block.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSendStatus.acquire();
        int _argIndex = 1;
        // sendStatus, transferStage and progress are primitives, bound directly to positions 1 to
        // 3 in the order of the SET list.
        _stmt.bindLong(_argIndex, sendStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, transferStage);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 4;
        // updatedAt takes position 4, and the clientMsgId key takes position 5, the last
        // placeholder.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 5;
        // A null id binds NULL, so no row matches and the result is 0.
        if (clientMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientMsgId);
        }
        // Even a single UPDATE runs inside its own transaction here.
        __db.beginTransaction();
        try {
          // The update count tells the caller whether the message exists: 0 means no row has this
          // clientMsgId.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateSendStatus.release(_stmt);
        }
      }
    }, arg5);
  }

  /**
   * Resolves to the number of rows changed. Records the server's acknowledgement: serverMsgId, seq
   * and serverTime are written only when non-null, ackTime and updatedAt are always written, and
   * the error fields are cleared.
   */
  @Override
  public Object updateAck(final String clientMsgId, final int sendStatus, final int transferStage,
      final int progress, final String serverMsgId, final Long seq, final Long serverTime,
      final long ackTime, final long updatedAt, final Continuation<? super Integer> arg9) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the ack statement, which is released in the finally block.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAck.acquire();
        int _argIndex = 1;
        // Positions 1 to 3 take the primitive status, stage and progress.
        _stmt.bindLong(_argIndex, sendStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, transferStage);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 4;
        // A null serverMsgId binds NULL, and COALESCE then keeps any id stored earlier, for
        // example by a previous ack.
        if (serverMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, serverMsgId);
        }
        _argIndex = 5;
        // seq follows the same rule: NULL keeps the stored seq, while a value such as 57 replaces
        // it. Once seq is set, the row can appear in the seq-based queries.
        if (seq == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, seq);
        }
        _argIndex = 6;
        // serverTime also passes through COALESCE, so null keeps the earlier server time.
        if (serverTime == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, serverTime);
        }
        _argIndex = 7;
        // ackTime is a primitive and replaces the stored value on every call.
        _stmt.bindLong(_argIndex, ackTime);
        _argIndex = 8;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 9;
        // clientMsgId at position 9 is the key. The serverMsgId given to this method is written to
        // the row, not used to find it.
        if (clientMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientMsgId);
        }
        __db.beginTransaction();
        try {
          // Returns the number of rows matched by clientMsgId.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateAck.release(_stmt);
        }
      }
    }, arg9);
  }

  /**
   * Resolves to the number of rows updated. Records a failure for one clientMsgId without touching
   * progress or the server fields.
   */
  @Override
  public Object updateFailure(final String clientMsgId, final int sendStatus,
      final int transferStage, final Integer errorCode, final String errorMessage,
      final long updatedAt, final Continuation<? super Integer> arg6) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the failure statement, which only this method binds.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFailure.acquire();
        int _argIndex = 1;
        // The status and stage are primitives at positions 1 and 2.
        _stmt.bindLong(_argIndex, sendStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, transferStage);
        _argIndex = 3;
        // A null errorCode is written as NULL rather than kept, because this SQL has no COALESCE.
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, errorCode);
        }
        _argIndex = 4;
        // errorMessage is likewise stored exactly as given, null included.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 5;
        // updatedAt at position 5 records the time of the failure, which failExpired and
        // getStaleMessages later compare against.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        // The key at position 6 is clientMsgId. A row known only by its serverMsgId is not found
        // here; updateFailureByIds covers that case.
        if (clientMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientMsgId);
        }
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateFailure.release(_stmt);
        }
      }
    }, arg6);
  }

  /**
   * Resolves to the number of rows updated. Writes the same failure fields as updateFailure, but
   * msgId is matched against clientMsgId or serverMsgId.
   */
  @Override
  public Object updateFailureByIds(final String msgId, final int sendStatus,
      final int transferStage, final Integer errorCode, final String errorMessage,
      final long updatedAt, final Continuation<? super Integer> arg6) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the by-ids variant of the failure statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFailureByIds.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, sendStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, transferStage);
        _argIndex = 3;
        // errorCode and errorMessage are written exactly as given, including null.
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, errorCode);
        }
        _argIndex = 4;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 5;
        // updatedAt takes position 5.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        // msgId is bound to position 6 for clientMsgId and again to position 7 for serverMsgId.
        // The statement has seven placeholders, so both copies must be bound.
        if (msgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, msgId);
        }
        _argIndex = 7;
        if (msgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, msgId);
        }
        __db.beginTransaction();
        try {
          // The count can exceed 1 when the id is one row's clientMsgId and another row's
          // serverMsgId.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateFailureByIds.release(_stmt);
        }
      }
    }, arg6);
  }

  /**
   * Resolves to the number of rows moved from fromStatus to sendStatus because their updatedAt is
   * older than updatedBefore. The parameter order differs from the placeholder order: fromStatus
   * and updatedBefore are bound last.
   */
  @Override
  public Object failExpired(final int fromStatus, final int sendStatus, final int transferStage,
      final long updatedBefore, final Integer errorCode, final String errorMessage,
      final long updatedAt, final Continuation<? super Integer> arg7) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the expiry statement, which only this method uses.
        final SupportSQLiteStatement _stmt = __preparedStmtOfFailExpired.acquire();
        int _argIndex = 1;
        // The SET values come first: sendStatus at position 1 and transferStage at position 2.
        _stmt.bindLong(_argIndex, sendStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, transferStage);
        _argIndex = 3;
        // The error pair at positions 3 and 4 is written exactly as given.
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, errorCode);
        }
        _argIndex = 4;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 5;
        // updatedAt at position 5 becomes the new timestamp of every matched row.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        // fromStatus at 6 and updatedBefore at 7 form the WHERE clause. With fromStatus 1 and
        // updatedBefore 5000, rows in status 1 with updatedAt 4999 are moved, while rows at 5000
        // or in another status stay as they are.
        _stmt.bindLong(_argIndex, fromStatus);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, updatedBefore);
        // All matched rows change within one transaction, so either every expired row moves or
        // none does.
        __db.beginTransaction();
        try {
          // The count lets callers tell whether anything expired.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfFailExpired.release(_stmt);
        }
      }
    }, arg7);
  }

  /**
   * Resolves to the number of rows moved out of fromStatus. There is no age limit and no
   * conversation filter.
   */
  @Override
  public Object failSending(final int fromStatus, final int sendStatus, final int transferStage,
      final Integer errorCode, final String errorMessage, final long updatedAt,
      final Continuation<? super Integer> arg6) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the failSending statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfFailSending.acquire();
        int _argIndex = 1;
        // The SET values at positions 1 to 5 follow the SQL order, not the parameter order, so
        // fromStatus is bound after them.
        _stmt.bindLong(_argIndex, sendStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, transferStage);
        _argIndex = 3;
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, errorCode);
        }
        _argIndex = 4;
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorMessage);
        }
        _argIndex = 5;
        // updatedAt at position 5 stamps every moved row with the same time.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 6;
        // fromStatus at position 6 is the only condition, so every row in that status is changed.
        _stmt.bindLong(_argIndex, fromStatus);
        __db.beginTransaction();
        try {
          // Returns 0 when no row was in fromStatus.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfFailSending.release(_stmt);
        }
      }
    }, arg6);
  }

  /**
   * Resolves to the number of rows changed. Puts one message back to the given status, stage and
   * progress, and wipes its server id, seq, server time, ack time and error.
   */
  @Override
  public Object resetToPending(final String clientMsgId, final int sendStatus,
      final int transferStage, final int progress, final long updatedAt,
      final Continuation<? super Integer> arg5) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the reset statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetToPending.acquire();
        int _argIndex = 1;
        // Only the status, stage, progress and updatedAt are bound. The cleared columns are set to
        // NULL by the SQL itself.
        _stmt.bindLong(_argIndex, sendStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, transferStage);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, progress);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 5;
        // The row is matched by clientMsgId at position 5. The serverMsgId that this statement
        // clears cannot serve as the key.
        if (clientMsgId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, clientMsgId);
        }
        __db.beginTransaction();
        try {
          // A result of 0 means no row has this clientMsgId.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfResetToPending.release(_stmt);
        }
      }
    }, arg5);
  }

  /**
   * Resolves to the number of rows deleted for the conversation, soft-deleted rows included.
   */
  @Override
  public Object deleteByConversation(final String conversationId,
      final Continuation<? super Integer> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Acquires the delete statement.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByConversation.acquire();
        int _argIndex = 1;
        // A null conversationId binds NULL and deletes nothing, because conversationId = NULL is
        // never true.
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversationId);
        }
        __db.beginTransaction();
        try {
          // For a DELETE, executeUpdateDelete returns the number of removed rows, just as it does
          // for an UPDATE.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByConversation.release(_stmt);
        }
      }
    }, arg1);
  }

  /**
   * Resolves to at most limit visible rows of the conversation that come after orderKey, oldest
   * first. This reads one page forward from the last key already held.
   */
  @Override
  public Object getMessagesAfterOrderKey(final String conversationId, final long orderKey,
      final int limit, final Continuation<? super List<MessageEntity>> arg3) {
    // The test is strictly greater than orderKey, so the row at the key itself is left out. Ties
    // among later rows are ordered by seq and then localId, and SQLite puts a NULL seq first in
    // ascending order. In SQLite a negative LIMIT means no limit, and a LIMIT of 0 returns no
    // rows.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE conversationId = ?\n"
            + "          AND isDeleted = 0\n"
            + "          AND orderKey > ?\n"
            + "        ORDER BY orderKey ASC, seq ASC, localId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Pooled query with three arguments: conversationId, orderKey and limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null conversationId binds NULL, and the result is then an empty list.
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    // orderKey at position 2 is the exclusive lower bound.
    _statement.bindLong(_argIndex, orderKey);
    _argIndex = 3;
    // The int limit is bound as a long at position 3.
    _statement.bindLong(_argIndex, limit);
    // Given to CoroutinesRoom.execute, which cancels it if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Executed inside the Callable, on the thread chosen by CoroutinesRoom.execute rather than
        // on the caller's thread.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. SELECT * must return
          // every one of these columns, or getColumnIndexOrThrow throws.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is preallocated to the row count, which is at most limit.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          // The SQL already sorts the rows, and the list keeps that order.
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            // localId is read as a primitive long. It is the tie-breaker in the cursor queries and
            // in getLatestMessage.
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            // Each nullable column is tested with isNull first, and the field is set to null when
            // the database holds NULL.
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            // messageType is read with getInt directly, because the entity field is a primitive.
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            // Blob columns come back as byte arrays through getBlob, or as null.
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            // Width and height are boxed Integer values, so a NULL stays null instead of turning
            // into 0.
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            // seq is a boxed Long. Rows still waiting for an ack keep a null seq here.
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            // This orderKey, read back from the last row, is the value to pass for the next
            // forward page.
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            // isDeleted is stored as an integer, and any non-zero value reads as true. In this
            // query the value is always false, because the SQL filters on isDeleted = 0.
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            // isArchived goes through the same non-zero test.
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            // ackTime is a boxed Long and stays null until updateAck has run for the row.
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The arguments follow the same 39-column order as the insert, from localId to
            // updatedAt. A new column must be added at the matching position here and in every
            // other reader.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor and gives back the pooled query, even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  /**
   * Resolves to at most limit visible rows just before orderKey, returned oldest first. This reads
   * one page backward from the oldest key already held.
   */
  @Override
  public Object getMessagesBeforeOrderKey(final String conversationId, final long orderKey,
      final int limit, final Continuation<? super List<MessageEntity>> arg3) {
    // The inner query takes the limit rows nearest the key by sorting them in descending order,
    // and the outer query flips them back to ascending. With keys 1 to 10, orderKey 8 and limit 3,
    // the inner query picks 7, 6 and 5, and the result is 5, 6, 7.
    final String _sql = "\n"
            + "        SELECT * FROM (\n"
            + "            SELECT * FROM ld_message\n"
            + "            WHERE conversationId = ?\n"
            + "              AND isDeleted = 0\n"
            + "              AND orderKey < ?\n"
            + "            ORDER BY orderKey DESC, seq DESC, localId DESC\n"
            + "            LIMIT ?\n"
            + "        )\n"
            + "        ORDER BY orderKey ASC, seq ASC, localId ASC\n"
            + "        ";
    // Three arguments, bound in the order they appear in the inner query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null conversationId gives an empty list.
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    // orderKey at position 2 is an exclusive upper bound.
    _statement.bindLong(_argIndex, orderKey);
    _argIndex = 3;
    // The limit at position 3 caps the inner query, so the outer sort handles at most that many
    // rows.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Reads rows the same way as the forward page; only the SQL differs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are found by column name, so the column order produced by the nested SELECT *
          // does not matter.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list keeps the ascending order set by the outer ORDER BY.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            // messageType is a NOT-NULL-style primitive read, so a NULL in the table would not
            // become null here.
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            // direction and sendStatus are primitive int columns, read without any NULL check.
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            // Converts the stored integer into the boolean field.
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Builds the entity from all 39 values in column order. Swapping two arguments of the
            // same type would still compile, so the order has to be checked by eye against the
            // insert.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query whether mapping finished or threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  /**
   * Resolves to at most limit visible rows whose seq is greater than the given one, in ascending
   * seq order. Rows without a seq are never returned.
   */
  @Override
  public Object getMessagesAfterSeq(final String conversationId, final long seq, final int limit,
      final Continuation<? super List<MessageEntity>> arg3) {
    // Orders by seq alone, unlike the orderKey pages, so rows that share a seq have no defined
    // order among themselves. Rows still waiting for an ack have a NULL seq and are excluded.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE conversationId = ?\n"
            + "          AND isDeleted = 0\n"
            + "          AND seq IS NOT NULL\n"
            + "          AND seq > ?\n"
            + "        ORDER BY seq ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Three arguments: conversationId, seq and limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    // seq at position 2 is the exclusive lower bound, so passing 0 returns rows with any positive
    // seq.
    _statement.bindLong(_argIndex, seq);
    _argIndex = 3;
    // The limit at position 3; in SQLite a negative value removes the cap.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Reads the cursor with the same mapping as the other list queries.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Index lookups happen once per call, not once per row.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Capacity taken from the row count.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            // messageType is copied as a plain int.
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            // seq is a boxed Long. Every row here has a non-null seq, because of the IS NOT NULL
            // filter.
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructs the entity, with argument order mirroring the insert column order.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The finally block closes and releases on every exit path.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  /**
   * Resolves to at most limit visible rows after the (orderKey, localId) position, in ascending
   * order. The localId tie-break lets rows that share one orderKey be paged without skipping or
   * repeating any of them.
   */
  @Override
  public Object getMessagesAfterCursor(final String conversationId, final long orderKey,
      final long localId, final int limit,
      final Continuation<? super List<MessageEntity>> arg4) {
    // The keyset condition accepts a row whose orderKey is larger, or equal with a larger localId.
    // For the position (100, 7), row (100, 7) is left out, while (100, 8) and (101, 1) are
    // included. Unlike getMessagesAfterOrderKey, seq plays no part in the order.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE conversationId = ?\n"
            + "          AND isDeleted = 0\n"
            + "          AND (\n"
            + "              orderKey > ?\n"
            + "              OR (orderKey = ? AND localId > ?)\n"
            + "          )\n"
            + "        ORDER BY orderKey ASC, localId ASC\n"
            + "        LIMIT ?\n"
            + "        ";
    // Five arguments, because orderKey appears twice in the condition.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    // orderKey is bound to position 2 for the greater-than test and again to position 3 for the
    // equality test; both copies must hold the same value.
    _statement.bindLong(_argIndex, orderKey);
    _argIndex = 3;
    _statement.bindLong(_argIndex, orderKey);
    _argIndex = 4;
    // localId at position 4 breaks ties within the given orderKey.
    _statement.bindLong(_argIndex, localId);
    _argIndex = 5;
    // The limit takes position 5.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Executes the query and maps the rows exactly like the other list queries.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are resolved by name before any row is read.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Rows arrive in ascending (orderKey, localId) order, so the last element of the list
          // gives the position for the next call.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            // Together with orderKey, this localId forms the cursor for the next page.
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            // orderKey is read back as a primitive long.
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Creates the entity in column order.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and the statement are freed on every path.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg4);
  }

  /**
   * Resolves to at most limit visible rows before the (orderKey, localId) position, returned in
   * ascending order. This is the backward counterpart of getMessagesAfterCursor.
   */
  @Override
  public Object getMessagesBeforeCursor(final String conversationId, final long orderKey,
      final long localId, final int limit,
      final Continuation<? super List<MessageEntity>> arg4) {
    // The inner query takes the nearest rows below the position by sorting both keys in descending
    // order, and the outer query restores ascending order. For the position (100, 7) and limit 2,
    // with rows (100, 6), (100, 5) and (99, 9), the inner query picks (100, 6) and (100, 5), which
    // are returned as (100, 5), (100, 6).
    final String _sql = "\n"
            + "        SELECT * FROM (\n"
            + "            SELECT * FROM ld_message\n"
            + "            WHERE conversationId = ?\n"
            + "              AND isDeleted = 0\n"
            + "              AND (\n"
            + "                  orderKey < ?\n"
            + "                  OR (orderKey = ? AND localId < ?)\n"
            + "              )\n"
            + "            ORDER BY orderKey DESC, localId DESC\n"
            + "            LIMIT ?\n"
            + "        )\n"
            + "        ORDER BY orderKey ASC, localId ASC\n"
            + "        ";
    // Five arguments, with orderKey appearing twice.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, orderKey);
    _argIndex = 3;
    // Second copy of orderKey, for the equality branch.
    _statement.bindLong(_argIndex, orderKey);
    _argIndex = 4;
    // localId at position 4: within the same orderKey, only rows with a smaller localId qualify.
    _statement.bindLong(_argIndex, localId);
    _argIndex = 5;
    // The limit at position 5 caps the inner query.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Uses the same mapping as the other list queries.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is in ascending order, so its first element is the position for the next
          // backward page.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            // localId is copied as a primitive long, ready to serve as the next cursor value.
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The same 39-argument construction as in the other readers.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cleanup runs on every exit path.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg4);
  }

  /**
   * Resolves to at most limit visible rows whose seq is below the given one, in ascending seq
   * order. This is the backward counterpart of getMessagesAfterSeq.
   */
  @Override
  public Object getMessagesBeforeSeq(final String conversationId, final long seq, final int limit,
      final Continuation<? super List<MessageEntity>> arg3) {
    // The inner descending sort with LIMIT keeps the rows closest below seq, and the outer sort
    // returns them in ascending order. With seq values 10, 20, 30 and 40, seq 35 and limit 2, the
    // inner query keeps 30 and 20, and the result is 20, 30.
    final String _sql = "\n"
            + "        SELECT * FROM (\n"
            + "            SELECT * FROM ld_message\n"
            + "            WHERE conversationId = ?\n"
            + "              AND isDeleted = 0\n"
            + "              AND seq IS NOT NULL\n"
            + "              AND seq < ?\n"
            + "            ORDER BY seq DESC\n"
            + "            LIMIT ?\n"
            + "        )\n"
            + "        ORDER BY seq ASC\n"
            + "        ";
    // Three arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    // seq at position 2 is the exclusive upper bound.
    _statement.bindLong(_argIndex, seq);
    _argIndex = 3;
    // The limit takes position 3.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Runs the nested query and maps each row.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Capacity taken from the row count.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              // seq here is never null, because the inner query requires seq IS NOT NULL.
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Entity construction in the insert's column order.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor and releases the query on every path.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  /**
   * Resolves to every row with the given sendStatus across all conversations, soft-deleted rows
   * included, in no defined order.
   */
  @Override
  public Object getMessagesByStatus(final int sendStatus,
      final Continuation<? super List<MessageEntity>> arg1) {
    // There is no conversation clause, no isDeleted clause and no ORDER BY. The result spans the
    // whole table, and its order is left to SQLite.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE sendStatus = ?\n"
            + "        ";
    // One argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // sendStatus is a primitive, bound as a long at position 1.
    _statement.bindLong(_argIndex, sendStatus);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Reads every matching row. With no LIMIT, the list size equals the number of rows in this
        // status.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up by name before the loop.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is sized to the full match count.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            // sendStatus is read back, and on every row here it equals the argument.
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            // isDeleted can be true in this result, because the query does not filter on it.
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructs the entity.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  /**
   * Resolves to the rows in the given sendStatus whose updatedAt is older than updatedBefore. It
   * uses the same condition as failExpired, so it lists the rows that call would change at that
   * moment.
   */
  @Override
  public Object getStaleMessages(final int sendStatus, final long updatedBefore,
      final Continuation<? super List<MessageEntity>> arg2) {
    // The test is strict less-than: with updatedBefore 5000, a row at 4999 is returned and a row
    // at 5000 is not. There is no conversation filter, no isDeleted filter and no order.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE sendStatus = ?\n"
            + "          AND updatedAt < ?\n"
            + "        ";
    // Two arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // sendStatus takes position 1, and updatedBefore takes position 2.
    _statement.bindLong(_argIndex, sendStatus);
    _argIndex = 2;
    _statement.bindLong(_argIndex, updatedBefore);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Runs the query and maps the rows like the other readers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is sized to the match count.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            // updatedAt is the column the cut-off was applied to; every value read here is below
            // updatedBefore.
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructs the entity.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg2);
  }

  /**
   * Resolves to one row whose clientMsgId or serverMsgId equals msgId, or to null when there is
   * none. Soft-deleted rows are included.
   */
  @Override
  public Object findByMsgId(final String msgId, final Continuation<? super MessageEntity> arg1) {
    // LIMIT 1 with no ORDER BY: if several rows match, which one comes back is left to SQLite.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE clientMsgId = ?\n"
            + "           OR serverMsgId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // Two arguments, both holding the same id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id binds NULL at both positions, and the result is null.
    if (msgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, msgId);
    }
    // The second copy of the id, for the serverMsgId comparison.
    _argIndex = 2;
    if (msgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, msgId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        // Runs the lookup inside the Callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are resolved even when no row is found.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Remains null unless the cursor has a first row.
          final MessageEntity _result;
          // moveToFirst returns false on an empty result, which leads to the null branch.
          if (_cursor.moveToFirst()) {
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Builds a single entity from the first row only.
            _result = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // When no row matches, the suspending call resumes with null.
            _result = null;
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query on both branches.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  /**
   * Resolves to the row with this clientMsgId, or to null. Unlike findByMsgId, it never matches
   * serverMsgId, and soft-deleted rows are included.
   */
  @Override
  public Object findByClientMsgId(final String clientMsgId,
      final Continuation<? super MessageEntity> arg1) {
    // LIMIT 1 stops after the first match. Without ORDER BY, SQLite decides which of several
    // matches is returned.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE clientMsgId = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // One argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id matches nothing, and the result is null.
    if (clientMsgId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clientMsgId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        // Runs the lookup inside the Callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Stays null unless a row exists.
          final MessageEntity _result;
          // Reads only the first row.
          if (_cursor.moveToFirst()) {
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructs the entity from that row.
            _result = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // No row: the result is null.
            _result = null;
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  /**
   * Resolves to the visible row with the highest orderKey in the conversation, with ties broken by
   * the higher localId. Returns null when the conversation has no visible rows.
   */
  @Override
  public Object getLatestMessage(final String conversationId,
      final Continuation<? super MessageEntity> arg1) {
    // Descending order with LIMIT 1 returns the top row. If (100, 7) and (100, 9) both hold the
    // top key, (100, 9) wins. This is the same (orderKey, localId) order the cursor queries use.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE conversationId = ?\n"
            + "          AND isDeleted = 0\n"
            + "        ORDER BY orderKey DESC, localId DESC\n"
            + "        LIMIT 1\n"
            + "        ";
    // One argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null conversationId gives a null result.
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      public MessageEntity call() throws Exception {
        // Runs the query inside the Callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Stays null when the conversation has no visible rows.
          final MessageEntity _result;
          // Only the first row of the descending order is read.
          if (_cursor.moveToFirst()) {
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Builds the newest visible message.
            _result = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
          } else {
            // Empty conversation, or every row soft-deleted: the result is null.
            _result = null;
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg1);
  }

  /**
   * Resolves to the rows of one conversation whose clientMsgId or serverMsgId appears in msgIds.
   * Soft-deleted rows are included, and the order is undefined.
   */
  @Override
  public Object getMessagesByIds(final String conversationId, final List<String> msgIds,
      final Continuation<? super List<MessageEntity>> arg2) {
    // Built on each call, because the IN lists grow with msgIds.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT * FROM ld_message");
    _stringBuilder.append("\n");
    // conversationId takes the fixed first placeholder, ahead of both lists.
    _stringBuilder.append("        WHERE conversationId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND (clientMsgId IN (");
    // n ids give n placeholders in each list.
    final int _inputSize = msgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") OR serverMsgId IN (");
    final int _inputSize_1 = msgIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append("))");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // One for conversationId plus n twice, so three ids need 7 arguments.
    final int _argCount = 1 + _inputSize + _inputSize_1;
    // Pooled query sized to that count.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    // The clientMsgId list starts at position 2, right after conversationId; three ids take
    // positions 2, 3 and 4.
    _argIndex = 2;
    for (String _item : msgIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The serverMsgId list starts at 2 + n, which for three ids means positions 5, 6 and 7.
    _argIndex = 2 + _inputSize;
    for (String _item_1 : msgIds) {
      if (_item_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item_1);
      }
      _argIndex++;
    }
    // Given to CoroutinesRoom.execute, which cancels it if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Runs the query inside the Callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is sized to the match count. An id present in both columns on one row still
          // yields that row only once.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Named _item_2 because the binding loops above already use _item and _item_1.
            final MessageEntity _item_2;
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructs the entity in column order.
            _item_2 = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item_2);
          }
          return _result;
        } finally {
          // Frees the cursor and the pooled query.
          _cursor.close();
          _statement.release();
        }
      }
    }, arg2);
  }

  /**
   * Resolves to the number of rows in the conversation whose quoteMessageId is in the list and
   * whose quoteMessageState differs from the new state. Those rows receive the new state and
   * updatedAt.
   */
  @Override
  public Object updateQuoteState(final String conversationId, final List<String> quoteMessageIds,
      final int quoteMessageState, final long updatedAt,
      final Continuation<? super Integer> arg4) {
    // Unlike the reads, this method builds its SQL inside the Callable, so the text is rebuilt
    // every time the Callable runs.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Built here instead of in a shared statement, because the length of the IN list follows
        // quoteMessageIds.
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("\n");
        _stringBuilder.append("        UPDATE ld_message");
        _stringBuilder.append("\n");
        _stringBuilder.append("        SET quoteMessageState = ");
        _stringBuilder.append("?");
        _stringBuilder.append(",");
        _stringBuilder.append("\n");
        _stringBuilder.append("            updatedAt = ");
        _stringBuilder.append("?");
        _stringBuilder.append("\n");
        _stringBuilder.append("        WHERE conversationId = ");
        _stringBuilder.append("?");
        _stringBuilder.append("\n");
        _stringBuilder.append("          AND quoteMessageId IN (");
        // n ids give n placeholders.
        final int _inputSize = quoteMessageIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        _stringBuilder.append("\n");
        // Rows already in the target state are skipped, so they keep their updatedAt and are not
        // counted.
        _stringBuilder.append("          AND quoteMessageState != ");
        _stringBuilder.append("?");
        _stringBuilder.append("\n");
        _stringBuilder.append("        ");
        final String _sql = _stringBuilder.toString();
        // Compiles a fresh statement for this SQL text rather than taking one from a pool.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // The new state at position 1 and updatedAt at position 2 feed the SET list.
        _stmt.bindLong(_argIndex, quoteMessageState);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        // conversationId takes position 3; a null value matches no row.
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversationId);
        }
        _argIndex = 4;
        // The ids take positions 4 through 3 + n; for two ids, that is 4 and 5.
        for (String _item : quoteMessageIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // The state is bound a second time at 4 + n, here position 6, for the != test.
        _argIndex = 4 + _inputSize;
        _stmt.bindLong(_argIndex, quoteMessageState);
        // A transaction wraps the single UPDATE.
        __db.beginTransaction();
        try {
          // The number of rows whose state actually changed.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg4);
  }

  /**
   * Resolves to the number of rows in the conversation, matched on clientMsgId or serverMsgId,
   * that are flagged isDeleted = 1. The rows stay in the table. The page queries,
   * getLatestMessage, countNewer, getMaxSeq and observeMessages stop returning them. The id
   * lookups, getMessagesByIds, getExistingClientMsgIds, getMessagesByStatus and getStaleMessages
   * still return them.
   */
  @Override
  public Object softDeleteByIds(final String conversationId, final List<String> msgIds,
      final long updatedAt, final Continuation<? super Integer> arg4) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The SQL is built on each call, because both IN lists grow with msgIds.
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("\n");
        _stringBuilder.append("        UPDATE ld_message");
        _stringBuilder.append("\n");
        // The flag is written as the constant 1, the same encoding the insert uses for true.
        _stringBuilder.append("        SET isDeleted = 1,");
        _stringBuilder.append("\n");
        _stringBuilder.append("            updatedAt = ");
        _stringBuilder.append("?");
        _stringBuilder.append("\n");
        _stringBuilder.append("        WHERE conversationId = ");
        _stringBuilder.append("?");
        _stringBuilder.append("\n");
        _stringBuilder.append("          AND (clientMsgId IN (");
        // n placeholders per list.
        final int _inputSize = msgIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") OR serverMsgId IN (");
        final int _inputSize_1 = msgIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append("))");
        _stringBuilder.append("\n");
        _stringBuilder.append("        ");
        final String _sql = _stringBuilder.toString();
        // A fresh statement for this call's SQL.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // updatedAt takes position 1, and conversationId takes position 2.
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 2;
        if (conversationId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversationId);
        }
        _argIndex = 3;
        // The clientMsgId list runs from 3 to 2 + n; with the ids [a, b], that is positions 3 and
        // 4.
        for (String _item : msgIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item);
          }
          _argIndex++;
        }
        // The serverMsgId list starts at 3 + n, which for two ids means positions 5 and 6. The
        // total is 2 + 2n placeholders.
        _argIndex = 3 + _inputSize;
        for (String _item_1 : msgIds) {
          if (_item_1 == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindString(_argIndex, _item_1);
          }
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          // The WHERE clause does not test isDeleted, so rows already deleted that match are
          // flagged again and counted again.
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg4);
  }

  /**
   * Resolves to Unit once every entity has been written through the same INSERT OR REPLACE as
   * insert.
   */
  @Override
  public Object insertAll(final List<MessageEntity> list, final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // One transaction covers the whole list: if writing one row throws, none of the rows is
        // kept.
        __db.beginTransaction();
        try {
          // The adapter binds and runs its statement once per entity, and no row ids are returned.
          __insertionAdapterOfMessageEntity.insert(list);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the Kotlin value that a Unit-returning suspending function resolves
          // to.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  /**
   * Resolves to the number of visible rows in the conversation with a seq above afterSeq that were
   * sent by someone other than selfId. Archived rows are skipped unless includeArchived is true.
   */
  @Override
  public Object countNewer(final String conversationId, final String selfId,
      final long afterSeq, final boolean includeArchived,
      final Continuation<? super Integer> arg4) {
    // In (? OR isArchived = 0), binding 1 makes the test true for every row, while binding 0 keeps
    // only unarchived rows. The three sender tests drop rows from selfId and rows whose senderId
    // is '' or '0', and a NULL senderId fails them as well.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM ld_message\n"
            + "        WHERE conversationId = ?\n"
            + "          AND isDeleted = 0\n"
            + "          AND (? OR isArchived = 0)\n"
            + "          AND senderId != ''\n"
            + "          AND senderId != '0'\n"
            + "          AND senderId != ?\n"
            + "          AND seq IS NOT NULL\n"
            + "          AND seq > ?\n"
            + "        ";
    // Four arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      // A null conversationId gives a count of 0.
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    // The boolean becomes 1 or 0, so SQLite can use it as the truth value inside the OR.
    final int _tmp = includeArchived ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // selfId is bound with bindString directly, without a null branch.
    _statement.bindString(_argIndex, selfId);
    _argIndex = 4;
    // afterSeq at position 4 is an exclusive bound. With afterSeq 40 and incoming seq values 41,
    // 42 and 43, the count is 3.
    _statement.bindLong(_argIndex, afterSeq);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // Runs the count inside the Callable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) produces exactly one row, so this branch is taken, and no matches read as 0.
          if (_cursor.moveToFirst()) {
            // COUNT never yields NULL; this check exists only because the result type is Integer.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // The count is column 0 of the single row.
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg4);
  }

  /**
   * Resolves to the highest seq among visible rows in the conversation sent by someone other than
   * selfId, or to null when there is none. It applies the same filters as countNewer, without the
   * lower bound on seq.
   */
  @Override
  public Object getMaxSeq(final String conversationId, final String selfId,
      final boolean includeArchived, final Continuation<? super Long> arg3) {
    // MAX over no rows still returns one row holding NULL, and that NULL is what makes the result
    // null.
    final String _sql = "\n"
            + "        SELECT MAX(seq) FROM ld_message\n"
            + "        WHERE conversationId = ?\n"
            + "          AND isDeleted = 0\n"
            + "          AND (? OR isArchived = 0)\n"
            + "          AND senderId != ''\n"
            + "          AND senderId != '0'\n"
            + "          AND senderId != ?\n"
            + "          AND seq IS NOT NULL\n"
            + "        ";
    // Three arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 2;
    // includeArchived is bound as 1 or 0 for the (? OR isArchived = 0) test.
    final int _tmp = includeArchived ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 3;
    // selfId takes position 3, bound without a null branch.
    _statement.bindString(_argIndex, selfId);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // The aggregate always returns one row.
          if (_cursor.moveToFirst()) {
            // The value is NULL when no row passed the filters, for example in a conversation that
            // holds only the caller's own messages.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // The maximum seq, read as a long.
              _result = _cursor.getLong(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  /**
   * Returns a Flow rather than a suspending result. Each collection runs the query, and Room runs
   * it again and emits a new list whenever ld_message changes, even when the change is to rows of
   * another conversation.
   */
  @Override
  public Flow<List<MessageEntity>> observeMessages(final String conversationId) {
    // Uses the same visible-row order as getMessagesAfterOrderKey but has no bounds and no LIMIT,
    // so each emission holds the whole visible conversation.
    final String _sql = "\n"
            + "        SELECT * FROM ld_message\n"
            + "        WHERE conversationId = ?\n"
            + "          AND isDeleted = 0\n"
            + "        ORDER BY orderKey ASC, seq ASC, localId ASC\n"
            + "        ";
    // One argument. The query object lives as long as the Callable does, not for a single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // conversationId is bound with bindString directly; unlike the other queries, there is no null
    // branch here.
    _statement.bindString(_argIndex, conversationId);
    // The table-name array lists the tables whose changes trigger a re-run. false means the read
    // runs without a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"ld_message"}, new Callable<List<MessageEntity>>() {
      @Override
      public List<MessageEntity> call() throws Exception {
        // Each re-run opens a new cursor over the same bound query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are looked up again on every run.
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfClientMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
          final int _cursorIndexOfServerMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
          final int _cursorIndexOfReceiverId = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverId");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfAtUserBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "atUserBytes");
          final int _cursorIndexOfQuoteMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageBytes");
          final int _cursorIndexOfQuoteMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageId");
          final int _cursorIndexOfQuoteMessageState = CursorUtil.getColumnIndexOrThrow(_cursor, "quoteMessageState");
          final int _cursorIndexOfShareCardMessageBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "shareCardMessageBytes");
          final int _cursorIndexOfAttachmentLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentLocalUri");
          final int _cursorIndexOfAttachmentThumbLocalUri = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbLocalUri");
          final int _cursorIndexOfAttachmentRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentRemoteUrl");
          final int _cursorIndexOfAttachmentThumbUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentThumbUrl");
          final int _cursorIndexOfAttachmentWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentWidth");
          final int _cursorIndexOfAttachmentHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "attachmentHeight");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mimeType");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
          final int _cursorIndexOfDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "durationSec");
          final int _cursorIndexOfTotalBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "totalBytes");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfServerTime = CursorUtil.getColumnIndexOrThrow(_cursor, "serverTime");
          final int _cursorIndexOfLocalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "localTime");
          final int _cursorIndexOfOrderKey = CursorUtil.getColumnIndexOrThrow(_cursor, "orderKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
          final int _cursorIndexOfTransferStage = CursorUtil.getColumnIndexOrThrow(_cursor, "transferStage");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchived");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final int _cursorIndexOfErrorMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "errorMessage");
          final int _cursorIndexOfAckTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ackTime");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // A new list is built on every run, so each emission is a separate list.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          // Rows arrive in ascending orderKey, then seq, then localId.
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final long _tmpLocalId;
            _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
            final String _tmpClientMsgId;
            if (_cursor.isNull(_cursorIndexOfClientMsgId)) {
              _tmpClientMsgId = null;
            } else {
              _tmpClientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
            }
            final String _tmpServerMsgId;
            if (_cursor.isNull(_cursorIndexOfServerMsgId)) {
              _tmpServerMsgId = null;
            } else {
              _tmpServerMsgId = _cursor.getString(_cursorIndexOfServerMsgId);
            }
            final String _tmpConversationId;
            if (_cursor.isNull(_cursorIndexOfConversationId)) {
              _tmpConversationId = null;
            } else {
              _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final String _tmpReceiverId;
            if (_cursor.isNull(_cursorIndexOfReceiverId)) {
              _tmpReceiverId = null;
            } else {
              _tmpReceiverId = _cursor.getString(_cursorIndexOfReceiverId);
            }
            final int _tmpMessageType;
            _tmpMessageType = _cursor.getInt(_cursorIndexOfMessageType);
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            final byte[] _tmpAtUserBytes;
            if (_cursor.isNull(_cursorIndexOfAtUserBytes)) {
              _tmpAtUserBytes = null;
            } else {
              _tmpAtUserBytes = _cursor.getBlob(_cursorIndexOfAtUserBytes);
            }
            final byte[] _tmpQuoteMessageBytes;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageBytes)) {
              _tmpQuoteMessageBytes = null;
            } else {
              _tmpQuoteMessageBytes = _cursor.getBlob(_cursorIndexOfQuoteMessageBytes);
            }
            final String _tmpQuoteMessageId;
            if (_cursor.isNull(_cursorIndexOfQuoteMessageId)) {
              _tmpQuoteMessageId = null;
            } else {
              _tmpQuoteMessageId = _cursor.getString(_cursorIndexOfQuoteMessageId);
            }
            final int _tmpQuoteMessageState;
            _tmpQuoteMessageState = _cursor.getInt(_cursorIndexOfQuoteMessageState);
            final byte[] _tmpShareCardMessageBytes;
            if (_cursor.isNull(_cursorIndexOfShareCardMessageBytes)) {
              _tmpShareCardMessageBytes = null;
            } else {
              _tmpShareCardMessageBytes = _cursor.getBlob(_cursorIndexOfShareCardMessageBytes);
            }
            final String _tmpAttachmentLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentLocalUri)) {
              _tmpAttachmentLocalUri = null;
            } else {
              _tmpAttachmentLocalUri = _cursor.getString(_cursorIndexOfAttachmentLocalUri);
            }
            final String _tmpAttachmentThumbLocalUri;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbLocalUri)) {
              _tmpAttachmentThumbLocalUri = null;
            } else {
              _tmpAttachmentThumbLocalUri = _cursor.getString(_cursorIndexOfAttachmentThumbLocalUri);
            }
            final String _tmpAttachmentRemoteUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentRemoteUrl)) {
              _tmpAttachmentRemoteUrl = null;
            } else {
              _tmpAttachmentRemoteUrl = _cursor.getString(_cursorIndexOfAttachmentRemoteUrl);
            }
            final String _tmpAttachmentThumbUrl;
            if (_cursor.isNull(_cursorIndexOfAttachmentThumbUrl)) {
              _tmpAttachmentThumbUrl = null;
            } else {
              _tmpAttachmentThumbUrl = _cursor.getString(_cursorIndexOfAttachmentThumbUrl);
            }
            final Integer _tmpAttachmentWidth;
            if (_cursor.isNull(_cursorIndexOfAttachmentWidth)) {
              _tmpAttachmentWidth = null;
            } else {
              _tmpAttachmentWidth = _cursor.getInt(_cursorIndexOfAttachmentWidth);
            }
            final Integer _tmpAttachmentHeight;
            if (_cursor.isNull(_cursorIndexOfAttachmentHeight)) {
              _tmpAttachmentHeight = null;
            } else {
              _tmpAttachmentHeight = _cursor.getInt(_cursorIndexOfAttachmentHeight);
            }
            final String _tmpMimeType;
            if (_cursor.isNull(_cursorIndexOfMimeType)) {
              _tmpMimeType = null;
            } else {
              _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            }
            final String _tmpFileName;
            if (_cursor.isNull(_cursorIndexOfFileName)) {
              _tmpFileName = null;
            } else {
              _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            }
            final Long _tmpDurationSec;
            if (_cursor.isNull(_cursorIndexOfDurationSec)) {
              _tmpDurationSec = null;
            } else {
              _tmpDurationSec = _cursor.getLong(_cursorIndexOfDurationSec);
            }
            final Long _tmpTotalBytes;
            if (_cursor.isNull(_cursorIndexOfTotalBytes)) {
              _tmpTotalBytes = null;
            } else {
              _tmpTotalBytes = _cursor.getLong(_cursorIndexOfTotalBytes);
            }
            final Long _tmpSeq;
            if (_cursor.isNull(_cursorIndexOfSeq)) {
              _tmpSeq = null;
            } else {
              _tmpSeq = _cursor.getLong(_cursorIndexOfSeq);
            }
            final Long _tmpServerTime;
            if (_cursor.isNull(_cursorIndexOfServerTime)) {
              _tmpServerTime = null;
            } else {
              _tmpServerTime = _cursor.getLong(_cursorIndexOfServerTime);
            }
            final long _tmpLocalTime;
            _tmpLocalTime = _cursor.getLong(_cursorIndexOfLocalTime);
            final long _tmpOrderKey;
            _tmpOrderKey = _cursor.getLong(_cursorIndexOfOrderKey);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            final int _tmpSendStatus;
            _tmpSendStatus = _cursor.getInt(_cursorIndexOfSendStatus);
            final int _tmpTransferStage;
            _tmpTransferStage = _cursor.getInt(_cursorIndexOfTransferStage);
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final boolean _tmpIsDeleted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
            // isDeleted is always false here, because of the isDeleted = 0 filter.
            _tmpIsDeleted = _tmp != 0;
            final boolean _tmpIsArchived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIsArchived = _tmp_1 != 0;
            final Integer _tmpErrorCode;
            if (_cursor.isNull(_cursorIndexOfErrorCode)) {
              _tmpErrorCode = null;
            } else {
              _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
            }
            final String _tmpErrorMessage;
            if (_cursor.isNull(_cursorIndexOfErrorMessage)) {
              _tmpErrorMessage = null;
            } else {
              _tmpErrorMessage = _cursor.getString(_cursorIndexOfErrorMessage);
            }
            final Long _tmpAckTime;
            if (_cursor.isNull(_cursorIndexOfAckTime)) {
              _tmpAckTime = null;
            } else {
              _tmpAckTime = _cursor.getLong(_cursorIndexOfAckTime);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructs the entity in column order.
            _item = new MessageEntity(_tmpLocalId,_tmpClientMsgId,_tmpServerMsgId,_tmpConversationId,_tmpSenderId,_tmpReceiverId,_tmpMessageType,_tmpContent,_tmpPayloadJson,_tmpAtUserBytes,_tmpQuoteMessageBytes,_tmpQuoteMessageId,_tmpQuoteMessageState,_tmpShareCardMessageBytes,_tmpAttachmentLocalUri,_tmpAttachmentThumbLocalUri,_tmpAttachmentRemoteUrl,_tmpAttachmentThumbUrl,_tmpAttachmentWidth,_tmpAttachmentHeight,_tmpMimeType,_tmpFileName,_tmpDurationSec,_tmpTotalBytes,_tmpSeq,_tmpServerTime,_tmpLocalTime,_tmpOrderKey,_tmpDirection,_tmpSendStatus,_tmpTransferStage,_tmpProgress,_tmpIsDeleted,_tmpIsArchived,_tmpErrorCode,_tmpErrorMessage,_tmpAckTime,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after a run; the query is kept for the next run.
          _cursor.close();
        }
      }

      // the query is re-run on every table change, so it is only released with the callable
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }
}
