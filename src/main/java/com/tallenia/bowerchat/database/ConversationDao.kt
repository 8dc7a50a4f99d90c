/*
 * Reads and updates Conversation rows, including the conversation list whose unread counts are
 * computed in SQL from the Message, SubGroupMessage and ChannelMessage tables. Methods returning
 * Completable act only when subscribed, while the plain and Sync methods run on the calling
 * thread, which Room rejects on the main thread because the builder in BowerDatabase does not
 * allow main-thread queries. Lookups by jid use LIKE, which ignores ASCII case and treats % and _
 * as wildcards. Status numbers in the queries are MessageStatus ordinals written by
 * DatabaseConverter.
 */
package com.tallenia.bowerchat.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tallenia.bowerchat.model.room.Conversation

import io.reactivex.Completable
import io.reactivex.Flowable

import java.util.ArrayList

@Dao
interface ConversationDao {
    /**
     * REPLACE deletes any existing row with the same primary key before inserting the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(conversation: Conversation): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSync(conversation: Conversation)

    @Delete
    fun delete(conversation: Conversation)

    /**
     * The unread count comes from a union of per-conversation counts: status-4 Message rows the
     * current user sent, status-1 Message rows from others whose to_users contains jid, status-4
     * and incoming status-1 SubGroupMessage rows, and status-1 ChannelMessage rows from others.
     * UNION drops duplicate (conversation_id, count) pairs. The outer group by keeps one row per
     * conversation, which having keeps only when the count is positive and not smaller than the
     * rows grouped into it; the left join keeps conversations without such a row, with a null
     * count.
     */
    @Query("select * from conversation left outer join (\n" +
            "  SELECT msg_not_seen.*,  coalesce(msg_not_seen.count_for_user, 0) as unread_count_for_user from \n" +
            "  (\n" +
            "    select conversation_id, count(*) as count_for_user\n" +
            "    from ((select * from Message where Message.status = 4 and Message.from_user like :currentUser) \n" +
            "      union (select * from Message where Message.to_users like '%' || jid || '%'\n" +
            "             and Message.from_user not like :currentUser\n" +
            "             and Message.status = 1 )) group by conversation_id\n" +
            "\n" +
            "      union \n" +
            "\n" +
            "      select conversation_id, count(*) as count_for_user\n" +
            "      from (select * from SubGroupMessage \n" +
            "             where SubGroupMessage.root_msg_status = 4 \n" +
            "             and SubGroupMessage.root_msg_from like :currentUser) group by conversation_id\n" +
            "\n" +
            "      union \n" +
            "\n" +
            "      select conversation_id, count(*) as count_for_user\n" +
            "      from (select * from SubGroupMessage \n" +
            "              where SubGroupMessage.root_msg_status =1 \n" +
            "              and SubGroupMessage.root_msg_to_users like '%' || :currentUser || '%' \n" +
            "              and SubGroupMessage.root_msg_from not like :currentUser) group by conversation_id\n" +
            "\n" +
            "      union \n" +
            "\n" +
            "      select conversation_id, count(*) as count_for_user\n" +
            "      from (select * from ChannelMessage \n" +
            "              where ChannelMessage.status =1 \n" +
            "              and ChannelMessage.from_user not like :currentUser) group by conversation_id\n" +
            ") msg_not_seen \n" +
            "group by conversation_id having unread_count_for_user > 0 and unread_count_for_user >= count(*) \n" +
            "    ) unread_counts on Conversation.jid = unread_counts.conversation_id " +
            "where isArchived = 0 \n" +
            "order by Conversation.lastUpdate desc, unread_counts.unread_count_for_user ")
    /**
     * Room re-runs the query and emits a new list whenever any table it reads changes; newest
     * lastUpdate comes first, ties ordered by ascending unread count.
     */
    fun getAllConversation(currentUser: String): Flowable<MutableList<Conversation>>


    @Query("select * from conversation left outer join (\n" +
            "  SELECT msg_not_seen.*,  coalesce(msg_not_seen.count_for_user, 0) as unread_count_for_user from \n" +
            "  (\n" +
            "    select conversation_id, count(*) as count_for_user\n" +
            "    from ((select * from Message where Message.status = 4 and Message.from_user like :currentUser) \n" +
            "      union (select * from Message where Message.to_users like '%' || jid || '%'\n" +
            "             and Message.from_user not like :currentUser\n" +
            "             and Message.status = 1 )) group by conversation_id\n" +
            "\n" +
            "      union \n" +
            "\n" +
            "      select conversation_id, count(*) as count_for_user\n" +
            "      from (select * from SubGroupMessage \n" +
            "             where SubGroupMessage.root_msg_status = 4 \n" +
            "             and SubGroupMessage.root_msg_from like :currentUser) group by conversation_id\n" +
            "\n" +
            "      union \n" +
            "\n" +
            "      select conversation_id, count(*) as count_for_user\n" +
            "      from (select * from SubGroupMessage \n" +
            "              where SubGroupMessage.root_msg_status =1 \n" +
            "              and SubGroupMessage.root_msg_to_users like '%' || :currentUser || '%' \n" +
            "              and SubGroupMessage.root_msg_from not like :currentUser) group by conversation_id\n" +
            "\n" +
            "      union \n" +
            "\n" +
            "      select conversation_id, count(*) as count_for_user\n" +
            "      from (select * from ChannelMessage \n" +
            "              where ChannelMessage.status =1 \n" +
            "              and ChannelMessage.from_user not like :currentUser) group by conversation_id\n" +
            ") msg_not_seen \n" +
            "group by conversation_id having unread_count_for_user > 0 and unread_count_for_user >= count(*) \n" +
            "    ) unread_counts on Conversation.jid = unread_counts.conversation_id " +
            "where isArchived = 0 \n" +
            "order by Conversation.lastUpdate desc, unread_counts.unread_count_for_user ")
    /**
     * Same SQL as getAllConversation, run once on the calling thread; both strings must be changed
     * together.
     */
    fun getAllConversationSync(currentUser: String): MutableList<Conversation>

    /**
     * Emits nothing while no row matches and emits again when the Conversation table changes.
     */
    @Query("select * from conversation where jid like :conversation_id")
    fun getConversation(conversation_id: String): Flowable<Conversation>

    /**
     * Returns null when no conversation matches.
     */
    @Query("select * from conversation where jid like :conversation_id")
    fun getConversationSyncNullable(conversation_id: String): Conversation?

    @Query("select * from conversation where jid like :conversation_id")
    fun getConversationSync(conversation_id: String): Conversation

    /**
     * The list goes through DatabaseConverter.toJson and is compared as one string with the stored
     * usersJid text, so it matches only a stored list whose converted text equals this one,
     * ignoring ASCII case.
     */
    @Query("select * from conversation where usersJid like :usersJid")
    fun getConversation(usersJid: ArrayList<String>): Flowable<Conversation>

    /**
     * Emits the number of matching rows, zero or more, each time the Conversation table changes.
     */
    @Query("select count(jid) from conversation where jid like :conversation_id")
    fun hasConversation(conversation_id: String): Flowable<Int>

    @Query("select count(jid) from conversation where jid like :conversation_id")
    fun hasConversationSync(conversation_id: String): Int

    @Query("update conversation set lastUpdate = :lastUpdate where jid like :conversation_id")
    fun updateLastUpdate(conversation_id: String, lastUpdate: Long): Completable

    /**
     * Writes the composing column added by the 3→4 migration.
     */
    @Query("update conversation set composing = :composing where jid like :conversation_id")
    fun updateComposing(conversation_id: String, composing: String)

    @Query("update conversation set lastUpdate = :lastUpdate where jid like :conversation_id")
    fun updateLastUpdateSync(conversation_id: String, lastUpdate: Long)

    /**
     * Room stores the Boolean as 1 or 0, the values the isArchived filters in getAllConversation
     * and getArchivedConversations test.
     */
    @Query("update conversation set isArchived = :isArchived where jid like :conversation_id")
    fun updateIsArchived(conversation_id: String, isArchived: Boolean)

    @Query("select * from conversation where isArchived = 1 order by lastUpdate desc")
    fun getArchivedConversations(): MutableList<Conversation>

    /**
     * Matches usersJid by substring, so any stored list whose text contains currentUser qualifies,
     * including longer jids that contain it.
     */
    @Query("select * from conversation where isBroadCart = 2 AND usersJid LIKE '%' || :currentUser || '%' ")
    fun getConversationsSync(currentUser: String): MutableList<Conversation>

}
