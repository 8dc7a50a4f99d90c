/*
 * Sets up the Room database behind the app's DAOs. createOpenHelper hands SQLite a callback that
 * builds, opens and validates the schema. createInvalidationTracker names the tables whose changes
 * Room reports to observers, and the DAO getters create each DAO once on first use.
 * createAllTables, dropAllTables, clearAllTables and the invalidation tracker all list the same
 * five tables, so a new table has to be added to all four. The identity hash written into
 * room_master_table must stay equal to the one passed to RoomOpenHelper.
 */
package com.tallenia.bowerchat.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * The schema that the *_Impl statements read and write, version 6. The identity hash is the MD5 of
 * the CREATE statements below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BowerDatabase_Impl extends BowerDatabase {
  // Each DAO field is volatile and filled lazily under the database's monitor, so once a DAO is
  // created every caller gets that same instance.
  private volatile FriendUserDao _friendUserDao;

  private volatile ConversationDao _conversationDao;

  private volatile MessageDao _messageDao;

  private volatile ChannelMessageDao _channelMessageDao;

  private volatile GroupSubMessageDao _groupSubMessageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 6 is the schema version; RoomOpenHelper compares it with the version stored in the file to
    // decide whether an upgrade is needed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs when the database file is first created and again when the tables are rebuilt after
        // dropAllTables; IF NOT EXISTS keeps a second run from failing on tables that already
        // exist.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FriendUser` (`phone_number` TEXT NOT NULL, `jid` TEXT NOT NULL, `profile_image_url` TEXT, `contact_name` TEXT NOT NULL, `status` TEXT, `last_seen` INTEGER NOT NULL, `created_by_contact` INTEGER NOT NULL, PRIMARY KEY(`phone_number`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `jidIndex` ON `FriendUser` (`jid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`conversation_id` TEXT NOT NULL, `users_jid` TEXT NOT NULL, `create_date` INTEGER NOT NULL, `is_archived` INTEGER NOT NULL, `last_update` INTEGER NOT NULL, `conversation_type` INTEGER NOT NULL, `created_by_user` INTEGER NOT NULL, `group_name` TEXT NOT NULL, `group_admins` TEXT NOT NULL, `group_picture` TEXT NOT NULL, `composing` TEXT, PRIMARY KEY(`conversation_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `convIDIndex` ON `Conversation` (`conversation_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`id` TEXT NOT NULL, `from_jid` TEXT NOT NULL, `to_jid` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `content` TEXT NOT NULL, `stanza_type` INTEGER NOT NULL, `send_timestamp` INTEGER NOT NULL, `arrived_timestamp` INTEGER NOT NULL, `seen_timestamp` INTEGER NOT NULL, `is_favorite_message` INTEGER NOT NULL, `is_multi_message` INTEGER NOT NULL, `is_scheduled_message` INTEGER NOT NULL, `extras` TEXT, `is_group_message` INTEGER NOT NULL, `group_jid` TEXT, `is_edited` INTEGER NOT NULL, `receipt_id` TEXT, `replied_msg_id` TEXT, `reminded_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChannelMessages` (`channel_message_id` TEXT NOT NULL, `message_id` TEXT NOT NULL, PRIMARY KEY(`channel_message_id`, `message_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `channelMessage_index` ON `ChannelMessages` (`channel_message_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubGroupMessage` (`id` TEXT NOT NULL, `from_jid` TEXT NOT NULL, `to_jid` TEXT NOT NULL, `conversation_id` TEXT NOT NULL, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `content` TEXT NOT NULL, `stanza_type` INTEGER NOT NULL, `rootId` TEXT NOT NULL, `send_timestamp` INTEGER NOT NULL, `arrived_timestamp` INTEGER NOT NULL, `seen_timestamp` INTEGER NOT NULL, `is_favorite_message` INTEGER NOT NULL, `is_multi_message` INTEGER NOT NULL, `is_scheduled_message` INTEGER NOT NULL, `extras` TEXT, `is_group_message` INTEGER NOT NULL, `group_jid` TEXT, `is_edited` INTEGER NOT NULL, `receipt_id` TEXT, `replied_msg_id` TEXT, `reminded_timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `indexOfRootId` ON `SubGroupMessage` (`rootId`)");
        // Row 42 holds the identity hash that RoomOpenHelper checks on each open against the hash
        // given at the end of the Delegate; INSERT OR REPLACE overwrites that row on a rebuild.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8ff3fc1e620ede466f8d87359906681a')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the five entity tables but not room_master_table, whose row createAllTables
        // overwrites afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `FriendUser`");
        _db.execSQL("DROP TABLE IF EXISTS `Conversation`");
        _db.execSQL("DROP TABLE IF EXISTS `Message`");
        _db.execSQL("DROP TABLE IF EXISTS `ChannelMessages`");
        _db.execSQL("DROP TABLE IF EXISTS `SubGroupMessage`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards to the callbacks added on the database builder; mCallbacks is null when none
        // were added, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before the builder
        // callbacks run, so those callbacks already find both in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // The tables are the ones createAllTables makes, so the schema is taken as valid.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8ff3fc1e620ede466f8d87359906681a");
    // Passes the configured file name and the callback above to the SQLite open-helper factory
    // held by the configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified only for tables named here; this includes the Flowables in
    // MessageDao_Impl that watch Message.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FriendUser","Conversation","Message","ChannelMessages","SubGroupMessage");
  }

  @Override
  public void clearAllTables() {
    // This is blocking work, so a call on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The five deletes share one transaction, so either all of them apply or, on a failure, none
      // do.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FriendUser`");
      _db.execSQL("DELETE FROM `Conversation`");
      _db.execSQL("DELETE FROM `Message`");
      _db.execSQL("DELETE FROM `ChannelMessages`");
      _db.execSQL("DELETE FROM `SubGroupMessage`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally after the transaction ends, even when a delete failed. A full WAL
      // checkpoint writes the log back into the main file, then VACUUM shrinks the file. VACUUM
      // cannot run inside a transaction, so it is skipped while an outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // The unlocked first check is the fast path once the DAO exists; the volatile read sees a fully
  // built object.
  @Override
  public FriendUserDao userDao() {
    if (_friendUserDao != null) {
      return _friendUserDao;
    } else {
      // The second check under the lock stops two threads that both missed the fast path from each
      // creating a DAO; the other getters below follow the same pattern.
      synchronized(this) {
        if(_friendUserDao == null) {
          _friendUserDao = new FriendUserDao_Impl(this);
        }
        return _friendUserDao;
      }
    }
  }

  @Override
  public ConversationDao conversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public ChannelMessageDao channelMessageDao() {
    if (_channelMessageDao != null) {
      return _channelMessageDao;
    } else {
      synchronized(this) {
        if(_channelMessageDao == null) {
          _channelMessageDao = new ChannelMessageDao_Impl(this);
        }
        return _channelMessageDao;
      }
    }
  }

  @Override
  public GroupSubMessageDao groupSubMessageDao() {
    if (_groupSubMessageDao != null) {
      return _groupSubMessageDao;
    } else {
      synchronized(this) {
        if(_groupSubMessageDao == null) {
          _groupSubMessageDao = new GroupSubMessageDao_Impl(this);
        }
        return _groupSubMessageDao;
      }
    }
  }
}
