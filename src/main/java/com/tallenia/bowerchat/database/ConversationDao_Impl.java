/*
 * Stores and reads Conversation rows in the Conversation table of a Room database, giving every
 * ConversationDao call a fixed SQL statement. Writes go through one insertion adapter, one
 * deletion adapter and three reusable update statements; each is acquired, bound, run inside a
 * transaction and released. Reads bind their argument, walk a cursor and rebuild Conversation
 * objects column by column. A single DatabaseConverter turns the list and type fields into stored
 * text and integers and back, so writes and reads agree on one format. Methods returning
 * Completable run only when subscribed, those returning Flowable re-run their query whenever the
 * Conversation table changes, and the rest block the calling thread.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tallenia.bowerchat.model.room.Conversation;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements ConversationDao against the RoomDatabase passed to the constructor; the adapter
 * fields are declared without type arguments, so calls on them raise the unchecked warnings that
 * this annotation hides.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDao_Impl implements ConversationDao {
  // The database that every statement, query and transaction here runs against; all adapters and
  // shared statements are built on this same instance, so they share its connection and
  // transaction state.
  private final RoomDatabase __db;

  // Writes a whole Conversation with INSERT OR REPLACE; both insert and insertSync go through it.
  private final EntityInsertionAdapter __insertionAdapterOfConversation;

  // Used only by delete; it binds just the id, so the other fields of the passed object play no
  // part.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfConversation;

  // Reusable compiled UPDATE of last_update, shared by the Completable and the blocking variant;
  // each caller acquires it, binds both arguments afresh and releases it after its transaction.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastUpdate;

  // Reusable UPDATE of is_archived, used by updateIsArchived only.
  private final SharedSQLiteStatement __preparedStmtOfUpdateIsArchived;

  // Reusable UPDATE of composing, used by updateComposing only.
  private final SharedSQLiteStatement __preparedStmtOfUpdateComposing;

  // One converter instance serves every bind and read in this DAO, so the text written for
  // users_jid and group_admins is the same form fromJson later parses, and the conversation type
  // maps to and from the same integers.
  private final DatabaseConverter databaseConverter = new DatabaseConverter();

  // Only defines the SQL text for each writer; nothing is compiled or run here, because Room
  // compiles a shared statement the first time it is acquired.
  public ConversationDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConversation = new EntityInsertionAdapter<Conversation>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind positions below, from 1 for conversation_id to 11
        // for composing. On a constraint conflict SQLite deletes the old row and inserts this one,
        // so every column, is_archived and composing included, takes the passed object's value
        // rather than being merged.
        return "INSERT OR REPLACE INTO `Conversation`(`conversation_id`,`users_jid`,`create_date`,`is_archived`,`last_update`,`conversation_type`,`created_by_user`,`group_name`,`group_admins`,`group_picture`,`composing`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversation value) {
        // A null id binds SQL NULL instead of throwing; the other nullable text fields follow the
        // same pattern.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final String _tmp;
        // The users_jid list is stored as the converter's JSON text; if toJson yields null the
        // column gets NULL.
        _tmp = databaseConverter.toJson(value.getUsers_jid());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // Timestamps are stored as raw longs with no conversion, and reads get them back unchanged
        // with getLong.
        stmt.bindLong(3, value.getCreateDate());
        final int _tmp_1;
        // Booleans become 1 or 0: isArchived true binds 1. Reads turn any nonzero value back into
        // true, and the queries below compare is_archived and created_by_user against 1 and 0.
        _tmp_1 = value.isArchived() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        stmt.bindLong(5, value.getLastUpdate());
        // The conversation type is stored as the integer the converter picks and is read back
        // through fromIntConversationType, so both mappings must stay in step.
        stmt.bindLong(6, databaseConverter.toIntConversationType(value.getConversationType()));
        final int _tmp_2;
        // created_by_user also becomes 1 or 0; getAllConversation and getAllConversationSync keep
        // only rows where it is 1.
        _tmp_2 = value.getCreatedByUser() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        // group_name, group_picture and composing are plain nullable text, bound as they are.
        if (value.getGroupName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGroupName());
        }
        final String _tmp_3;
        // group_admins is stored in the same JSON form as users_jid.
        _tmp_3 = databaseConverter.toJson(value.getGroupAdmins());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        if (value.getGroupPicture() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getGroupPicture());
        }
        if (value.getComposing() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getComposing());
        }
      }
    };
    this.__deletionAdapterOfConversation = new EntityDeletionOrUpdateAdapter<Conversation>(__db) {
      @Override
      public String createQuery() {
        // Matches by id alone; if no row has that id, nothing changes and no error is raised.
        return "DELETE FROM `Conversation` WHERE `conversation_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversation value) {
        // A null id binds NULL, and conversation_id = NULL is never true in SQL, so nothing is
        // deleted.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfUpdateLastUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The arguments are positional: 1 is the new last_update and 2 the id. The ORDER BY
        // last_update DESC reads get their order from this value.
        final String _query = "UPDATE Conversation SET last_update = ? WHERE conversation_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateIsArchived = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // In SQLite == and = are the same operator, so this matches exactly like the other
        // updates.
        final String _query = "UPDATE Conversation SET is_archived = ? WHERE conversation_id == ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateComposing = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Binding NULL as the first argument clears composing for that row.
        final String _query = "UPDATE Conversation SET composing = ? WHERE conversation_id = ?";
        return _query;
      }
    };
  }

  // Defers the insert until subscription and repeats it on each subscribe. It runs on whichever
  // thread subscribes, so the caller picks the scheduler, and an exception from the write reaches
  // onError.
  @Override
  public Completable insert(final Conversation conversation) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The insert runs inside its own transaction; Android SQLite nests it into any transaction
        // already open on this thread.
        __db.beginTransaction();
        try {
          __insertionAdapterOfConversation.insert(conversation);
          // Marking success before endTransaction is what commits. If the insert throws, this line
          // is skipped and endTransaction rolls the write back.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          // endTransaction sits in finally so the transaction is closed on both the success path
          // and the failure path.
          __db.endTransaction();
        }
      }
    });
  }

  // Blocking form of insert with the same INSERT OR REPLACE behaviour. It runs on the calling
  // thread, which Room rejects when that is the main thread unless main-thread queries were
  // allowed.
  @Override
  public void insertSync(final Conversation conversation) {
    // Room throws IllegalStateException here when the thread carries a suspending transaction's
    // context without holding that transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConversation.insert(conversation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row whose conversation_id equals the object's id, blocking the calling thread; the
  // number of rows deleted is not reported to the caller.
  @Override
  public void delete(final Conversation conversation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the id, runs the DELETE and returns the affected count, which is discarded
      // here.
      __deletionAdapterOfConversation.handle(conversation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Sets last_update for one conversation when subscribed; it matches by exact equality on
  // conversation_id, unlike the LIKE-based reads.
  @Override
  public Completable updateLastUpdate(final String conversation_id, final long lastUpdate) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // acquire hands out the cached compiled statement when it is free, or a new one while
        // another call holds it, so concurrent callers never share bindings.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastUpdate.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, lastUpdate);
        _argIndex = 2;
        // A null id binds NULL, which matches no row, so the update changes nothing and still
        // completes.
        if (conversation_id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversation_id);
        }
        // Arguments are bound before the transaction opens; only the execute step runs inside it.
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns how many rows changed, 0 when the id is unknown; the count
          // is dropped and the Completable completes either way.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
          // release comes after endTransaction, so the statement goes back to the shared slot on
          // every path, including when the update throws.
          __preparedStmtOfUpdateLastUpdate.release(_stmt);
        }
      }
    });
  }

  // Blocking twin of updateLastUpdate, using the same shared statement and binding order.
  @Override
  public void updateLastUpdateSync(final String conversationId, final long lastUpdate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastUpdate.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, lastUpdate);
    _argIndex = 2;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLastUpdate.release(_stmt);
    }
  }

  // Sets or clears the archived flag for one conversation on the calling thread; archived rows
  // then drop out of getAllConversationSync and appear in getArchivedConversations.
  @Override
  public void updateIsArchived(final String conversationId, final boolean isArchived) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIsArchived.acquire();
    int _argIndex = 1;
    final int _tmp;
    // Stored as 1 for true and 0 for false, the values the archived filters compare against.
    _tmp = isArchived ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIsArchived.release(_stmt);
    }
  }

  // Writes the composing text for one conversation, blocking; passing null stores NULL, which
  // later reads hand back as a null composing value.
  @Override
  public void updateComposing(final String conversationId, final String isComposing) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateComposing.acquire();
    int _argIndex = 1;
    // Unlike the other updates, the first argument here is text, so it needs its own null check.
    if (isComposing == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, isComposing);
    }
    _argIndex = 2;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateComposing.release(_stmt);
    }
  }

  // Watches the conversations whose created_by_user is 1, leaving out the one with the given id,
  // newest last_update first; archived rows are included here, unlike in getAllConversationSync.
  @Override
  public Flowable<List<Conversation>> getAllConversation(final String id) {
    // != is an exact comparison. Rows with last_update 300, 100 and 200 come back as 300, 200,
    // 100; rows with equal last_update have no fixed order.
    final String _sql = "SELECT * FROM Conversation WHERE created_by_user = 1 AND conversation_id != ?  ORDER BY last_update DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With a null id, conversation_id != NULL is never true, so each emission is an empty list.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // RxRoom re-runs the callable each time the Conversation table is invalidated, so any insert,
    // update or delete through this database yields a fresh list; the single bound statement is
    // reused for every run.
    return RxRoom.createFlowable(__db, false, new String[]{"Conversation"}, new Callable<List<Conversation>>() {
      @Override
      public List<Conversation> call() throws Exception {
        // Each run opens its own cursor on the shared statement; the bound id stays fixed for the
        // Flowable's lifetime.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up by name once per run, so the mapping holds whatever
          // column order SELECT * returns; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
          final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
          final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
          final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
          final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
          final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
          final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
          // Sized to the row count up front; with no matching rows the result is an empty list,
          // not null.
          final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
          // Rows are read in cursor order, which keeps the ORDER BY.
          while (_cursor.moveToNext()) {
            final Conversation _item;
            final String _tmpConversation_id;
            _tmpConversation_id = _cursor.getString(_cursorIndexOfConversationId);
            final ArrayList<String> _tmpUsers_jid;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUsersJid);
            _tmpUsers_jid = databaseConverter.fromJson(_tmp);
            final long _tmpCreateDate;
            _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
            final boolean _tmpIs_archived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            // Any nonzero value reads as true, 2 as well as 1.
            _tmpIs_archived = _tmp_1 != 0;
            final long _tmpLast_update;
            _tmpLast_update = _cursor.getLong(_cursorIndexOfLastUpdate);
            final boolean _tmpCreateByCurrentUser;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
            _tmpCreateByCurrentUser = _tmp_2 != 0;
            // The constructor takes only the six core columns and the other five are applied
            // through setters below, so a new column must be read and set here as well.
            _item = new Conversation(_tmpConversation_id,_tmpUsers_jid,_tmpCreateDate,_tmpIs_archived,_tmpLast_update,_tmpCreateByCurrentUser);
            final int _tmpConversationType;
            _tmpConversationType = _cursor.getInt(_cursorIndexOfConversationType);
            // Inverse of the toIntConversationType call in the insertion adapter.
            _item.setConversationType(databaseConverter.fromIntConversationType(_tmpConversationType));
            final String _tmpGroupName;
            _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
            _item.setGroupName(_tmpGroupName);
            final ArrayList<String> _tmpGroupAdmins;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfGroupAdmins);
            _tmpGroupAdmins = databaseConverter.fromJson(_tmp_3);
            _item.setGroupAdmins(_tmpGroupAdmins);
            final String _tmpGroupPicture;
            _tmpGroupPicture = _cursor.getString(_cursorIndexOfGroupPicture);
            _item.setGroupPicture(_tmpGroupPicture);
            final String _tmpIsComposing;
            _tmpIsComposing = _cursor.getString(_cursorIndexOfComposing);
            _item.setComposing(_tmpIsComposing);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, including when mapping throws; the statement
          // itself is not released here because later runs reuse it.
          _cursor.close();
        }
      }

      // The shared query statement is released only when this callable is garbage collected, since
      // the Flowable may re-run it at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking read of every conversation except the given id, newest last_update first, with no
  // created_by_user or is_archived filter.
  @Override
  public List<Conversation> getConversationsSync(final String id) {
    final String _sql = "SELECT * FROM Conversation WHERE conversation_id != ? ORDER BY last_update DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    // The query runs on the calling thread; Room throws IllegalStateException on the main thread
    // unless main-thread queries were allowed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
      final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
      final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
      final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
      final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
      final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Conversation _item;
        final String _tmpConversation_id;
        _tmpConversation_id = _cursor.getString(_cursorIndexOfConversationId);
        final ArrayList<String> _tmpUsers_jid;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsersJid);
        _tmpUsers_jid = databaseConverter.fromJson(_tmp);
        final long _tmpCreateDate;
        _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
        final boolean _tmpIs_archived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
        _tmpIs_archived = _tmp_1 != 0;
        final long _tmpLast_update;
        _tmpLast_update = _cursor.getLong(_cursorIndexOfLastUpdate);
        final boolean _tmpCreated_by_user;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
        _tmpCreated_by_user = _tmp_2 != 0;
        _item = new Conversation(_tmpConversation_id,_tmpUsers_jid,_tmpCreateDate,_tmpIs_archived,_tmpLast_update,_tmpCreated_by_user);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfConversationType);
        _item.setConversationType(databaseConverter.fromIntConversationType(_tmp_3));
        final String _tmpGroup_name;
        _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
        _item.setGroupName(_tmpGroup_name);
        final ArrayList<String> _tmpGroup_admins;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfGroupAdmins);
        _tmpGroup_admins = databaseConverter.fromJson(_tmp_4);
        _item.setGroupAdmins(_tmpGroup_admins);
        final String _tmpGroup_picture;
        _tmpGroup_picture = _cursor.getString(_cursorIndexOfGroupPicture);
        _item.setGroupPicture(_tmpGroup_picture);
        final String _tmpComposing;
        _tmpComposing = _cursor.getString(_cursorIndexOfComposing);
        _item.setComposing(_tmpComposing);
        _result.add(_item);
      }
      // An empty list comes back when nothing matches.
      return _result;
    } finally {
      _cursor.close();
      // Unlike in the Flowable readers, the statement is released as soon as this one query
      // finishes.
      _statement.release();
    }
  }

  // Watches the conversation matched by the id through LIKE. LIKE treats % and _ in the id as
  // wildcards and compares ASCII letters without case, so an id such as ab_ also matches abc.
  @Override
  public Flowable<Conversation> getConversation(final String id) {
    final String _sql = "SELECT * FROM Conversation WHERE conversation_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The Flowable re-queries on every change to the Conversation table, so it can emit again
    // after edits to other conversations.
    return RxRoom.createFlowable(__db, false, new String[]{"Conversation"}, new Callable<Conversation>() {
      @Override
      public Conversation call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
          final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
          final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
          final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
          final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
          final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
          final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
          final Conversation _result;
          // Only the first row is mapped; if the pattern matches several rows, which one comes
          // first is not fixed, because the query has no ORDER BY.
          if(_cursor.moveToFirst()) {
            final String _tmpConversation_id;
            _tmpConversation_id = _cursor.getString(_cursorIndexOfConversationId);
            final ArrayList<String> _tmpUsers_jid;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUsersJid);
            _tmpUsers_jid = databaseConverter.fromJson(_tmp);
            final long _tmpCreateDate;
            _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
            final boolean _tmpIs_archived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIs_archived = _tmp_1 != 0;
            final long _tmpLast_update;
            _tmpLast_update = _cursor.getLong(_cursorIndexOfLastUpdate);
            final boolean _tmpCreated_by_user;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
            _tmpCreated_by_user = _tmp_2 != 0;
            _result = new Conversation(_tmpConversation_id,_tmpUsers_jid,_tmpCreateDate,_tmpIs_archived,_tmpLast_update,_tmpCreated_by_user);
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfConversationType);
            _result.setConversationType(databaseConverter.fromIntConversationType(_tmp_3));
            final String _tmpGroup_name;
            _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
            _result.setGroupName(_tmpGroup_name);
            final ArrayList<String> _tmpGroup_admins;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfGroupAdmins);
            _tmpGroup_admins = databaseConverter.fromJson(_tmp_4);
            _result.setGroupAdmins(_tmpGroup_admins);
            final String _tmpGroup_picture;
            _tmpGroup_picture = _cursor.getString(_cursorIndexOfGroupPicture);
            _result.setGroupPicture(_tmpGroup_picture);
            final String _tmpComposing;
            _tmpComposing = _cursor.getString(_cursorIndexOfComposing);
            _result.setComposing(_tmpComposing);
          } else {
            // With no row the result is null. RxRoom wraps the callable in a Maybe, so a null
            // result emits nothing for that run and the Flowable waits for the next change.
            _result = null;
          }
          return _result;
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

  // Blocking lookup with the same LIKE matching as getConversation; returns null when no row
  // matches.
  @Override
  public Conversation getConversationSync(final String id) {
    final String _sql = "SELECT * FROM Conversation WHERE conversation_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
      final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
      final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
      final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
      final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
      final Conversation _result;
      // Only the first matching row is mapped into the result.
      if(_cursor.moveToFirst()) {
        final String _tmpConversation_id;
        _tmpConversation_id = _cursor.getString(_cursorIndexOfConversationId);
        final ArrayList<String> _tmpUsers_jid;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsersJid);
        _tmpUsers_jid = databaseConverter.fromJson(_tmp);
        final long _tmpCreateDate;
        _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
        final boolean _tmpIs_archived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
        _tmpIs_archived = _tmp_1 != 0;
        final long _tmpLast_update;
        _tmpLast_update = _cursor.getLong(_cursorIndexOfLastUpdate);
        final boolean _tmpCreated_by_user;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
        _tmpCreated_by_user = _tmp_2 != 0;
        _result = new Conversation(_tmpConversation_id,_tmpUsers_jid,_tmpCreateDate,_tmpIs_archived,_tmpLast_update,_tmpCreated_by_user);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfConversationType);
        _result.setConversationType(databaseConverter.fromIntConversationType(_tmp_3));
        final String _tmpGroup_name;
        _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
        _result.setGroupName(_tmpGroup_name);
        final ArrayList<String> _tmpGroup_admins;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfGroupAdmins);
        _tmpGroup_admins = databaseConverter.fromJson(_tmp_4);
        _result.setGroupAdmins(_tmpGroup_admins);
        final String _tmpGroup_picture;
        _tmpGroup_picture = _cursor.getString(_cursorIndexOfGroupPicture);
        _result.setGroupPicture(_tmpGroup_picture);
        final String _tmpComposing;
        _tmpComposing = _cursor.getString(_cursorIndexOfComposing);
        _result.setComposing(_tmpComposing);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Same SQL, binding and mapping as getConversationSync; it also returns null when no row
  // matches.
  @Override
  public Conversation getConversationSyncNullable(String conversationId){
    final String _sql = "SELECT * FROM Conversation WHERE conversation_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
      final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
      final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
      final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
      final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
      final Conversation _result;
      // With no row, moveToFirst is false and the result is null.
      if(_cursor.moveToFirst()) {
        final String _conversationId;
        _conversationId = _cursor.getString(_cursorIndexOfConversationId);
        final ArrayList<String> _user_jids;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsersJid);
        _user_jids = databaseConverter.fromJson(_tmp);
        final long _createDate;
        _createDate = _cursor.getLong(_cursorIndexOfCreateDate);
        final boolean _isArchived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
        _isArchived = _tmp_1 != 0;
        final long _lastUpdate;
        _lastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        final boolean _createdByUser;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
        _createdByUser = _tmp_2 != 0;
        _result = new Conversation(_conversationId,_user_jids,_createDate,_isArchived,_lastUpdate,_createdByUser);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfConversationType);
        _result.setConversationType(databaseConverter.fromIntConversationType(_tmp_3));
        final String _groupName;
        _groupName = _cursor.getString(_cursorIndexOfGroupName);
        _result.setGroupName(_groupName);
        final ArrayList<String> _groupAdmins;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfGroupAdmins);
        _groupAdmins = databaseConverter.fromJson(_tmp_4);
        _result.setGroupAdmins(_groupAdmins);
        final String _groupPicture;
        _groupPicture = _cursor.getString(_cursorIndexOfGroupPicture);
        _result.setGroupPicture(_groupPicture);
        final String _composing;
        _composing = _cursor.getString(_cursorIndexOfComposing);
        _result.setComposing(_composing);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released in finally, on success and failure alike.
      _statement.release();
    }
  }

  // Watches the conversation whose users_jid text matches the JSON form of the given list.
  @Override
  public Flowable<Conversation> getConversation(final ArrayList<String> users_jid) {
    // The list is bound as one argument, the JSON text databaseConverter.toJson makes of it, as
    // for the stored users_jid, so the SQL ends in "users_jid LIKE ?".
    // A null list throws NullPointerException in toJson.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM Conversation WHERE users_jid LIKE ");
    // Fixed at 1 because the whole list becomes one JSON string, so appendPlaceholders writes a
    // single ?.
    final int _inputSize = 1;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize + 0);
    int _argIndex = 1;
    // Runs exactly once; a null string from the converter binds NULL, and users_jid LIKE NULL
    // matches nothing.
    for (String _item : java.util.Collections.singletonList(databaseConverter.toJson(users_jid))) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // It matches only a stored list with the same elements in the same order.
    return RxRoom.createFlowable(__db, false, new String[]{"Conversation"}, new Callable<Conversation>() {
      @Override
      public Conversation call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
          final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
          final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
          final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
          final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
          final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
          final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
          final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
          final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
          final Conversation _result;
          // Only the first match is mapped, as in getConversation by id.
          if(_cursor.moveToFirst()) {
            final String _tmpConversation_id;
            _tmpConversation_id = _cursor.getString(_cursorIndexOfConversationId);
            final ArrayList<String> _tmpUsers_jid;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUsersJid);
            _tmpUsers_jid = databaseConverter.fromJson(_tmp);
            final long _tmpCreateDate;
            _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
            final boolean _tmpIs_archived;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
            _tmpIs_archived = _tmp_1 != 0;
            final long _tmpLast_update;
            _tmpLast_update = _cursor.getLong(_cursorIndexOfLastUpdate);
            final boolean _tmpCreated_by_user;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
            _tmpCreated_by_user = _tmp_2 != 0;
            _result = new Conversation(_tmpConversation_id,_tmpUsers_jid,_tmpCreateDate,_tmpIs_archived,_tmpLast_update,_tmpCreated_by_user);
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfConversationType);
            _result.setConversationType(databaseConverter.fromIntConversationType(_tmp_3));
            final String _tmpGroup_name;
            _tmpGroup_name = _cursor.getString(_cursorIndexOfGroupName);
            _result.setGroupName(_tmpGroup_name);
            final ArrayList<String> _tmpGroup_admins;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfGroupAdmins);
            _tmpGroup_admins = databaseConverter.fromJson(_tmp_4);
            _result.setGroupAdmins(_tmpGroup_admins);
            final String _tmpGroup_picture;
            _tmpGroup_picture = _cursor.getString(_cursorIndexOfGroupPicture);
            _result.setGroupPicture(_tmpGroup_picture);
            final String _tmpComposing;
            _tmpComposing = _cursor.getString(_cursorIndexOfComposing);
            _result.setComposing(_tmpComposing);
          } else {
            // No match gives null, which RxRoom turns into no emission for that run.
            _result = null;
          }
          return _result;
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

  // Watches how many rows match the id under LIKE, so a count above 1 is possible when % or _ in
  // the id match several ids.
  @Override
  public Flowable<Integer> hasConversation(final String id) {
    // COUNT(*) always returns exactly one row, holding 0 when nothing matches.
    final String _sql = "SELECT COUNT(*) FROM Conversation WHERE conversation_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"Conversation"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // For COUNT(*) the first row exists and holds a non-NULL integer, so this reads the
          // count.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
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

  // Blocking form of hasConversation; callers can treat any value above 0 as found.
  @Override
  public int hasConversationSync(final String id) {
    final String _sql = "SELECT COUNT(*) FROM Conversation WHERE conversation_id LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // The single COUNT row is read directly, and the 0 fallback equals what COUNT itself gives
      // for no matches.
      if (_cursor.moveToFirst()) {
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

  // Blocking list of the conversations whose created_by_user is 1 and is_archived is 0, leaving
  // out the given id, newest last_update first; it differs from getAllConversation only by also
  // dropping archived rows.
  @Override
  public List<Conversation> getAllConversationSync(final String id) {
    // Of rows with (created_by_user, is_archived) equal to (1, 0), (1, 1) and (0, 0), only the
    // first is returned.
    final String _sql = "SELECT * FROM Conversation WHERE created_by_user == 1 AND conversation_id != ? AND is_archived = 0 ORDER BY last_update DESC ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
      final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
      final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
      final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
      final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
      // The list is empty when nothing matches.
      final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Conversation _item;
        final String _tmpConversation_id;
        _tmpConversation_id = _cursor.getString(_cursorIndexOfConversationId);
        final ArrayList<String> _tmpUsers_jid;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsersJid);
        _tmpUsers_jid = databaseConverter.fromJson(_tmp);
        final long _tmpCreateDate;
        _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
        final boolean _tmpIs_archived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
        _tmpIs_archived = _tmp_1 != 0;
        final long _tmpLast_update;
        _tmpLast_update = _cursor.getLong(_cursorIndexOfLastUpdate);
        final boolean _tmpCreateByCurrentUser;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
        _tmpCreateByCurrentUser = _tmp_2 != 0;
        _item = new Conversation(_tmpConversation_id,_tmpUsers_jid,_tmpCreateDate,_tmpIs_archived,_tmpLast_update,_tmpCreateByCurrentUser);
        final int _tmpConversationType;
        _tmpConversationType = _cursor.getInt(_cursorIndexOfConversationType);
        _item.setConversationType(databaseConverter.fromIntConversationType(_tmpConversationType));
        final String _tmpGroupName;
        _tmpGroupName = _cursor.getString(_cursorIndexOfGroupName);
        _item.setGroupName(_tmpGroupName);
        final ArrayList<String> _tmpGroupAdmins;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfGroupAdmins);
        _tmpGroupAdmins = databaseConverter.fromJson(_tmp_3);
        _item.setGroupAdmins(_tmpGroupAdmins);
        final String _tmpGroupPicture;
        _tmpGroupPicture = _cursor.getString(_cursorIndexOfGroupPicture);
        _item.setGroupPicture(_tmpGroupPicture);
        final String _tmpIsComposing;
        _tmpIsComposing = _cursor.getString(_cursorIndexOfComposing);
        _item.setComposing(_tmpIsComposing);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Blocking list of all archived conversations, whoever created them, newest last_update first;
  // there is no id to leave out.
  @Override
  public List<Conversation> getArchivedConversations() {
    final String _sql = "SELECT * FROM Conversation WHERE is_archived == 1 ORDER BY last_update DESC ";
    // There are no arguments to bind, so the statement is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_id");
      final int _cursorIndexOfUsersJid = CursorUtil.getColumnIndexOrThrow(_cursor, "users_jid");
      final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "create_date");
      final int _cursorIndexOfIsArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "is_archived");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_type");
      final int _cursorIndexOfCreatedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_user");
      final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfGroupAdmins = CursorUtil.getColumnIndexOrThrow(_cursor, "group_admins");
      final int _cursorIndexOfGroupPicture = CursorUtil.getColumnIndexOrThrow(_cursor, "group_picture");
      final int _cursorIndexOfComposing = CursorUtil.getColumnIndexOrThrow(_cursor, "composing");
      // Holds one Conversation per archived row, and is empty when none are archived.
      final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Conversation _item;
        final String _conversationId;
        _conversationId = _cursor.getString(_cursorIndexOfConversationId);
        final ArrayList<String> _user_jids;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfUsersJid);
        _user_jids = databaseConverter.fromJson(_tmp);
        final long _createDate;
        _createDate = _cursor.getLong(_cursorIndexOfCreateDate);
        final boolean _isArchived;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsArchived);
        _isArchived = _tmp_1 != 0;
        final long _lastUpdate;
        _lastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        final boolean _createdByUser;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCreatedByUser);
        _createdByUser = _tmp_2 != 0;
        // Every row here has is_archived 1, so each object built reports isArchived true.
        _item = new Conversation(_conversationId,_user_jids,_createDate,_isArchived,_lastUpdate,_createdByUser);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfConversationType);
        _item.setConversationType(databaseConverter.fromIntConversationType(_tmp_3));
        final String _groupName;
        _groupName = _cursor.getString(_cursorIndexOfGroupName);
        _item.setGroupName(_groupName);
        final ArrayList<String> _groupAdmins;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfGroupAdmins);
        _groupAdmins = databaseConverter.fromJson(_tmp_4);
        _item.setGroupAdmins(_groupAdmins);
        final String _groupPicture;
        _groupPicture = _cursor.getString(_cursorIndexOfGroupPicture);
        _item.setGroupPicture(_groupPicture);
        final String _composing;
        _composing = _cursor.getString(_cursorIndexOfComposing);
        _item.setComposing(_composing);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor closes, handing the statement back to Room's pool.
      _statement.release();
    }
  }
}
