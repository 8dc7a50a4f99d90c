/*
 * Reads and writes ChannelMessage rows; lookups by id use LIKE, so they ignore ASCII case and
 * treat % and _ in the argument as wildcards.
 */
package com.tallenia.bowerchat.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tallenia.bowerchat.model.room.ChannelMessageOneToMany

@Dao
interface ChannelMessageDao {
    @Query("select * from ChannelMessage where channel_message_id = :channel_message_id")
    fun getChannelSubmessages(channel_message_id: String): MutableList<ChannelMessageOneToMany>

    /**
     * Returns a count rather than a boolean, and matching rows whose channel_message_id is NULL
     * are not counted.
     */
    @Query("select count(channel_message_id) from ChannelMessage where id like :message_id")
    fun hasRootMessage(message_id: String): Int

    @Query("select * from ChannelMessage where id like :message_id")
    fun getRootMessageId(message_id: String): ChannelMessageOneToMany

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChannelMessage(channelMessage: ChannelMessageOneToMany)
}
