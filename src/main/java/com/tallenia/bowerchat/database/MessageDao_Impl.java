/*
 * Reads and writes LocalMessage rows of the Message table through Room. Inserts and deletes go
 * through entity adapters and single-column updates through shared statements, each wrapped in its
 * own transaction. Reads build a pooled RoomSQLiteQuery with __query and turn the cursor into
 * LocalMessage objects via __list, __first or __count, which also close the cursor and return the
 * query to its pool. getAllMessages, getMessage and getMessageNullable instead return Flowables
 * that keep their query and re-run it whenever Room reports that Message changed. Every value is
 * bound through __bind, so argument order must follow the placeholder order of each SQL string.
 */
package com.tallenia.bowerchat.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tallenia.bowerchat.model.room.LocalMessage;
import com.tallenia.bowerchat.network.xmpp.MessageStatus;
import com.tallenia.bowerchat.network.xmpp.MessageType;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implementation of MessageDao over the Message table, which has the columns of SubGroupMessage
 * less rootId. The queries name the columns thus: from_user is from_jid, to_users is to_jid,
 * last_edit_time is send_timestamp, received_time and delivery_time are arrived_timestamp,
 * seen_time and receiver_seen_time are seen_timestamp, is_favorite is is_favorite_message,
 * is_scheduled is is_scheduled_message and media_file_path is extras. The flags is_hide, is_sos,
 * is_group_call, is_hide_msg, is_edited_msg, sender_deleted and media_cloud_path have no column
 * (LocalMessage has no such field), so their conditions are left out.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // All transactions, cursors and the invalidation behind the Flowables go through this database.
  private final RoomDatabase __db;

  // Converts MessageStatus, MessageType and stanza type values to and from the integers stored in
  // the status, type and stanza_type columns, both when binding and when reading.
  private final DatabaseConverter __databaseConverter = new DatabaseConverter();

  // INSERT OR REPLACE means inserting a message whose id is already stored replaces the whole row
  // instead of failing on the primary key.
  private final EntityInsertionAdapter<LocalMessage> __insertionAdapterOfLocalMessage;

  private final EntityDeletionOrUpdateAdapter<LocalMessage> __deletionAdapterOfLocalMessage;

  // Each shared statement keeps a compiled copy that __update acquires, binds and releases on
  // every call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAllStatuses;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessages;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSeenTime;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDeliveryStatusAndTimeWithId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDeliveryStatusAndTimeWithReceiptId;

  private final SharedSQLiteStatement __preparedStmtOfUpdateReceiptId;

  private final SharedSQLiteStatement __preparedStmtOfSetMessagesRemindDeleted;

  private final SharedSQLiteStatement __preparedStmtOfSetMessagesRemindTime;

  private final SharedSQLiteStatement __preparedStmtOfUpdateIsscheduled;

  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalMessage = new EntityInsertionAdapter<LocalMessage>(__db) {
      @Override
      public String createQuery() {
        // Twenty-one placeholders, one per column; bind below must pass values in exactly this
        // column order.
        return "INSERT OR REPLACE INTO `Message`(`id`,`from_jid`,`to_jid`,`conversation_id`,`status`,`type`,`content`,`stanza_type`,`send_timestamp`,`arrived_timestamp`,`seen_timestamp`,`is_favorite_message`,`is_multi_message`,`is_scheduled_message`,`extras`,`is_group_message`,`group_jid`,`is_edited`,`receipt_id`,`replied_msg_id`,`reminded_timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // send_timestamp takes getMessageTimeStamp(). Booleans bind as 1 or 0, and a null extras,
      // group_jid, receipt_id or replied_msg_id binds as NULL.
      @Override
      public void bind(SupportSQLiteStatement stmt, LocalMessage value) {
        // The stored status is stts, not the upload-derived status.
        __bind(stmt, value.id, value.fromId, value.toId, value.conversationId,
            __databaseConverter.toIntMessageStatus(value.stts), __databaseConverter.toIntMessageType(value.type),
            value.content, __databaseConverter.toIntStanzaType(value.stanzaType), value.getMessageTimeStamp(),
            value.getArrivedTimeStamp(), value.getSeenTimeStamp(), value.isFavoriteMessage(), value.isMultiMessage(),
            value.isScheduledMessage(), value.getExtras(), value.isGroupMessage(), value.getGroupJID(), value.isEdited(),
            value.getReceipt_id(), value.getRepliedMsgId(), value.getRemindedTimeStamp());
      }
    };
    this.__deletionAdapterOfLocalMessage = new EntityDeletionOrUpdateAdapter<LocalMessage>(__db) {
      @Override
      public String createQuery() {
        // Matches on the primary key only, so the id is the only field of the passed LocalMessage
        // that matters.
        return "DELETE FROM `Message` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalMessage value) {
        __bind(stmt, value.id);
      }
    };
    this.__preparedStmtOfUpdateAllStatuses = __shared("UPDATE Message SET status = ? WHERE status LIKE ?");
    this.__preparedStmtOfDeleteMessages = __shared("DELETE FROM Message WHERE conversation_id LIKE ?");
    this.__preparedStmtOfUpdateStatus = __shared("UPDATE Message SET status = ? WHERE id LIKE ?");
    this.__preparedStmtOfUpdateSeenTime = __shared("UPDATE Message SET seen_timestamp = ? WHERE id LIKE ?");
    this.__preparedStmtOfUpdateDeliveryStatusAndTimeWithId = __shared("UPDATE Message SET arrived_timestamp = ?, status = ? WHERE id LIKE ?");
    this.__preparedStmtOfUpdateDeliveryStatusAndTimeWithReceiptId = __shared("UPDATE Message SET arrived_timestamp = ?, status = ? WHERE receipt_id LIKE ?");
    this.__preparedStmtOfUpdateReceiptId = __shared("UPDATE Message SET receipt_id = ? WHERE id LIKE ?");
    // '-1' is text, but the column's INTEGER affinity stores it as the integer -1, which
    // getAllRemindedMessages and getPastRemindedMessages exclude with != -1.
    this.__preparedStmtOfSetMessagesRemindDeleted = __shared("UPDATE Message SET reminded_timestamp = '-1' WHERE id LIKE ?");
    this.__preparedStmtOfSetMessagesRemindTime = __shared("UPDATE Message SET reminded_timestamp = ? WHERE id LIKE ?");
    this.__preparedStmtOfUpdateIsscheduled = __shared("UPDATE Message SET is_scheduled_message = ? WHERE id LIKE ?");
  }

  // Nothing runs until the Completable is subscribed, and then it runs on the subscriber's thread;
  // each new subscription inserts again in its own transaction.
  @Override
  public Completable insertMessage(final LocalMessage user) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLocalMessage.insert(user);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Blocking form of insertMessage, with the same replace-on-same-id behaviour.
  @Override
  public void insertMessageSync(final LocalMessage user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLocalMessage.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row with item's id; an id with no row changes nothing.
  @Override
  public void deleteMessage(final LocalMessage item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalMessage.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes all items inside one transaction, so on a failure none are removed; an empty list
  // deletes nothing.
  @Override
  public void deleteMessages(final ArrayList<LocalMessage> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocalMessage.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Pages backwards, returning up to limit messages sent at or before time, newest first. With
  // send times 100, 200 and 300, time 250 and limit 1, only the message at 200 comes back.
  @Override
  public List<LocalMessage> getMessagesBefore(final String conversation_id, final long time, final int limit) {
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND send_timestamp <= ? ORDER BY send_timestamp DESC LIMIT ?", conversation_id, time, limit));
  }

  @Override
  public List<LocalMessage> getMessagesAfter(final String conversation_id, final long time) {
    // There is no LIMIT, so every message from time on is read at once, newest first; a message
    // sent exactly at time is returned both here and by getMessagesBefore.
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND send_timestamp >= ? ORDER BY send_timestamp DESC", conversation_id, time));
  }

  @Override
  public LocalMessage getLastMessageSync(final long currentTime, final String conversation_id) {
    return __first(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND status NOT IN (5) AND send_timestamp <= ? ORDER BY send_timestamp DESC LIMIT 1", conversation_id, currentTime));
  }

  // Same as getLastMessageSync, except that only messages jid sent or received count; jid is bound
  // twice, once for each LIKE.
  @Override
  public LocalMessage getLastMessageCanBeShownSync(final long currentTime, final String conversation_id, final String jid) {
    return __first(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND send_timestamp <= ? AND (from_jid LIKE ? OR to_jid LIKE ?) AND status NOT IN (5) ORDER BY send_timestamp DESC LIMIT 1", conversation_id, currentTime, jid, jid));
  }

  @Override
  public int getUnreadMessagesSync(final String conversation_id, final String current_user, final long currentTime) {
    // Under the column's INTEGER affinity, seen_timestamp = '-1' compares against the integer -1.
    // Only rows still at -1 are counted, leaving out messages from current_user and those sent
    // after currentTime.
    return __count(__query("SELECT COUNT(*) FROM Message WHERE conversation_id LIKE ? AND send_timestamp <= ? AND status != 3 AND from_jid NOT LIKE ? AND seen_timestamp = '-1'", conversation_id, currentTime, current_user));
  }

  @Override
  public int getUnreadMessagesConversationCount(final String current_user) {
    // Counts conversations, not messages: three qualifying messages in one conversation and one in
    // another give 2.
    return __count(__query("SELECT COUNT(DISTINCT conversation_id) FROM Message WHERE status != 3 AND from_jid NOT LIKE ? AND seen_timestamp = '-1'", current_user));
  }

  @Override
  public int getMessageCountSync(final String messageId) {
    return __count(__query("SELECT COUNT(id) FROM Message WHERE id LIKE ?", messageId));
  }

  @Override
  public List<LocalMessage> getFavoriteMessages(final String conversation_id) {
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND is_favorite_message = 1 AND status NOT IN (5) ORDER BY send_timestamp DESC", conversation_id));
  }

  // The query is bound once and reused each time the callable runs again after Message is
  // invalidated. The statement goes back to its pool only when the callable is finalized. Unlike
  // getAllMessagesSync, the rows come in no set order.
  @Override
  public Flowable<List<LocalMessage>> getAllMessages(final String conversation_id) {
    final RoomSQLiteQuery _statement = __query("SELECT * FROM Message WHERE conversation_id LIKE ?", conversation_id);
    return RxRoom.createFlowable(__db, false, new String[]{"Message"}, new Callable<List<LocalMessage>>() {
      @Override
      public List<LocalMessage> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<LocalMessage> _result = new ArrayList<LocalMessage>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTalleniaBowerchatModelRoomLocalMessage(_cursor));
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays bound for the next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<LocalMessage> getAllMessagesSync(final String conversation_id) {
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? ORDER BY send_timestamp DESC", conversation_id));
  }

  @Override
  public List<LocalMessage> getAllMessagesSyncWithLimit(final String conversation_id, final int limit) {
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? ORDER BY send_timestamp DESC LIMIT ?", conversation_id, limit));
  }

  @Override
  public List<LocalMessage> getFutureRemindedMessages(final long timestamp) {
    // Strictly after timestamp, with the latest reminder first; for any timestamp of 0 or more,
    // rows at -1 are already excluded by the comparison.
    return __list(__query("SELECT * FROM Message WHERE reminded_timestamp > ? ORDER BY reminded_timestamp DESC", timestamp));
  }

  @Override
  public List<LocalMessage> getAllRemindedMessages() {
    return __list(__query("SELECT * FROM Message WHERE reminded_timestamp != -1 ORDER BY send_timestamp DESC"));
  }

  @Override
  public List<LocalMessage> getPastRemindedMessages(final long timestamp) {
    // Returns reminders at or before timestamp, latest first; rows at -1 are excluded explicitly
    // because -1 would otherwise pass the <= test.
    return __list(__query("SELECT * FROM Message WHERE reminded_timestamp != -1 AND reminded_timestamp <= ? ORDER BY reminded_timestamp DESC", timestamp));
  }

  @Override
  public List<LocalMessage> getAllUnreadMessages(final String current_user_jid, final String conversation_id) {
    // conversation_id is bound before current_user_jid because that is the placeholder order,
    // though the parameters are declared the other way round.
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND to_jid LIKE ? AND status != 3", conversation_id, current_user_jid));
  }

  @Override
  public List<LocalMessage> getFailedMessages(final String currentUserJid) {
    return __list(__query("SELECT * FROM Message WHERE status IN (4) AND from_jid LIKE ?", currentUserJid));
  }

  @Override
  public List<LocalMessage> getFailedMessagesSpecificUser(final String currentUserJid, final String toUserJid) {
    // to_jid only has to contain toUserJid: with toUserJid a1, both a1@host and xa1@host match.
    return __list(__query("SELECT * FROM Message WHERE status = 4 AND from_jid LIKE ? AND to_jid LIKE '%' || ? || '%'", currentUserJid, toUserJid));
  }

  @Override
  public List<LocalMessage> getUserAssistantMessages(final String fromJid) {
    // At most three rows, the latest three by arrived_timestamp.
    return __list(__query("SELECT * FROM Message WHERE status != 4 AND from_jid LIKE ? AND is_scheduled_message = 1 ORDER BY arrived_timestamp DESC LIMIT 3", fromJid));
  }

  @Override
  public List<LocalMessage> getAssistantMessagesByTimesFromGroup(final String groupJid, final long timestamp) {
    // groupJid is matched against conversation_id, not against group_jid.
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND status = 0 AND is_scheduled_message = 1 AND arrived_timestamp >= ? ORDER BY arrived_timestamp DESC", groupJid, timestamp));
  }

  @Override
  public void updateAllStatuses(final MessageStatus status_new, final MessageStatus status_old) {
    // status_new fills the SET placeholder and status_old the WHERE one; swapping them would
    // change which rows are moved.
    __update(__preparedStmtOfUpdateAllStatuses, __databaseConverter.toIntMessageStatus(status_new), __databaseConverter.toIntMessageStatus(status_old));
  }

  @Override
  public void deleteMessages(final String conversation_id) {
    // Removes every message of the conversation in one statement and one transaction.
    __update(__preparedStmtOfDeleteMessages, conversation_id);
  }

  @Override
  public Flowable<LocalMessage> getMessage(final String messageId) {
    // Uses the same __flowableOfMessage as getMessageNullable, so the two behave alike.
    return __flowableOfMessage(messageId);
  }

  // The four ordinals fill the four IN placeholders and conversationId the fifth; rows with NULL
  // extras are skipped.
  @Override
  public List<LocalMessage> getMediaMessages(final String conversationId) {
    // Media files are the photos' and videos'; documents and audio keep their files in extras too
    return __list(__query("SELECT * FROM Message WHERE extras NOT NULL AND type IN (?, ?, ?, ?) AND conversation_id LIKE ? ORDER BY send_timestamp DESC",
        MessageType.IMAGE.ordinal(), MessageType.IMAGE_WITH_TEXT.ordinal(), MessageType.VIDEO.ordinal(), MessageType.VIDEO_WITH_TEXT.ordinal(), conversationId));
  }

  @Override
  public Flowable<LocalMessage> getMessageNullable(final String messageId) {
    return __flowableOfMessage(messageId);
  }

  @Override
  public LocalMessage getMessageSyncNullable(final String messageId) {
    return __first(__query("SELECT * FROM Message WHERE id LIKE ?", messageId));
  }

  // There is no ORDER BY, so if LIKE matches several ids, which one comes first is up to SQLite.
  @Override
  public LocalMessage getMessageSync(final String messageId) {
    return __first(__query("SELECT * FROM Message WHERE id LIKE ?", messageId));
  }

  @Override
  public void updateStatus(final String messageId, final MessageStatus status) {
    __update(__preparedStmtOfUpdateStatus, __databaseConverter.toIntMessageStatus(status), messageId);
  }

  @Override
  public List<LocalMessage> getAllFavoriteMessages() {
    return __list(__query("SELECT * FROM Message WHERE is_favorite_message = 1 ORDER BY send_timestamp DESC"));
  }

  @Override
  public void updateSeenTime(final String messageId, final long time) {
    // Any value other than -1 takes the row out of getUnreadMessagesSync and
    // getUnreadMessagesConversationCount, which look only for -1.
    __update(__preparedStmtOfUpdateSeenTime, time, messageId);
  }

  /**
   * extras holds JSON, so a path matches only when extras ends with it.
   */
  @Override
  public List<LocalMessage> findMessageWithFile(final String conversationId, final String path) {
    // LIKE '%' || path is a case-insensitive pre-filter, and the SUBSTR test then demands an exact
    // suffix; path is bound three times. With extras 20 characters long and path 8, SUBSTR starts
    // at 20 - 8 + 1 = 13 and takes the last 8 characters.
    return __list(__query("SELECT * FROM Message WHERE extras LIKE '%' || ? AND (SUBSTR(extras,LENGTH(extras)-LENGTH(?)+1) = ?) AND (conversation_id LIKE ?)", path, path, path, conversationId));
  }

  @Override
  public void updateDeliveryStatusAndTimeWithId(final String id, final MessageStatus status, final long time) {
    // time, status and id are bound in that order to match arrived_timestamp, status and id in the
    // SQL.
    __update(__preparedStmtOfUpdateDeliveryStatusAndTimeWithId, time, __databaseConverter.toIntMessageStatus(status), id);
  }

  @Override
  public void updateDeliveryStatusAndTimeWithReceiptId(final String receiptId, final MessageStatus status, final long time) {
    // The same update keyed by receipt_id; every row whose receipt_id matches is changed.
    __update(__preparedStmtOfUpdateDeliveryStatusAndTimeWithReceiptId, time, __databaseConverter.toIntMessageStatus(status), receiptId);
  }

  @Override
  public LocalMessage getMessageSyncWithReceiptId(final String receiptId) {
    return __first(__query("SELECT * FROM Message WHERE receipt_id LIKE ?", receiptId));
  }

  @Override
  public void updateReceiptId(final String messageId, final String receiptId) {
    __update(__preparedStmtOfUpdateReceiptId, receiptId, messageId);
  }

  @Override
  public List<LocalMessage> getUserAssistantMessagesConversations(final String fromJid, final String conversation_id) {
    // fromJid is bound twice and matched as a substring of either from_jid or to_jid.
    return __list(__query("SELECT * FROM Message WHERE conversation_id LIKE ? AND (from_jid LIKE '%' || ? || '%' OR to_jid LIKE '%' || ? || '%')", conversation_id, fromJid, fromJid));
  }

  @Override
  public void setMessagesRemindDeleted(final String messageId) {
    __update(__preparedStmtOfSetMessagesRemindDeleted, messageId);
  }

  @Override
  public void setMessagesRemindTime(final String messageId, final long remindTime) {
    __update(__preparedStmtOfSetMessagesRemindTime, remindTime, messageId);
  }

  @Override
  public void updateIsscheduled(final String messageId, final boolean isScheduled) {
    // The Boolean binds as 1 or 0 through __bind.
    __update(__preparedStmtOfUpdateIsscheduled, isScheduled, messageId);
  }

  // Wraps a fixed SQL string so that SharedSQLiteStatement can compile it when a statement is
  // first needed.
  private SharedSQLiteStatement __shared(final String _query) {
    return new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return _query;
      }
    };
  }

  // Binds the arguments in order to placeholders 1..n: strings as text, booleans as 1 or 0, other
  // values as integers, null as NULL.
  private static void __bind(SupportSQLiteProgram _program, Object... _args) {
    for (int _i = 0; _i < _args.length; _i++) {
      final Object _arg = _args[_i];
      if (_arg == null) {
        _program.bindNull(_i + 1);
      } else if (_arg instanceof String) {
        _program.bindString(_i + 1, (String) _arg);
      } else if (_arg instanceof Boolean) {
        _program.bindLong(_i + 1, (Boolean) _arg ? 1 : 0);
      } else {
        // Any other non-null argument must be a Number; anything else fails the cast with
        // ClassCastException.
        _program.bindLong(_i + 1, ((Number) _arg).longValue());
      }
    }
  }

  // Acquires a pooled query sized to the argument count and binds it. The caller must hand it to
  // __list, __first, __count or a Flowable, which release it.
  private static RoomSQLiteQuery __query(final String _sql, Object... _args) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _args.length);
    __bind(_statement, _args);
    return _statement;
  }

  // The statement is bound outside the transaction and executed inside it. finally both ends the
  // transaction and releases the statement, so the statement can be reused even when the update
  // throws.
  private void __update(final SharedSQLiteStatement _shared, Object... _args) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = _shared.acquire();
    __bind(_stmt, _args);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      _shared.release(_stmt);
    }
  }

  // Reads every row into a list presized to the cursor's count. The finally block returns the
  // query to Room's pool, so the statement cannot be used again after this call.
  private List<LocalMessage> __list(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final List<LocalMessage> _result = new ArrayList<LocalMessage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_comTalleniaBowerchatModelRoomLocalMessage(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Null when no row matches.
  private LocalMessage __first(final RoomSQLiteQuery _statement) {
    final List<LocalMessage> _result = __list(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  private int __count(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // A COUNT query always yields one row; the 0 only covers an empty cursor.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Works like the Flowable in getAllMessages: one bound query is reused on every run after
  // Message is invalidated, and the callable returns null when the id has no row.
  private Flowable<LocalMessage> __flowableOfMessage(final String messageId) {
    final RoomSQLiteQuery _statement = __query("SELECT * FROM Message WHERE id LIKE ?", messageId);
    return RxRoom.createFlowable(__db, false, new String[]{"Message"}, new Callable<LocalMessage>() {
      @Override
      public LocalMessage call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return _cursor.moveToFirst() ? __entityCursorConverter_comTalleniaBowerchatModelRoomLocalMessage(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks columns up by name, so every query passed here must return all of them; a missing column
  // makes getColumnIndexOrThrow throw. Integer flags read as true for any non-zero value, and
  // getString yields null for NULL extras, group_jid, receipt_id and replied_msg_id.
  private LocalMessage __entityCursorConverter_comTalleniaBowerchatModelRoomLocalMessage(Cursor _cursor) {
    return new LocalMessage(
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "from_jid")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "to_jid")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "arrived_timestamp")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "seen_timestamp")),
        __databaseConverter.fromIntMessageStatus(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "status"))),
        __databaseConverter.fromIntMessageType(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "type"))),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "content")),
        __databaseConverter.fromIntStanzaType(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "stanza_type"))),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite_message")) != 0,
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_multi_message")) != 0,
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_scheduled_message")) != 0,
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "extras")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_group_message")) != 0,
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "group_jid")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited")) != 0,
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "receipt_id")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "replied_msg_id")),
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "reminded_timestamp")));
  }
}
