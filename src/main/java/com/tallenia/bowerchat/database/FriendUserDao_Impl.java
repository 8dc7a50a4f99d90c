/*
 * Maps rows of the FriendUser table to FriendUser objects through Room. Writes go through an
 * insert-or-replace adapter, a delete-by-phone_number adapter and four reusable UPDATE or DELETE
 * statements, and each write runs inside a transaction on the shared database. Reads come in two
 * shapes. Blocking methods run their query once on the calling thread and release the bound query
 * in a finally block. RxJava Flowables rerun the same bound query each time Room reports a write
 * to FriendUser, and keep it until the callable's finalize. Every read resolves the seven column
 * positions first, then builds FriendUser objects with arguments in table column order.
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

import com.tallenia.bowerchat.model.room.FriendUser;

import io.reactivex.Completable;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Silences unchecked warnings from the raw adapter and statement field types below, which hold
 * generic anonymous subclasses.
 */
@SuppressWarnings("unchecked")
public final class FriendUserDao_Impl implements FriendUserDao {
  /**
   * The one database that every adapter, shared statement and query here runs against; it also
   * supplies the transactions and the table-change tracking behind the Flowable reads.
   */
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and reused by insertUser and insertUserSync; binds all seven
   * FriendUser columns.
   */
  private final EntityInsertionAdapter __insertionAdapterOfFriendUser;

  /**
   * Used by delete; it matches rows on phone_number only, so the other fields of the passed
   * FriendUser have no effect on which row goes.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFriendUser;

  /**
   * Each shared statement is handed out by acquire and must be given back with release, which the
   * update methods do in their finally blocks after the transaction ends.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateUserStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserLastSeen;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUserProfilePicture;

  /**
   * Backs deleteAllUsers; it carries no bind arguments.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUsers;

  /**
   * Only prepares SQL text and bind logic; nothing is compiled or run here, because the adapters
   * and shared statements create their compiled statement on first acquire.
   */
  public FriendUserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFriendUser = new EntityInsertionAdapter<FriendUser>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that clashes with an existing one on a primary or unique key
        // overwrite it instead of failing, so inserting a changed FriendUser acts as an upsert.
        // The column order here fixes bind indexes 1 to 7 in bind below.
        return "INSERT OR REPLACE INTO `FriendUser`(`phone_number`,`jid`,`profile_image_url`,`contact_name`,`status`,`last_seen`,`created_by_contact`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FriendUser value) {
        // Each text field that is null is bound as SQL NULL; bindString is only reached with an
        // actual value.
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhoneNumber());
        }
        if (value.getJid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getJid());
        }
        if (value.getProfilePictureURL() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProfilePictureURL());
        }
        if (value.getContactName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getContactName());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStatus());
        }
        // last_seen is bound as a 64-bit integer and has no null branch.
        stmt.bindLong(6, value.getLastSeen());
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as an integer: true becomes 1 and
        // false becomes 0. The readers below turn it back with != 0, and getUsersSync and hasUser
        // filter on the literal 1.
        _tmp = value.getCreatedByContact() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__deletionAdapterOfFriendUser = new EntityDeletionOrUpdateAdapter<FriendUser>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by phone_number alone. A FriendUser with a null phone number binds
        // NULL, and phone_number = NULL is never true in SQL, so nothing is deleted.
        return "DELETE FROM `FriendUser` WHERE `phone_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FriendUser value) {
        if (value.getPhoneNumber() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPhoneNumber());
        }
      }
    };
    this.__preparedStmtOfUpdateUserStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets status on every row whose jid matches. If the jid bound is NULL, jid == NULL is
        // never true and no row changes.
        final String _query = "UPDATE FriendUser SET status = ? WHERE jid == ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserLastSeen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses the same jid matching as the status update; only last_seen is written.
        final String _query = "UPDATE FriendUser SET last_seen =? WHERE jid == ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUserProfilePicture = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null URL is bound as NULL, which clears profile_image_url on the matching rows.
        final String _query = "UPDATE FriendUser SET profile_image_url =? WHERE jid == ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllUsers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it removes every FriendUser row.
        final String _query = "DELETE FROM FriendUser";
        return _query;
      }
    };
  }

  /**
   * Defers the insert until the Completable is subscribed, so nothing is written when this method
   * returns. The work runs on whatever scheduler the subscriber uses, and each new subscription
   * repeats the insert.
   */
  @Override
  public Completable insertUser(final FriendUser user) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // The transaction commits only if setTransactionSuccessful is reached. If the insert
        // throws, endTransaction in finally rolls it back, and the exception reaches the
        // Completable's subscriber as an error.
        __db.beginTransaction();
        try {
          // insert binds the user through the bind method above and runs the statement.
          __insertionAdapterOfFriendUser.insert(user);
          __db.setTransactionSuccessful();
        } finally {
          __db.endTransaction();
        }
        // A Callable<Void> has to return something; null only signals completion.
        return null;
      }
    });
  }

  /**
   * Blocking counterpart of insertUser: it writes straight away on the calling thread, within its
   * own transaction.
   */
  @Override
  public void insertUserSync(FriendUser user) {
    // This is Room's guard that throws when the call comes from inside a suspending transaction;
    // it runs before any database work.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFriendUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the row whose phone_number equals the user's. The affected-row count from handle is
   * not returned, so deleting a user that is not stored finishes without any signal.
   */
  @Override
  public void delete(FriendUser user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the user's phone number and runs the DELETE.
      __deletionAdapterOfFriendUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Writes only status for rows matching userJid. The statement is taken from the shared cache,
   * bound, run in a transaction, then returned.
   */
  @Override
  public void updateUserStatus(String userJid, String status) {
    __db.assertNotSuspendingTransaction();
    // acquire returns the cached compiled statement when it is free. The matching release in
    // finally must run on every path; otherwise the cache stays marked in use and later calls
    // compile a new statement each time.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserStatus.acquire();
    // Bind indexes follow the order of ? in the SQL: 1 is the new status and 2 is the jid.
    int _argIndex = 1;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    if (userJid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userJid);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of changed rows, which is ignored here; zero
      // matches is not treated as an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returns the statement to the cache even when the update throws.
      __preparedStmtOfUpdateUserStatus.release(_stmt);
    }
  }

  /**
   * Sets last_seen for rows matching userJid. lastSeen is a primitive long, so unlike the string
   * arguments it is never bound as NULL.
   */
  @Override
  public void updateUserLastSeen(String userJid, long lastSeen) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserLastSeen.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, lastSeen);
    _argIndex = 2;
    if (userJid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userJid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUserLastSeen.release(_stmt);
    }
  }

  /**
   * Follows the same acquire, bind, transaction, release sequence as updateUserStatus, but writes
   * profile_image_url instead.
   */
  @Override
  public void updateUserProfilePicture(String userJid, String userProfilePictureURL) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUserProfilePicture.acquire();
    int _argIndex = 1;
    if (userProfilePictureURL == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userProfilePictureURL);
    }
    _argIndex = 2;
    if (userJid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userJid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUserProfilePicture.release(_stmt);
    }
  }

  /**
   * Empties the table with a single statement inside a transaction; there is nothing to bind, so
   * the statement runs as acquired.
   */
  @Override
  public void deleteAllUsers() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUsers.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllUsers.release(_stmt);
    }
  }

  /**
   * The returned Flowable queries once per subscription and again whenever a write to FriendUser
   * is reported. The query is bound once here and reused on every run, so it is released only in
   * the callable's finalize and not after each run.
   */
  @Override
  public Flowable<FriendUser> getUserByPhoneNumber(String phoneNumber) {
    final String _sql = "SELECT * FROM FriendUser WHERE phone_number = ?";
    // acquire takes a pooled query object sized for one argument. A null phone number is bound as
    // NULL and matches no row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    // false means the query does not run inside a transaction. The string array names the tables
    // whose changes trigger a fresh query.
    return RxRoom.createFlowable(__db, false, new String[]{"FriendUser"}, new Callable<FriendUser>() {
      @Override
      public FriendUser call() throws Exception {
        // A new cursor is opened on every run and closed in finally, while the bound statement
        // stays available for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up by name on each run. getColumnIndexOrThrow throws if
          // SELECT * stops returning one of these columns, for example after a column rename.
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
          final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
          final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
          final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
          final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
          final FriendUser _result;
          // Only the first row is read; when nothing matches, the result is null.
          if(_cursor.moveToFirst()) {
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpJid;
            _tmpJid = _cursor.getString(_cursorIndexOfJid);
            final String _tmpProfilePictureURL;
            _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
            final String _tmpContactName;
            _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpCreatedByContact;
            final int _tmp;
            // Any nonzero integer reads as true: a stored 1 gives true and a stored 0 gives false.
            _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
            _tmpCreatedByContact = _tmp != 0;
            // Constructor arguments follow table column order: phone number, jid, picture URL,
            // contact name, status, last seen, created-by-contact flag.
            _result = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when the callable is garbage-collected, so the query object goes back to Room's pool
      // only after the Flowable no longer references it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Blocking version of getUserByPhoneNumber: it runs the query once on the calling thread and
   * returns the first match or null.
   */
  @Override
  public FriendUser getUserByPhoneNumberSync(String phoneNumber) {
    final String _sql = "SELECT * FROM FriendUser WHERE phone_number = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (phoneNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, phoneNumber);
    }
    // The guard runs after binding but before the query touches the database.
    __db.assertNotSuspendingTransaction();
    // Runs the query at once; the cursor is read fully before the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
      final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
      final FriendUser _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        final String _tmpProfilePictureURL;
        _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final boolean _tmpCreatedByContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
        _tmpCreatedByContact = _tmp != 0;
        _result = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Both the cursor and the pooled query are released here, cursor first, whether mapping
      // succeeded or threw.
      _statement.release();
    }
  }

  /**
   * Builds the SQL at call time because the IN list needs one placeholder per element.
   * phoneNumbers must not be null, since its size is read first. Values are bound now, so changing
   * the list after this call does not change what the Flowable queries.
   */
  @Override
  public Flowable<List<FriendUser>> getUsersByPhoneNumbers(List<String> phoneNumbers) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM FriendUser WHERE phone_number IN (");
    final int _inputSize = phoneNumbers.size();
    // Appends one comma-separated ? per element. For three numbers the text becomes SELECT * FROM
    // FriendUser WHERE phone_number IN (?,?,?). An empty list appends none.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // No fixed arguments come before the list, so the argument count equals the list size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Each element takes the next index starting at 1, in list order. Null elements are bound as
    // NULL and match no row.
    for (String _item : phoneNumbers) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    return RxRoom.createFlowable(__db, false, new String[]{"FriendUser"}, new Callable<List<FriendUser>>() {
      @Override
      public List<FriendUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
          final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
          final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
          final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
          final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
          // Capacity comes from the row count, so the list does not grow while filling. No matches
          // give an empty list, never null.
          final List<FriendUser> _result = new ArrayList<FriendUser>(_cursor.getCount());
          // moveToNext starts from the position before the first row and visits each row once.
          // There is no ORDER BY here, so row order is whatever SQLite returns.
          while(_cursor.moveToNext()) {
            final FriendUser _item_1;
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpJid;
            _tmpJid = _cursor.getString(_cursorIndexOfJid);
            final String _tmpProfilePictureURL;
            _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
            final String _tmpContactName;
            _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpCreatedByContact;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
            _tmpCreatedByContact = _tmp != 0;
            _item_1 = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
            _result.add(_item_1);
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

  /**
   * Blocking lookup by a list of jids, built the same way as getUsersByPhoneNumbers: for two jids
   * the SQL ends in jid IN (?,?). userJids must not be null.
   */
  @Override
  public List<FriendUser> getUsersByJidsSync(List<String> userJids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM FriendUser WHERE jid IN (");
    final int _inputSize = userJids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : userJids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The guard comes after the placeholders and values are bound and before the query runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
      final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
      final List<FriendUser> _result = new ArrayList<FriendUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FriendUser _item_1;
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        final String _tmpProfilePictureURL;
        _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final boolean _tmpCreatedByContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
        _tmpCreatedByContact = _tmp != 0;
        _item_1 = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The SQL has a single fixed placeholder, so IN (?) matches exactly one jid value, like jid = ?.
   * Every matching row is returned as a list, and the list is emitted again after writes to
   * FriendUser.
   */
  @Override
  public Flowable<List<FriendUser>> getUsersByJids(String userJid) {
    // This text is fixed; unlike the list overloads, it does not depend on the argument.
    final String _sql = "SELECT * FROM FriendUser WHERE jid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userJid);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"FriendUser"}, new Callable<List<FriendUser>>() {
      @Override
      public List<FriendUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
          final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
          final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
          final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
          final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
          final List<FriendUser> _result = new ArrayList<FriendUser>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FriendUser _item;
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpJid;
            _tmpJid = _cursor.getString(_cursorIndexOfJid);
            final String _tmpProfilePictureURL;
            _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
            final String _tmpContactName;
            _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpCreatedByContact;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
            _tmpCreatedByContact = _tmp != 0;
            _item = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
            _result.add(_item);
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

  /**
   * Returns the first row whose jid equals userJid, or null. If several rows share that jid, which
   * one comes first is left to SQLite.
   */
  @Override
  public FriendUser getUserByJidSync(String userJid) {
    final String _sql = "SELECT * FROM FriendUser WHERE jid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userJid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
      final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
      final FriendUser _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        final String _tmpProfilePictureURL;
        _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final boolean _tmpCreatedByContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
        _tmpCreatedByContact = _tmp != 0;
        _result = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same query and mapping as getUserByJidSync and returns null when no row matches.
   */
  @Override
  public FriendUser getUserByJidSyncNullable(String userJid) {
    final String _sql = "SELECT * FROM FriendUser WHERE jid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userJid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
      final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
      final FriendUser _result;
      if(_cursor.moveToFirst()) {
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        final String _tmpProfilePictureURL;
        _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final boolean _tmpCreatedByContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
        _tmpCreatedByContact = _tmp != 0;
        _result = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking form of getUsersByJids(String): it binds one jid and returns all matching rows, or an
   * empty list when there are none.
   */
  @Override
  public List<FriendUser> getUsersByJidsSync(String userJid) {
    final String _sql = "SELECT * FROM FriendUser WHERE jid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userJid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
      final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
      final List<FriendUser> _result = new ArrayList<FriendUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FriendUser _item;
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        final String _tmpProfilePictureURL;
        _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final boolean _tmpCreatedByContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
        _tmpCreatedByContact = _tmp != 0;
        _item = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Emits the whole table sorted by contact_name, then emits again after any write to FriendUser
   * through this database, such as insertUser, updateUserStatus or deleteAllUsers.
   */
  @Override
  public Flowable<List<FriendUser>> getUsers() {
    final String _sql = "SELECT * FROM FriendUser ORDER BY contact_name";
    // The query has zero bind arguments, but it still comes from the pool and is released only in
    // finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, false, new String[]{"FriendUser"}, new Callable<List<FriendUser>>() {
      @Override
      public List<FriendUser> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
          final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
          final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
          final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
          final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
          final List<FriendUser> _result = new ArrayList<FriendUser>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FriendUser _item;
            final String _tmpPhoneNumber;
            _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
            final String _tmpJid;
            _tmpJid = _cursor.getString(_cursorIndexOfJid);
            final String _tmpProfilePictureURL;
            _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
            final String _tmpContactName;
            _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpCreatedByContact;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
            _tmpCreatedByContact = _tmp != 0;
            _item = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
            _result.add(_item);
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

  @Override
  public List<FriendUser> getUsersSync(String myJid) {
    // Excludes the caller's own jid and keeps only rows whose flag was stored as 1, sorted by
    // contact_name. If myJid is null, jid != NULL is never true, so the result is empty rather
    // than every contact.
    final String _sql = "SELECT * FROM FriendUser WHERE jid != ? AND created_by_contact == 1 ORDER BY contact_name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (myJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, myJid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
      final int _cursorIndexOfProfilePictureURL = CursorUtil.getColumnIndexOrThrow(_cursor, "profile_image_url");
      final int _cursorIndexOfContactName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_name");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "last_seen");
      final int _cursorIndexOfCreatedByContact = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by_contact");
      // Gives an empty list, not null, when no row passes both filters.
      final List<FriendUser> _result = new ArrayList<FriendUser>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FriendUser _item;
        final String _tmpPhoneNumber;
        _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpJid;
        _tmpJid = _cursor.getString(_cursorIndexOfJid);
        final String _tmpProfilePictureURL;
        _tmpProfilePictureURL = _cursor.getString(_cursorIndexOfProfilePictureURL);
        final String _tmpContactName;
        _tmpContactName = _cursor.getString(_cursorIndexOfContactName);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final long _tmpLastSeen;
        _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
        final boolean _tmpCreatedByContact;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCreatedByContact);
        _tmpCreatedByContact = _tmp != 0;
        _item = new FriendUser(_tmpPhoneNumber,_tmpJid,_tmpProfilePictureURL,_tmpContactName,_tmpStatus,_tmpLastSeen,_tmpCreatedByContact);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int hasUser(String userJid) {
    // COUNT(*) always yields one row, so the result is the number of matching rows. It is 0 when
    // the jid is unknown or its flag is 0, and above 1 only if several flagged rows share that
    // jid.
    final String _sql = "SELECT COUNT(*) FROM FriendUser WHERE jid == ? AND created_by_contact == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userJid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userJid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // The count is read from column 0 because the result column has no name mapped here. The
      // else branch returns 0 for a cursor with no rows.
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
}
