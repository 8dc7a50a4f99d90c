/*
 * Reads and writes Message rows for chat history, delivery state, favorites, media, reminders and
 * scheduled messages. Most history queries skip rows flagged is_hide, is_edited_msg or is_hide_msg
 * and order by last_edit_time descending, where SQLite puts NULL times last. Status literals are
 * MessageStatus ordinals from DatabaseConverter, and reminded_timestamp uses -1 for no reminder,
 * the value the 5→6 migration gives existing rows. Id lookups use LIKE, which ignores ASCII case
 * and treats % and _ as wildcards.
 */
package com.tallenia.bowerchat.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageStatus

import io.reactivex.Completable
import io.reactivex.Flowable

import java.util.ArrayList

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(user: LocalMessage): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessageSync(user: LocalMessage)

    /**
     * Pages backwards: up to limit rows at or before time, newest first. The bound is inclusive,
     * so passing the oldest returned last_edit_time as the next time returns that row again, and
     * NULL-time rows pass the filter in every page. Example: times 50, 40 and 30 with time 40 and
     * limit 2 give 40 and 30.
     */
    @Query("select * from Message where conversation_id like :conversation_id and (last_edit_time <= :time or last_edit_time is NULL) " +
            "and is_hide = 0 and is_sos = 0 and is_group_call = 0 and is_hide_msg = 0 and is_edited_msg = 0 order by last_edit_time desc limit :limit")
    fun getMessagesBefore(conversation_id: String, time: Long, limit: Int): MutableList<LocalMessage>

    /**
     * Unbounded counterpart: every visible row at or after time plus the NULL-time rows, newest
     * first.
     */
    @Query("select * from Message where conversation_id like :conversation_id and (last_edit_time >= :time or last_edit_time is NULL) " +
            "and is_hide = 0 and is_sos = 0 and is_group_call = 0 and is_hide_msg = 0 and is_edited_msg = 0 order by last_edit_time desc")
    fun getMessagesAfter(conversation_id: String, time: Long): MutableList<LocalMessage>

    @Query("select * from Message where conversation_id like :conversation_id and status not in (5) and is_hide = 0 and is_edited_msg = 0 and (last_edit_time <= :currentTime or last_edit_time is NULL) and is_hide_msg = 0 order by last_edit_time desc limit 1")
    fun getLastMessageSync(currentTime: Long, conversation_id: String): LocalMessage

    /**
     * Like getLastMessageSync but only rows sent by or to jid; to_users is compared as a whole, so
     * without wildcards in jid it must equal jid, ignoring ASCII case. Returns null when no row
     * qualifies.
     */
    @Query("select * from Message where conversation_id like :conversation_id and is_hide = 0 and is_edited_msg = 0 and (last_edit_time <= :currentTime or last_edit_time is NULL) and is_hide_msg = 0 and (from_user like :jid OR to_users like :jid) and status not in (5) order by last_edit_time desc limit 1")
    fun getLastMessageCanBeShownSync(currentTime: Long, conversation_id: String, jid: String): LocalMessage?

    /**
     * Counts rows not yet SEEN (status 3) from other users whose receiver_seen_time is still -1.
     */
    @Query("select count(*) from Message where conversation_id like :conversation_id and (last_edit_time <= :currentTime or last_edit_time is NULL) and status != 3 and from_user not like :current_user and is_hide = 0 and is_edited_msg = 0 and is_hide_msg = 0 and receiver_seen_time = '-1'")
    fun getUnreadMessagesSync(conversation_id: String, current_user: String, currentTime: Long): Int

    /**
     * Counts conversations, not messages, that hold at least one such row, with no time bound.
     */
    @Query("select count(distinct conversation_id) from Message where status != 3 and from_user not like :current_user and is_hide = 0 and is_edited_msg = 0 and is_hide_msg = 0 and receiver_seen_time = '-1'")
    fun getUnreadMessagesConversationCount(current_user: String): Int

    /**
     * Used as an existence check; with wildcards in the argument it can count several ids.
     */
    @Query("select count(id) from Message where id like :messageId")
    fun getMessageCountSync(messageId: String): Int

    @Query("select * from Message where conversation_id like :conversation_id and is_hide = 0 and is_edited_msg = 0 and is_favorite = 1 and is_hide_msg = 0 and status not in (5) order by last_edit_time desc")
    fun getFavoriteMessages(conversation_id: String): MutableList<LocalMessage>

    /**
     * Unordered; Room emits the full list again each time the Message table changes.
     */
    @Query("select * from Message where conversation_id like :conversation_id")
    fun getAllMessages(conversation_id: String): Flowable<MutableList<LocalMessage>>

    @Query("select * from Message where conversation_id like :conversation_id order by last_edit_time desc")
    fun getAllMessagesSync(conversation_id: String): List<LocalMessage>

    @Query("select * from Message where conversation_id like :conversation_id order by last_edit_time desc limit :limit")
    fun getAllMessagesSyncWithLimit(conversation_id: String, limit: Int): MutableList<LocalMessage>

    /**
     * Strictly later than timestamp. A row exactly at timestamp falls into
     * getPastRemindedMessages, and rows at -1 (no reminder) are in neither query.
     */
    @Query("select * from Message where reminded_timestamp > :timestamp order by reminded_timestamp desc")
    fun getFutureRemindedMessages(timestamp: Long): MutableList<LocalMessage>

    /**
     * Ordered by last_edit_time rather than by reminder time.
     */
    @Query("select * from Message where reminded_timestamp != -1 order by last_edit_time desc")
    fun getAllRemindedMessages(): MutableList<LocalMessage>

    /**
     * The != -1 test is needed because the -1 sentinel is below any non-negative timestamp and
     * would otherwise always count as past.
     */
    @Query("select * from Message where reminded_timestamp != -1 and reminded_timestamp <= :timestamp order by reminded_timestamp desc")
    fun getPastRemindedMessages(timestamp: Long): MutableList<LocalMessage>

    /**
     * to_users must equal current_user_jid as a whole, ignoring ASCII case, and every row not at
     * status 3 counts, hidden ones included.
     */
    @Query("select * from Message where conversation_id like :conversation_id and to_users like :current_user_jid and status != 3")
    fun getAllUnreadMessages(current_user_jid: String, conversation_id: String): MutableList<LocalMessage>

    @Query("select * from Message where status in (4) and from_user like :currentUserJid")
    fun getFailedMessages(currentUserJid: String): MutableList<LocalMessage>

    @Query("select * from Message where status = 4 and from_user like :currentUserJid and to_users like '%' || :toUserJid || '%'")
    fun getFailedMessagesSpecificUser(currentUserJid: String, toUserJid: String): MutableList<LocalMessage>

    /**
     * At most three scheduled rows from fromJid that are not at status 4, newest received first.
     */
    @Query("select * from Message where status != 4 and from_user LIKE :fromJid and is_scheduled = 1 order by received_time desc LIMIT 3")
    fun getUserAssistantMessages(fromJid: String): MutableList<LocalMessage>

    @Query("select * from Message where conversation_id LIKE :groupJid and status = 0 and is_scheduled = 1 and received_time >= :timestamp order by received_time desc")
    fun getAssistantMessagesByTimesFromGroup(groupJid: String, timestamp: Long): MutableList<LocalMessage>

    /**
     * Both enums become ordinals; LIKE compares their text, so every row stored with status_old's
     * ordinal changes to status_new in one statement.
     */
    @Query("update Message set status = :status_new where status like :status_old")
    fun updateAllStatuses(status_new: MessageStatus, status_old: MessageStatus)

    /**
     * Deletes by conversation id through LIKE, whereas the overload below deletes the passed
     * objects by primary key.
     */
    @Query("delete from Message where conversation_id like :conversation_id")
    fun deleteMessages(conversation_id: String)

    @Delete
    fun deleteMessage(item: LocalMessage)

    @Delete
    fun deleteMessages(items: ArrayList<LocalMessage>)

    @Query("select * from Message where id like :messageId")
    fun getMessage(messageId: String): Flowable<LocalMessage>

    @Query("select * from Message where media_file_path not NULL and conversation_id like :conversationId and  sender_deleted = 0 order by last_edit_time desc")
    fun getMediaMessages(conversationId: String): MutableList<LocalMessage>

    /**
     * Same query as getMessage; emits nothing while no row matches.
     */
    @Query("select * from Message where id like :messageId")
    fun getMessageNullable(messageId: String): Flowable<LocalMessage>

    @Query("select * from Message where id like :messageId")
    fun getMessageSyncNullable(messageId: String): LocalMessage

    @Query("select * from Message where id like :messageId")
    fun getMessageSync(messageId: String): LocalMessage

    @Query("update Message set status = :status where id like :messageId")
    fun updateStatus(messageId: String, status: MessageStatus)

    @Query("select * from Message where is_favorite = 1 order by last_edit_time desc ")
    fun getAllFavoriteMessages(): MutableList<LocalMessage>

    @Query("update Message set seen_time = :time where id like :messageId")
    fun updateSeenTime(messageId: String, time: Long)

    /**
     * The LIKE test keeps paths ending with path, ignoring ASCII case, and the SUBSTR test then
     * requires an exact, case-sensitive suffix. Example: path a.jpg against /x/a.jpg gives start 8
     * - 5 + 1 = 4 and suffix a.jpg. Rows whose media_cloud_path is 'url_not_available' are kept
     * only when sender_deleted = 1.
     */
    @Query("select * from Message where media_file_path LIKE '%' || :path AND (SUBSTR(media_file_path,LENGTH(media_file_path)-LENGTH(:path)+1) = :path) AND  (conversation_id like :conversationId) AND ((media_cloud_path LIKE 'url_not_available' AND sender_deleted = 1) OR media_cloud_path not LIKE 'url_not_available')")
    fun findMessageWithFile(conversationId: String, path: String): MutableList<LocalMessage>

    @Query("update Message set delivery_time = :time, status = :status where id like :id")
    fun updateDeliveryStatusAndTimeWithId(id: String, status: MessageStatus, time: Long)

    /**
     * Matches the receipt_id column added by migration 1→2; a row whose receipt_id is NULL never
     * matches, so updateReceiptId must run first for a message to be updated here.
     */
    @Query("update Message set delivery_time = :time, status = :status where receipt_id like :receiptId")
    fun updateDeliveryStatusAndTimeWithReceiptId(receiptId: String, status: MessageStatus, time: Long)

    @Query("select * from Message where receipt_id like :receiptId")
    fun getMessageSyncWithReceiptId(receiptId: String): LocalMessage

    @Query("update Message set receipt_id = :receiptId where id like :messageId")
    fun updateReceiptId(messageId: String, receiptId: String)

    /**
     * Substring match on from_user or to_users, so longer jids that contain fromJid also match.
     */
    @Query("select * from Message where Message.conversation_id like :conversation_id AND (Message.from_user LIKE '%' || :fromJid || '%' OR Message.to_users LIKE '%' || :fromJid || '%')")
    fun getUserAssistantMessagesConversations(fromJid: String, conversation_id: String): MutableList<LocalMessage>

    /**
     * Restores the -1 sentinel, which takes the message out of the future, past and all-reminder
     * queries.
     */
    @Query("update Message set reminded_timestamp = '-1' where id like :messageId")
    fun setMessagesRemindDeleted(messageId:String)

    @Query("update Message set reminded_timestamp = :remindTime where id like :messageId")
    fun setMessagesRemindTime(messageId:String,remindTime: Long)

    /**
     * Room stores the Boolean as 1 or 0, the values the is_scheduled = 1 filters of the assistant
     * queries test.
     */
    @Query("update Message set is_scheduled = :isScheduled where id like :messageId")
    fun updateIsscheduled(messageId:String,isScheduled: Boolean)


}
