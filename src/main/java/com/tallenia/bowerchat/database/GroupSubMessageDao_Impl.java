/*
 * Persists and reads rows of the SubGroupMessage table through Room, mapping each row to and from
 * LocalGroupSubMessage, or to LocalMessage for the two failed-message queries. One insertion
 * adapter and three shared update statements are compiled lazily from the constructor's SQL and
 * reused across calls, while each query method acquires its own pooled RoomSQLiteQuery. Enum
 * fields pass through a single DatabaseConverter in both directions, and booleans are stored as 1
 * or 0. Every write runs inside its own transaction that is committed only after the statement
 * succeeds. Every read closes its cursor and releases its statement in a finally block.
 */
package com.tallenia.bowerchat.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tallenia.bowerchat.model.room.LocalGroupSubMessage;
import com.tallenia.bowerchat.model.room.LocalMessage;
import com.tallenia.bowerchat.network.xmpp.MessageStatus;
import com.tallenia.bowerchat.network.xmpp.MessageType;
import com.tallenia.bowerchat.network.xmpp.StanzaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements GroupSubMessageDao over one RoomDatabase; all methods are synchronous and block the
 * calling thread until SQLite returns.
 */
public final class GroupSubMessageDao_Impl implements GroupSubMessageDao {
  /**
   * Database that owns every statement and transaction here; all statements below are bound to it
   * at construction.
   */
  private final RoomDatabase __db;

  /**
   * Shared converter for MessageStatus, MessageType and StanzaType; the same instance is used for
   * writing and reading, so stored ints round-trip through the same mapping.
   */
  private final DatabaseConverter __databaseConverter = new DatabaseConverter();

  /**
   * Reusable insert statement for LocalGroupSubMessage; its SQL and bind order are defined
   * together in the constructor and must stay in step.
   */
  private final EntityInsertionAdapter<LocalGroupSubMessage> __insertionAdapterOfLocalGroupSubMessage;

  /**
   * Reused statement behind updateStatus; acquire and release must be paired so the single
   * compiled statement is returned for the next caller.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  /**
   * Reused statement behind updateSeenTime, paired acquire and release like the status statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateSeenTime;

  /**
   * Reused statement behind updateReceivedTime, paired acquire and release like the status
   * statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateReceivedTime;

  /**
   * Only builds the statement holders; their SQL is passed to the database when each statement is
   * first acquired, so a malformed query string surfaces at first use rather than here.
   */
  public GroupSubMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalGroupSubMessage = new EntityInsertionAdapter<LocalGroupSubMessage>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row that collides on a unique constraint is deleted and the
        // new one written in its place, so re-inserting a message with an existing key overwrites
        // every column rather than failing. The 22 placeholders are positional and match the
        // column list in order.
        return "INSERT OR REPLACE INTO `SubGroupMessage`(`id`,`from_jid`,`to_jid`,`conversation_id`,`status`,`type`,`content`,`stanza_type`,`rootId`,`send_timestamp`,`arrived_timestamp`,`seen_timestamp`,`is_favorite_message`,`is_multi_message`,`is_scheduled_message`,`extras`,`is_group_message`,`group_jid`,`is_edited`,`receipt_id`,`replied_msg_id`,`reminded_timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Bind indexes are 1-based and must follow the column order of createQuery exactly; for
      // example index 13 is is_favorite_message and index 22 is reminded_timestamp, so reordering
      // columns without renumbering here writes values into the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, LocalGroupSubMessage value) {
        // String fields are bound as SQL NULL when absent, because binding a null Java String
        // directly is not accepted; the same pattern repeats for every nullable text column below.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
        if (value.fromId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.fromId);
        }
        if (value.toId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.toId);
        }
        if (value.conversationId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.conversationId);
        }
        // Status, type and stanza type are stored as integers produced by the converter, so the
        // queries elsewhere in this file compare them against integer literals.
        stmt.bindLong(5, __databaseConverter.toIntMessageStatus(value.stts));
        stmt.bindLong(6, __databaseConverter.toIntMessageType(value.type));
        if (value.content == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.content);
        }
        stmt.bindLong(8, __databaseConverter.toIntStanzaType(value.stanzaType));
        if (value.getRootId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRootId());
        }
        // Timestamps are primitive longs and are always bound as they are; the update statements
        // below treat -1 in arrived and seen columns as unset.
        stmt.bindLong(10, value.getMessageTimeStamp());
        stmt.bindLong(11, value.getArrivedTimeStamp());
        stmt.bindLong(12, value.getSeenTimeStamp());
        final int _tmp;
        // Booleans become 1 for true and 0 for false; the readers below turn any nonzero value
        // back into true.
        _tmp = value.isFavoriteMessage() ? 1 : 0;
        stmt.bindLong(13, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isMultiMessage() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isScheduledMessage() ? 1 : 0;
        stmt.bindLong(15, _tmp_2);
        if (value.getExtras() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getExtras());
        }
        final int _tmp_3;
        _tmp_3 = value.isGroupMessage() ? 1 : 0;
        stmt.bindLong(17, _tmp_3);
        if (value.getGroupJID() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getGroupJID());
        }
        final int _tmp_4;
        _tmp_4 = value.isEdited() ? 1 : 0;
        stmt.bindLong(19, _tmp_4);
        if (value.getReceipt_id() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getReceipt_id());
        }
        if (value.getRepliedMsgId() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getRepliedMsgId());
        }
        // Last placeholder; index 22 must equal the number of columns listed in createQuery, or
        // the insert fails when it is bound.
        stmt.bindLong(22, value.getRemindedTimeStamp());
      }
    };
    // Status only moves upward and never leaves 4: the row changes only when its current status is
    // lower than the new value and is not 4.
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With a stored status of 2, a new status that converts to 3 passes 2 < 3 and 2 != 4 and
        // is written; one that converts to 1 fails 2 < 1 and the row is left unchanged; a stored 4
        // is never changed by this statement.
        final String _query = "UPDATE SubGroupMessage SET status = ? WHERE id == ? AND (status < ?"
            + " AND status != 4 )";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSeenTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Writes seen_timestamp only once: the new time must be positive and the stored value must
        // still be -1. A stored -1 with seenTime 1000 becomes 1000; a later call with 2000 matches
        // nothing, and a call with 0 never writes.
        final String _query = "UPDATE SubGroupMessage SET seen_timestamp = ? WHERE id == ? AND (? >"
            + " 0 ) AND seen_timestamp == -1";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateReceivedTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same first-write-wins rule for arrived_timestamp: a positive time replaces only a stored
        // -1, so repeated or zero receipts leave the first recorded time in place.
        final String _query = "UPDATE SubGroupMessage SET arrived_timestamp = ? WHERE id == ? AND"
            + " (? > 0 ) AND arrived_timestamp == -1";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one message inside its own transaction, so either the whole row is written
   * or nothing is.
   */
  @Override
  public void insertMessageSync(LocalGroupSubMessage localGroupSubMessage) {
    // Room throws here if the call happens while a suspending transaction is running on this
    // thread, rather than blocking inside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds every column from the object and executes the prepared insert.
      __insertionAdapterOfLocalGroupSubMessage.insert(localGroupSubMessage);
      // Marking the transaction successful is what commits it; if insert throws, this is skipped
      // and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Raises one message's status following the rule in the SQL above; a call that would lower the
   * status, or touch a row at status 4, completes without error and changes nothing.
   */
  @Override
  public void updateStatus(String messageId, MessageStatus status) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement; it must be released in the finally block below or
    // later calls cannot reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    // The converted status is bound twice, at index 1 for SET and index 3 for the WHERE
    // comparison, because the SQL uses the same value in both places.
    _stmt.bindLong(1, __databaseConverter.toIntMessageStatus(status));
    // A null id is bound as NULL, and since id == NULL is never true in SQL, such a call updates
    // no rows.
    if (messageId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, messageId);
    }
    _stmt.bindLong(3, __databaseConverter.toIntMessageStatus(status));
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so callers cannot tell whether the status actually
      // moved.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction and inside finally, so the statement returns to its
      // holder even when the update throws.
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  /**
   * Records when a message was first seen; only the first positive time is kept, as the SQL rule
   * above shows.
   */
  @Override
  public void updateSeenTime(String messageId, long seenTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSeenTime.acquire();
    _stmt.bindLong(1, seenTime);
    if (messageId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, messageId);
    }
    // The same time is bound a second time for the (? > 0) check, so a non-positive seenTime makes
    // the WHERE clause false for every row.
    _stmt.bindLong(3, seenTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSeenTime.release(_stmt);
    }
  }

  /**
   * Records when a message was first received, with the same first-positive-value-only rule as
   * updateSeenTime.
   */
  @Override
  public void updateReceivedTime(String messageId, long recievedTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateReceivedTime.acquire();
    _stmt.bindLong(1, recievedTime);
    if (messageId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, messageId);
    }
    // Second binding of the time feeds the (? > 0) guard; with recievedTime 0 nothing is written
    // even when the stored value is -1.
    _stmt.bindLong(3, recievedTime);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateReceivedTime.release(_stmt);
    }
  }

  /**
   * Looks up one message by id and returns it fully populated, or null when no row matches.
   */
  @Override
  public LocalGroupSubMessage getMessageSyncNullable(String messageId) {
    final String _sql = "SELECT * FROM SubGroupMessage WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL makes id = NULL, which SQL never treats as true, so a null messageId always
    // yields null.
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, messageId);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query without an explicit transaction; the cursor must be closed in the finally
    // block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column indexes are looked up once by name before reading rows, and a missing column throws
      // here, so a schema that lacks any of these names fails before any value is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_jid");
      final int _cursorIndexOfToId = CursorUtil.getColumnIndexOrThrow(_cursor, "to_jid");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfStts = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfStanzaType = CursorUtil.getColumnIndexOrThrow(_cursor, "stanza_type");
      final int _cursorIndexOfRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "rootId");
      final int _cursorIndexOfMessageTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfArrivedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "arrived_timestamp");
      final int _cursorIndexOfSeenTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_timestamp");
      final int _cursorIndexOfFavoriteMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite_message");
      final int _cursorIndexOfMultiMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_multi_message");
      final int _cursorIndexOfScheduledMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scheduled_message");
      final int _cursorIndexOfExtras = CursorUtil.getColumnIndexOrThrow(_cursor, "extras");
      final int _cursorIndexOfGroupMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group_message");
      final int _cursorIndexOfGroupJID = CursorUtil.getColumnIndexOrThrow(_cursor, "group_jid");
      final int _cursorIndexOfIsEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
      final int _cursorIndexOfReceiptId = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_id");
      final int _cursorIndexOfRepliedMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "replied_msg_id");
      final int _cursorIndexOfRemindedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminded_timestamp");
      final LocalGroupSubMessage _result;
      // Only the first row is read; if the table holds more than one row with this id, the rest
      // are ignored.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpFromId;
        _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
        final String _tmpToId;
        _tmpToId = _cursor.getString(_cursorIndexOfToId);
        final String _tmpConversationId;
        _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
        final int _tmpStts;
        _tmpStts = _cursor.getInt(_cursorIndexOfStts);
        final MessageStatus _tmpStts_1;
        // Each stored integer goes back through the same converter that wrote it, so the enum
        // mapping must stay stable across versions of stored data.
        _tmpStts_1 = __databaseConverter.fromIntMessageStatus(_tmpStts);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final MessageType _tmpType_1;
        _tmpType_1 = __databaseConverter.fromIntMessageType(_tmpType);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final int _tmpStanzaType;
        _tmpStanzaType = _cursor.getInt(_cursorIndexOfStanzaType);
        final StanzaType _tmpStanzaType_1;
        _tmpStanzaType_1 = __databaseConverter.fromIntStanzaType(_tmpStanzaType);
        final String _tmpRootId;
        _tmpRootId = _cursor.getString(_cursorIndexOfRootId);
        final long _tmpMessageTimeStamp;
        _tmpMessageTimeStamp = _cursor.getLong(_cursorIndexOfMessageTimeStamp);
        final long _tmpArrivedTimeStamp;
        _tmpArrivedTimeStamp = _cursor.getLong(_cursorIndexOfArrivedTimeStamp);
        final long _tmpSeenTimeStamp;
        _tmpSeenTimeStamp = _cursor.getLong(_cursorIndexOfSeenTimeStamp);
        final boolean _tmpFavoriteMessage;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFavoriteMessage);
        // Any nonzero stored value reads as true, so 1, 2 or -1 all give true and only 0 gives
        // false.
        _tmpFavoriteMessage = _tmp != 0;
        final boolean _tmpMultiMessage;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMultiMessage);
        _tmpMultiMessage = _tmp_1 != 0;
        final boolean _tmpScheduledMessage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfScheduledMessage);
        _tmpScheduledMessage = _tmp_2 != 0;
        final String _tmpExtras;
        _tmpExtras = _cursor.getString(_cursorIndexOfExtras);
        final boolean _tmpGroupMessage;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfGroupMessage);
        _tmpGroupMessage = _tmp_3 != 0;
        final String _tmpGroupJID;
        _tmpGroupJID = _cursor.getString(_cursorIndexOfGroupJID);
        final long _tmpRemindedTimeStamp;
        _tmpRemindedTimeStamp = _cursor.getLong(_cursorIndexOfRemindedTimeStamp);
        // The constructor takes rootId first and then the other fields in its own order, which
        // differs from the column order; mixing up two same-typed arguments such as the three long
        // timestamps would not be caught at compile time.
        _result = new LocalGroupSubMessage(_tmpRootId,_tmpId,_tmpFromId,_tmpToId,_tmpConversationId,_tmpMessageTimeStamp,_tmpArrivedTimeStamp,_tmpSeenTimeStamp,_tmpStts_1,_tmpType_1,_tmpContent,_tmpStanzaType_1,_tmpFavoriteMessage,_tmpMultiMessage,_tmpScheduledMessage,_tmpExtras,_tmpGroupMessage,_tmpGroupJID,_tmpRemindedTimeStamp);
        final boolean _tmpIsEdited;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsEdited);
        _tmpIsEdited = _tmp_4 != 0;
        // is_edited, receipt_id and replied_msg_id are not constructor parameters, so they are
        // applied with setters after the object exists.
        _result.setEdited(_tmpIsEdited);
        final String _tmpReceiptId;
        _tmpReceiptId = _cursor.getString(_cursorIndexOfReceiptId);
        _result.setReceipt_id(_tmpReceiptId);
        final String _tmpRepliedMsgId;
        _tmpRepliedMsgId = _cursor.getString(_cursorIndexOfRepliedMsgId);
        _result.setRepliedMsgId(_tmpRepliedMsgId);
      } else {
        // No matching row: the method returns null instead of throwing.
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both happen whether mapping succeeds or
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns how many rows carry this id; 0 means none, and a caller can treat any nonzero result
   * as the message being present in this table.
   */
  @Override
  public int isGroupMessage(String messageId) {
    // COUNT(*) always yields exactly one row, even when nothing matches, so the result is 0 rather
    // than empty in that case.
    final String _sql = "SELECT COUNT(*) FROM SubGroupMessage WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, messageId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // The else branch is a fallback; the count query itself always returns one row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every stored message whose rootId equals the given value, in whatever order SQLite
   * yields them, since the query has no ORDER BY.
   */
  @Override
  public List<LocalGroupSubMessage> getSubMessagesSync(String rootId) {
    final String _sql = "SELECT * FROM SubGroupMessage WHERE rootId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null rootId binds NULL, and rootId = NULL matches no rows, so the result is an empty list
    // rather than the messages that have no root.
    if (rootId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rootId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_jid");
      final int _cursorIndexOfToId = CursorUtil.getColumnIndexOrThrow(_cursor, "to_jid");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfStts = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfStanzaType = CursorUtil.getColumnIndexOrThrow(_cursor, "stanza_type");
      final int _cursorIndexOfRootId = CursorUtil.getColumnIndexOrThrow(_cursor, "rootId");
      final int _cursorIndexOfMessageTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfArrivedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "arrived_timestamp");
      final int _cursorIndexOfSeenTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_timestamp");
      final int _cursorIndexOfFavoriteMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite_message");
      final int _cursorIndexOfMultiMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_multi_message");
      final int _cursorIndexOfScheduledMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scheduled_message");
      final int _cursorIndexOfExtras = CursorUtil.getColumnIndexOrThrow(_cursor, "extras");
      final int _cursorIndexOfGroupMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group_message");
      final int _cursorIndexOfGroupJID = CursorUtil.getColumnIndexOrThrow(_cursor, "group_jid");
      final int _cursorIndexOfIsEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
      final int _cursorIndexOfReceiptId = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_id");
      final int _cursorIndexOfRepliedMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "replied_msg_id");
      final int _cursorIndexOfRemindedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminded_timestamp");
      // The list is pre-sized from the cursor count, so an empty result gives an empty list, never
      // null.
      final List<LocalGroupSubMessage> _result = new ArrayList<LocalGroupSubMessage>(_cursor.getCount());
      // moveToNext starts before the first row, so every row, including the first, is visited
      // exactly once.
      while(_cursor.moveToNext()) {
        final LocalGroupSubMessage _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpFromId;
        _tmpFromId = _cursor.getString(_cursorIndexOfFromId);
        final String _tmpToId;
        _tmpToId = _cursor.getString(_cursorIndexOfToId);
        final String _tmpConversationId;
        _tmpConversationId = _cursor.getString(_cursorIndexOfConversationId);
        final int _tmpStts;
        _tmpStts = _cursor.getInt(_cursorIndexOfStts);
        final MessageStatus _tmpStts_1;
        _tmpStts_1 = __databaseConverter.fromIntMessageStatus(_tmpStts);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final MessageType _tmpType_1;
        _tmpType_1 = __databaseConverter.fromIntMessageType(_tmpType);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final int _tmpStanzaType;
        _tmpStanzaType = _cursor.getInt(_cursorIndexOfStanzaType);
        final StanzaType _tmpStanzaType_1;
        _tmpStanzaType_1 = __databaseConverter.fromIntStanzaType(_tmpStanzaType);
        final String _tmpRootId;
        _tmpRootId = _cursor.getString(_cursorIndexOfRootId);
        final long _tmpMessageTimeStamp;
        _tmpMessageTimeStamp = _cursor.getLong(_cursorIndexOfMessageTimeStamp);
        final long _tmpArrivedTimeStamp;
        _tmpArrivedTimeStamp = _cursor.getLong(_cursorIndexOfArrivedTimeStamp);
        final long _tmpSeenTimeStamp;
        _tmpSeenTimeStamp = _cursor.getLong(_cursorIndexOfSeenTimeStamp);
        final boolean _tmpFavoriteMessage;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFavoriteMessage);
        _tmpFavoriteMessage = _tmp != 0;
        final boolean _tmpMultiMessage;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfMultiMessage);
        _tmpMultiMessage = _tmp_1 != 0;
        final boolean _tmpScheduledMessage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfScheduledMessage);
        _tmpScheduledMessage = _tmp_2 != 0;
        final String _tmpExtras;
        _tmpExtras = _cursor.getString(_cursorIndexOfExtras);
        final boolean _tmpGroupMessage;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfGroupMessage);
        _tmpGroupMessage = _tmp_3 != 0;
        final String _tmpGroupJID;
        _tmpGroupJID = _cursor.getString(_cursorIndexOfGroupJID);
        final long _tmpRemindedTimeStamp;
        _tmpRemindedTimeStamp = _cursor.getLong(_cursorIndexOfRemindedTimeStamp);
        // Each row is built with the same constructor and argument order as
        // getMessageSyncNullable; a change to one mapping has to be made in both.
        _item = new LocalGroupSubMessage(_tmpRootId,_tmpId,_tmpFromId,_tmpToId,_tmpConversationId,_tmpMessageTimeStamp,_tmpArrivedTimeStamp,_tmpSeenTimeStamp,_tmpStts_1,_tmpType_1,_tmpContent,_tmpStanzaType_1,_tmpFavoriteMessage,_tmpMultiMessage,_tmpScheduledMessage,_tmpExtras,_tmpGroupMessage,_tmpGroupJID,_tmpRemindedTimeStamp);
        final boolean _tmpIsEdited;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsEdited);
        _tmpIsEdited = _tmp_4 != 0;
        _item.setEdited(_tmpIsEdited);
        final String _tmpReceiptId;
        _tmpReceiptId = _cursor.getString(_cursorIndexOfReceiptId);
        _item.setReceipt_id(_tmpReceiptId);
        final String _tmpRepliedMsgId;
        _tmpRepliedMsgId = _cursor.getString(_cursorIndexOfRepliedMsgId);
        _item.setRepliedMsgId(_tmpRepliedMsgId);
        // Rows are appended in cursor order, so the list order matches the order SQLite returned
        // them.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }



  /**
   * Returns this user's rows whose type is 0 and status is 4 or 0, as LocalMessage objects ordered
   * by send time.
   */
  @Override
  public List<LocalMessage> getFailedMessages(String currentUserId) {
    // ORDER BY send_timestamp is ascending, so the oldest matching message comes first; the
    // parentheses group the two status values so the sender check applies to both.
    final String _sql = "SELECT * FROM SubGroupMessage WHERE type = 0 AND (status = 4  OR status = 0) AND from_jid == ? ORDER BY send_timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null currentUserId binds NULL and from_jid == NULL never matches, giving an empty list.
    if (currentUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currentUserId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_jid");
      final int _cursorIndexOfToId = CursorUtil.getColumnIndexOrThrow(_cursor, "to_jid");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfStts = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfStanzaType = CursorUtil.getColumnIndexOrThrow(_cursor, "stanza_type");
      final int _cursorIndexOfMessageTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfArrivedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "arrived_timestamp");
      final int _cursorIndexOfSeenTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_timestamp");
      final int _cursorIndexOfFavoriteMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite_message");
      final int _cursorIndexOfMultiMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_multi_message");
      final int _cursorIndexOfScheduledMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scheduled_message");
      final int _cursorIndexOfExtras = CursorUtil.getColumnIndexOrThrow(_cursor, "extras");
      final int _cursorIndexOfGroupMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group_message");
      final int _cursorIndexOfGroupJID = CursorUtil.getColumnIndexOrThrow(_cursor, "group_jid");
      final int _cursorIndexOfIsEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
      final int _cursorIndexOfReceiptId = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_id");
      final int _cursorIndexOfRepliedMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "replied_msg_id");
      final int _cursorIndexOfRemindedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminded_timestamp");
      // Pre-sized result list; no matching rows give an empty list rather than null.
      final List<LocalMessage> _result = new ArrayList<LocalMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalMessage _item;
        // LocalMessage is built empty and filled field by field, using public fields for the first
        // columns and setters for the rest.
        _item = new LocalMessage();
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.fromId = _cursor.getString(_cursorIndexOfFromId);
        _item.toId = _cursor.getString(_cursorIndexOfToId);
        _item.conversationId = _cursor.getString(_cursorIndexOfConversationId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStts);
        // Status, type and stanza type are converted back from their stored integers with the same
        // converter used on insert.
        _item.stts = __databaseConverter.fromIntMessageStatus(_tmp);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfType);
        _item.type = __databaseConverter.fromIntMessageType(_tmp_1);
        _item.content = _cursor.getString(_cursorIndexOfContent);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfStanzaType);
        _item.stanzaType = __databaseConverter.fromIntStanzaType(_tmp_2);
        final long _tmpMessageTimeStamp;
        _tmpMessageTimeStamp = _cursor.getLong(_cursorIndexOfMessageTimeStamp);
        // Timestamps are copied as stored, so an unset seen or arrived time comes back as -1 if it
        // was saved that way.
        _item.setMessageTimeStamp(_tmpMessageTimeStamp);
        final long _tmpArrivedTimeStamp;
        _tmpArrivedTimeStamp = _cursor.getLong(_cursorIndexOfArrivedTimeStamp);
        _item.setArrivedTimeStamp(_tmpArrivedTimeStamp);
        final long _tmpSeenTimeStamp;
        _tmpSeenTimeStamp = _cursor.getLong(_cursorIndexOfSeenTimeStamp);
        _item.setSeenTimeStamp(_tmpSeenTimeStamp);
        final boolean _tmpFavoriteMessage;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfFavoriteMessage);
        // Any nonzero stored flag reads as true, matching the 1 and 0 written by the insert
        // adapter.
        _tmpFavoriteMessage = _tmp_3 != 0;
        _item.setFavoriteMessage(_tmpFavoriteMessage);
        final boolean _tmpMultiMessage;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfMultiMessage);
        _tmpMultiMessage = _tmp_4 != 0;
        _item.setMultiMessage(_tmpMultiMessage);
        final boolean _tmpScheduledMessage;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfScheduledMessage);
        _tmpScheduledMessage = _tmp_5 != 0;
        _item.setScheduledMessage(_tmpScheduledMessage);
        final String _tmpExtras;
        _tmpExtras = _cursor.getString(_cursorIndexOfExtras);
        _item.setExtras(_tmpExtras);
        final boolean _tmpGroupMessage;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGroupMessage);
        _tmpGroupMessage = _tmp_6 != 0;
        _item.setGroupMessage(_tmpGroupMessage);
        final String _tmpGroupJID;
        _tmpGroupJID = _cursor.getString(_cursorIndexOfGroupJID);
        _item.setGroupJID(_tmpGroupJID);
        final boolean _tmpIsEdited;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsEdited);
        _tmpIsEdited = _tmp_7 != 0;
        _item.setEdited(_tmpIsEdited);
        final String _tmpReceiptId;
        _tmpReceiptId = _cursor.getString(_cursorIndexOfReceiptId);
        _item.setReceipt_id(_tmpReceiptId);
        final String _tmpRepliedMsgId;
        _tmpRepliedMsgId = _cursor.getString(_cursorIndexOfRepliedMsgId);
        _item.setRepliedMsgId(_tmpRepliedMsgId);
        final long _tmpRemindedTimeStamp;
        _tmpRemindedTimeStamp = _cursor.getLong(_cursorIndexOfRemindedTimeStamp);
        // reminded_timestamp is copied as stored, the last column that is read before the item is
        // added to the list.
        _item.setRemindedTimeStamp(_tmpRemindedTimeStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Like getFailedMessages but also requires a given recipient, returning that sender-to-recipient
   * pair's matching rows oldest first.
   */
  @Override
  public List<LocalMessage> getFailedMessagesSpecificUser(String fromId, String toId) {
    // Both sender and recipient must match exactly; a null for either binds NULL and makes the
    // query return no rows.
    final String _sql = "SELECT * FROM SubGroupMessage WHERE  type = 0 AND (status = 4  OR status = 0) AND from_jid == ? AND to_jid == ? ORDER BY send_timestamp";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (fromId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fromId);
    }
    // The recipient goes to the second placeholder; the index is set explicitly because the two
    // bindings must follow the order of the ? marks in the SQL.
    _argIndex = 2;
    if (toId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, toId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_jid");
      final int _cursorIndexOfToId = CursorUtil.getColumnIndexOrThrow(_cursor, "to_jid");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfStts = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfStanzaType = CursorUtil.getColumnIndexOrThrow(_cursor, "stanza_type");
      final int _cursorIndexOfMessageTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfArrivedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "arrived_timestamp");
      final int _cursorIndexOfSeenTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_timestamp");
      final int _cursorIndexOfFavoriteMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite_message");
      final int _cursorIndexOfMultiMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_multi_message");
      final int _cursorIndexOfScheduledMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scheduled_message");
      final int _cursorIndexOfExtras = CursorUtil.getColumnIndexOrThrow(_cursor, "extras");
      final int _cursorIndexOfGroupMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "is_group_message");
      final int _cursorIndexOfGroupJID = CursorUtil.getColumnIndexOrThrow(_cursor, "group_jid");
      final int _cursorIndexOfIsEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
      final int _cursorIndexOfReceiptId = CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_id");
      final int _cursorIndexOfRepliedMsgId = CursorUtil.getColumnIndexOrThrow(_cursor, "replied_msg_id");
      final int _cursorIndexOfRemindedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminded_timestamp");
      // Result list is sized to the cursor count, so no matches gives an empty list.
      final List<LocalMessage> _result = new ArrayList<LocalMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LocalMessage _item;
        // Each row starts from an empty LocalMessage and is filled the same way as in
        // getFailedMessages; the two mappings must be kept alike.
        _item = new LocalMessage();
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.fromId = _cursor.getString(_cursorIndexOfFromId);
        _item.toId = _cursor.getString(_cursorIndexOfToId);
        _item.conversationId = _cursor.getString(_cursorIndexOfConversationId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfStts);
        _item.stts = __databaseConverter.fromIntMessageStatus(_tmp);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfType);
        _item.type = __databaseConverter.fromIntMessageType(_tmp_1);
        _item.content = _cursor.getString(_cursorIndexOfContent);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfStanzaType);
        _item.stanzaType = __databaseConverter.fromIntStanzaType(_tmp_2);
        final long _tmpMessageTimeStamp;
        _tmpMessageTimeStamp = _cursor.getLong(_cursorIndexOfMessageTimeStamp);
        _item.setMessageTimeStamp(_tmpMessageTimeStamp);
        final long _tmpArrivedTimeStamp;
        _tmpArrivedTimeStamp = _cursor.getLong(_cursorIndexOfArrivedTimeStamp);
        _item.setArrivedTimeStamp(_tmpArrivedTimeStamp);
        final long _tmpSeenTimeStamp;
        _tmpSeenTimeStamp = _cursor.getLong(_cursorIndexOfSeenTimeStamp);
        _item.setSeenTimeStamp(_tmpSeenTimeStamp);
        final boolean _tmpFavoriteMessage;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfFavoriteMessage);
        _tmpFavoriteMessage = _tmp_3 != 0;
        _item.setFavoriteMessage(_tmpFavoriteMessage);
        final boolean _tmpMultiMessage;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfMultiMessage);
        _tmpMultiMessage = _tmp_4 != 0;
        _item.setMultiMessage(_tmpMultiMessage);
        final boolean _tmpScheduledMessage;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfScheduledMessage);
        _tmpScheduledMessage = _tmp_5 != 0;
        _item.setScheduledMessage(_tmpScheduledMessage);
        final String _tmpExtras;
        _tmpExtras = _cursor.getString(_cursorIndexOfExtras);
        _item.setExtras(_tmpExtras);
        final boolean _tmpGroupMessage;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfGroupMessage);
        _tmpGroupMessage = _tmp_6 != 0;
        _item.setGroupMessage(_tmpGroupMessage);
        final String _tmpGroupJID;
        _tmpGroupJID = _cursor.getString(_cursorIndexOfGroupJID);
        _item.setGroupJID(_tmpGroupJID);
        final boolean _tmpIsEdited;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsEdited);
        _tmpIsEdited = _tmp_7 != 0;
        _item.setEdited(_tmpIsEdited);
        final String _tmpReceiptId;
        _tmpReceiptId = _cursor.getString(_cursorIndexOfReceiptId);
        _item.setReceipt_id(_tmpReceiptId);
        final String _tmpRepliedMsgId;
        _tmpRepliedMsgId = _cursor.getString(_cursorIndexOfRepliedMsgId);
        _item.setRepliedMsgId(_tmpRepliedMsgId);
        final long _tmpRemindedTimeStamp;
        _tmpRemindedTimeStamp = _cursor.getLong(_cursorIndexOfRemindedTimeStamp);
        _item.setRemindedTimeStamp(_tmpRemindedTimeStamp);
        // Items are appended in cursor order, which the ORDER BY makes ascending by
        // send_timestamp.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled query are released even if reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }
}
