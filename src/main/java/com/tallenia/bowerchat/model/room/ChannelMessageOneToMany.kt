/*
 * Room join table that pairs a channel message id with a message id. The two ids together form the
 * primary key, so each pair is stored once. Deleting the parent ChannelMessage row cascades to its
 * pairs.
 */
package com.tallenia.bowerchat.model.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

@Entity(
    tableName = "channel_message_one_to_many",
    primaryKeys = ["channel_message_id", "message_id"],
    indices = [Index(name = "channelMessage_index", value = ["channel_message_id"])],
    foreignKeys = [ForeignKey(
        entity = ChannelMessage::class,
        parentColumns = arrayOf("id"), childColumns = arrayOf("channel_message_id"),
        onDelete = ForeignKey.CASCADE
    )]
)
data class ChannelMessageOneToMany(
    @ColumnInfo(name = "channel_message_id")
    val channelMessageId: MessageId,
    @ColumnInfo(name = "message_id")
    val messageId: MessageId
)
