/*
 * Room entity for the child rows of a group message. rootId links each row to its parent
 * GroupMessage row, that column is indexed for lookups by parent, and deleting the parent cascades
 * to its sub-messages. No field besides rootId is added. Every other constructor argument is
 * forwarded unchanged to LocalMessage, whose optional isEdited, receiptId and repliedMsgId keep
 * their defaults. The stts values of such rows are what getSubMessageStatus folds into one status.
 */
package com.tallenia.bowerchat.model.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType

@Entity(
    tableName = "group_submessage",
    indices = [Index(name = "indexOfRootId", value = ["rootId"])],
    foreignKeys = [ForeignKey(
        entity = GroupMessage::class,
        parentColumns = arrayOf("id"),
        childColumns = arrayOf("rootId")
        , onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Passes everything on to LocalMessage.
 */
class LocalGroupSubMessage(
    @ColumnInfo(name = "rootId")
    var rootId: MessageId,
    id: MessageId,
    fromId: JID,
    toId: JID,
    conversationId: JID,
    messageTimeStamp: Long,
    arrivedTimeStamp: Long,
    seenTimeStamp: Long,
    stts: MessageStatus,
    type: MessageType,
    content: String,
    stanzaType: StanzaType,
    isFavoriteMessage: Boolean,
    isMultiMessage: Boolean,
    isScheduledMessage: Boolean,
    extras: String?,
    isGroupMessage: Boolean,
    groupJID: String?,
    remindedTimeStamp: Long
) :
    LocalMessage(
        id = id,
        fromId = fromId,
        toId = toId,
        conversationId = conversationId,
        messageTimeStamp = messageTimeStamp,
        arrivedTimeStamp = arrivedTimeStamp,
        seenTimeStamp = seenTimeStamp,
        stts = stts,
        type = type,
        content = content,
        stanzaType = stanzaType,
        isFavoriteMessage = isFavoriteMessage,
        isMultiMessage = isMultiMessage,
        isScheduledMessage = isScheduledMessage,
        extras =                     extras,
        isGroupMessage = isGroupMessage,
        groupJID =       groupJID,
        remindedTimeStamp = remindedTimeStamp
    )
