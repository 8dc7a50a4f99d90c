/*
 * Stores and reads rows of the ChannelMessages table through Room, where each row pairs a
 * channel_message_id with a message_id. Inserts go through one shared insertion adapter inside a
 * transaction. Each of the three queries binds one string argument, reads a cursor, and in its
 * finally block closes the cursor and releases the pooled statement. getChannelSubmessages matches
 * rows on channel_message_id, while getRootMessageId and hasRootMessage match on message_id and
 * return the first row or a count.
 */
package com.tallenia.bowerchat.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tallenia.bowerchat.model.room.ChannelMessageOneToMany;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ChannelMessageDao_Impl implements ChannelMessageDao {
  /**
   * Every method runs its statements against this database and first calls
   * assertNotSuspendingTransaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ChannelMessageOneToMany> __insertionAdapterOfChannelMessageOneToMany;

  public ChannelMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter holds the insert SQL and reuses it for each insert; bind fills the two
    // placeholders in column order, channel_message_id first.
    this.__insertionAdapterOfChannelMessageOneToMany = new EntityInsertionAdapter<ChannelMessageOneToMany>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a primary key conflict replace the existing row.
        // Any other failure skips setTransactionSuccessful in insertChannelMessage, so the transaction rolls back.
        return "INSERT OR REPLACE INTO `ChannelMessages`(`channel_message_id`,`message_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ChannelMessageOneToMany value) {
        // A null field is bound as SQL NULL instead of being passed to bindString.
        if (value.getChannelMessageId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getChannelMessageId());
        }
        if (value.getMessageId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getMessageId());
        }
      }
    };
  }

  @Override
  public void insertChannelMessage(ChannelMessageOneToMany channelMessage) {
    __db.assertNotSuspendingTransaction();
    // endTransaction sits in finally, so the transaction is closed even when insert throws.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChannelMessageOneToMany.insert(channelMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ChannelMessageOneToMany> getChannelSubmessages(String messageId) {
    final String _sql = "SELECT * FROM ChannelMessages WHERE channel_message_id = ?";
    // acquire takes a pooled query with one argument slot, and the finally block hands it back
    // with release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null messageId binds NULL, and in SQL "channel_message_id = NULL" matches no row, so the
    // list then comes back empty.
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, messageId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfChannelMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_message_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      // The list is presized to the cursor's row count; with no matching rows it is empty, not
      // null.
      final List<ChannelMessageOneToMany> _result = new ArrayList<ChannelMessageOneToMany>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChannelMessageOneToMany _item;
        final String _tmpChannelMessageId;
        _tmpChannelMessageId = _cursor.getString(_cursorIndexOfChannelMessageId);
        final String _tmpMessageId;
        _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        _item = new ChannelMessageOneToMany(_tmpChannelMessageId,_tmpMessageId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChannelMessageOneToMany getRootMessageId(String messageId) {
    final String _sql = "SELECT * FROM ChannelMessages WHERE message_id = ?";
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
      final int _cursorIndexOfChannelMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_message_id");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "message_id");
      final ChannelMessageOneToMany _result;
      // Only the first matching row is read, so any later rows with the same message_id are
      // ignored; with no match the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpChannelMessageId;
        _tmpChannelMessageId = _cursor.getString(_cursorIndexOfChannelMessageId);
        final String _tmpMessageId;
        _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
        _result = new ChannelMessageOneToMany(_tmpChannelMessageId,_tmpMessageId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int hasRootMessage(String messageId) {
    // COUNT(*) yields a single row, so two rows with message_id "m1" give 2, and no match gives 0;
    // the else branch also returns 0 if the cursor is empty.
    final String _sql = "SELECT COUNT(*) FROM ChannelMessages WHERE message_id = ?";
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
}
