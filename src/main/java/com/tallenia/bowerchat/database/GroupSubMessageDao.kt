/*
 * Writes and reads SubGroupMessage rows addressed by root_msg_id. Each update changes every row
 * whose root_msg_id matches, so all sub-messages of one root change together, and MessageStatus
 * arguments are stored as ordinals by DatabaseConverter.
 */
package com.tallenia.bowerchat.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tallenia.bowerchat.model.room.LocalGroupSubMessage
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageStatus

@Dao
interface GroupSubMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessageSync(user: LocalGroupSubMessage)

    @Query("update SubGroupMessage set root_msg_status = :status  where root_msg_id like :messageId")
    fun updateStatus(messageId: String, status: MessageStatus)

    @Query("update SubGroupMessage set seen_time = :time where root_msg_id like :messageId")
    fun updateSeenTime(messageId: String, time: Long)

    @Query("update SubGroupMessage set received_time = :time where root_msg_id like :messageId")
    fun updateReceivedTime(messageId: String, time: Long)

    /**
     * Returns null when nothing matches; with several sub-messages under one root, a single row is
     * returned.
     */
    @Query("select * from SubGroupMessage where root_msg_id like :messageId")
    fun getMessageSyncNullable(messageId: String): LocalGroupSubMessage?

    @Query("select count(root_msg_id) from SubGroupMessage where root_msg_id like :messageId")
    fun isGroupMessage(messageId: String): Int

    /**
     * Selects root_msg_status 1 rows sent by the user and returns them as LocalMessage, not
     * LocalGroupSubMessage.
     */
    @Query("select * from SubGroupMessage where root_msg_status = 1 and root_msg_from like :currentUserJid")
    fun getFailedMessages(currentUserJid: String): MutableList<LocalMessage>

    /**
     * The substring test on root_msg_to_users also matches longer jids that contain toUserJid.
     */
    @Query("select * from SubGroupMessage where root_msg_status = 1 and root_msg_from like :currentUserJid and root_msg_to_users like '%' || :toUserJid || '%'")
    fun getFailedMessagesSpecificUser(currentUserJid: String, toUserJid: String): MutableList<LocalMessage>

    @Query("select * from SubGroupMessage where root_msg_id like :rootMessageId")
    fun getSubMessagesSync(rootMessageId: String): MutableList<LocalGroupSubMessage>

}
