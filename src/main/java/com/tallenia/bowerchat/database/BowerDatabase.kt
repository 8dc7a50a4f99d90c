/*
 * Declares the Room database that holds five entity tables, hands out one DAO per table and
 * carries the schema migrations from version 1 up to version 6. getInstance builds the database
 * once with all migrations registered and caches it in INSTANCE, so the DAOs used elsewhere share
 * one database object. Each migration only adds columns with ALTER TABLE, and the multi-step ones
 * repeat, in order, the statements of the single steps they span. DatabaseConverter is attached
 * here, so the enum and list fields of every entity pass through it.
 */
package com.tallenia.bowerchat.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.tallenia.bowerchat.model.room.ChannelMessageOneToMany
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalGroupSubMessage
import com.tallenia.bowerchat.model.room.LocalMessage

/**
 * Room compares this version with the one stored in the file and runs migrations when the file is
 * older. Changing an entity's columns requires raising it together with a new migration; an older
 * file with no migration path to it is wiped by the destructive fallback in getInstance.
 */
@Database(entities = arrayOf(FriendUser::class, Conversation::class, LocalMessage::class, ChannelMessageOneToMany::class, LocalGroupSubMessage::class), version = 6)
@TypeConverters(DatabaseConverter::class)
 abstract class BowerDatabase : RoomDatabase() {

    /**
     * Room generates the implementation of each abstract accessor, one DAO per entity table.
     */
    abstract fun userDao(): FriendUserDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun channelMessageDao(): ChannelMessageDao
    abstract fun groupSubMessageDao(): GroupSubMessageDao

    companion object {

        /**
         * Version 2 adds the nullable receipt_id column to Message, which MessageDao later uses to
         * match delivery receipts.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN receipt_id TEXT")
            }
        }
        /**
         * An empty migration still counts as a path, so Room only raises the stored version to 3.
         */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // No schema changes in this step
            }
        }

        /**
         * Multi-step migrations exist because Room, when upgrading, picks at each step the
         * registered migration whose end version lies furthest toward the target; a version-1 file
         * opened at version 6 runs only MIGRATION_1_6.
         */
        val MIGRATION_1_3: Migration = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // No schema changes in this step
            }
        }

        /**
         * Version 4 adds the nullable composing column to Conversation, written by
         * ConversationDao.updateComposing.
         */
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
            }
        }

        val MIGRATION_2_4: Migration = object : Migration(2, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
            }
        }
        /**
         * Runs the statements of 1→2 and then 3→4, since 2→3 changes nothing.
         */
        val MIGRATION_1_4: Migration = object : Migration(1, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN receipt_id TEXT")
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
            }
        }


        /**
         * Version 5 adds the nullable replied_msg_id column to both Message and SubGroupMessage.
         */
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")

            }
        }

        /**
         * Adds the composing column of step 3→4, then the two replied_msg_id columns of step 4→5.
         */
        val MIGRATION_3_5: Migration = object : Migration(3, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")
            }
        }

        val MIGRATION_2_5: Migration = object : Migration(2, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")
            }
        }
        /**
         * Replays 1→2, 3→4 and 4→5 in order; each column may be added only once per table, or
         * SQLite rejects the statement.
         */
        val MIGRATION_1_5: Migration = object : Migration(1, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN receipt_id TEXT")
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")
            }
        }

        /**
         * Version 6 adds reminded_timestamp. SQLite accepts a NOT NULL column in ALTER TABLE only
         * with a non-null default, so existing rows get -1, which MessageDao treats as no reminder
         * set.
         */
        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
            }
        }

        val MIGRATION_4_6: Migration = object : Migration(4, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
            }
        }
        /**
         * Steps 3→4, 4→5 and 5→6 in that order.
         */
        val MIGRATION_3_6: Migration = object : Migration(3, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
            }
        }
        val MIGRATION_2_6: Migration = object : Migration(2, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
            }
        }
        /**
         * Every column addition from 1→2 through 5→6; this is the path Room takes for any
         * version-1 file.
         */
        val MIGRATION_1_6: Migration = object : Migration(1, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN receipt_id TEXT")
                database.execSQL("ALTER TABLE Conversation " + " ADD COLUMN composing TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN replied_msg_id TEXT")
                database.execSQL("ALTER TABLE Message " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
                database.execSQL("ALTER TABLE SubGroupMessage " + " ADD COLUMN reminded_timestamp BIGINT NOT NULL default -1")
            }
        }
        /**
         * Filled by the first getInstance call; later calls return this object instead of building
         * another.
         */
        var INSTANCE: BowerDatabase? = null

        /**
         * Only the context passed on the first call is used; later calls ignore it.
         */
        fun getInstance(context: Context): BowerDatabase? {
            if (INSTANCE == null) {
                // fallbackToDestructiveMigration makes Room drop and recreate all tables, losing
                // their rows, when no chain of the registered migrations leads from the stored
                // version to 6.
                INSTANCE = Room.databaseBuilder(context, BowerDatabase::class.java, "bower_database.db").fallbackToDestructiveMigration().addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_1_3, MIGRATION_3_4, MIGRATION_2_4, MIGRATION_1_4, MIGRATION_4_5, MIGRATION_3_5, MIGRATION_2_5, MIGRATION_1_5, MIGRATION_5_6, MIGRATION_4_6, MIGRATION_3_6, MIGRATION_2_6, MIGRATION_1_6).build()
            }
            return INSTANCE
        }
    }
}
