/*
 * Room entity for the messages table. Each row belongs to a Conversation through message_chat_id,
 * and deleting the conversation deletes its messages. Two indices cover lookups by type and
 * timestamp, one of them scoped to a chat id. The file also holds Moshi extension functions for
 * media extras. The class carries in-memory @Ignore fields, an in-place copy from MessageDoc, a
 * short constructor for incoming messages, predicates that group the plain, forwarded and
 * reforwarded variants of each file type, and a fold of group sub-message statuses into one.
 */
package com.tallenia.bowerchat.model.room

import android.text.TextUtils
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.squareup.moshi.Moshi
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageStatus.STATUS_ARRIVED
import com.tallenia.bowerchat.network.xmpp.MessageStatus.STATUS_DELIVERED
import com.tallenia.bowerchat.network.xmpp.MessageStatus.STATUS_PENDING
import com.tallenia.bowerchat.network.xmpp.MessageStatus.STATUS_READ
import com.tallenia.bowerchat.network.xmpp.MessageStatus.STATUS_SEEN
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.network.xmpp.document.DocumentFileExtra
import com.tallenia.bowerchat.network.xmpp.image.ImageFilesExtra
import com.tallenia.bowerchat.network.xmpp.video.VideoFileExtra

/**
 * A new Moshi instance is built on each call. A JSON null literal gives null, while malformed
 * input makes Moshi throw.
 */
fun String.toDocumentFile(): DocumentFileExtra? {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(DocumentFileExtra::class.java).fromJson(this)

}

fun DocumentFileExtra.toJson(): String {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(DocumentFileExtra::class.java).toJson(this)
}

fun ImageFilesExtra.toJson(): String {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(ImageFilesExtra::class.java).toJson(this)
}

fun String.toImageFilesExtra(): ImageFilesExtra? {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(ImageFilesExtra::class.java).fromJson(this)

}

fun String.toVideoFileExtra(): VideoFileExtra? {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(VideoFileExtra::class.java).fromJson(this)

}


fun VideoFileExtra.toJson(): String {
    val moshi = Moshi.Builder().build()
    return moshi.adapter(VideoFileExtra::class.java).toJson(this)
}


/**
 * The chat index leads with message_chat_id, so queries filtered by chat and type and ordered by
 * time can use it.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(
        entity = Conversation::class,
        parentColumns = ["id"],
        childColumns = ["message_chat_id"],
            onDelete = ForeignKey.CASCADE
    )],
    indices = [
        Index(name = "TimeStampIndex", value = ["type", "messageTimeStamp"]),
        Index(
            name = "ChatId_timestamp_Index",
            value = ["message_chat_id", "type", "messageTimeStamp"]
        )
    ]
)
/**
 * The id is not generated, so each caller must supply a unique one.
 */
open class LocalMessage(
    @PrimaryKey(autoGenerate = false)
    var id: MessageId, // UUID

    @ColumnInfo(name = "from_id")
    var fromId: String,

    @ColumnInfo(name = "to_id") // if incoming via chat.
    // conversation id/jid
    // if Its group, then the sender is to_id
    // if its OutGoing, the group is to_id
    // if its Channel:
    // 1- if its incoming: senderId
    // 2- if its OutGoing: channeld
    var toId: String, // `jid1@domain` ,`jid2@domain`


    // this should be conversation.id or JID...
    @ColumnInfo(name = "message_chat_id")
    var conversationId: JID, // `jid1@domain` ,`conversation.id`

    // Read/delivered Timestamp of in OutGoing Message
    // arrived timestamp for incoming message
    @ColumnInfo(name = "messageTimeStamp")
    var messageTimeStamp: Long,

    // when it arrived to your device? (sor Channels: when server sent to you)
    @ColumnInfo(name = "arrived_timestamp")
    var arrivedTimeStamp: Long,

    // Seen timestamp of a message (for Channel and Normal)
    @ColumnInfo(name = "seen_timestamp")
    var seenTimeStamp: Long,

    // if its channel message, then the status does not matter ?
    @ColumnInfo(name = "stts")
    var stts: MessageStatus,

    @ColumnInfo(name = "type")
    var type: MessageType, // Incoming, OutGoing

    @ColumnInfo(name = "content")
    var content: String, // Could be a JSON Object if type is FILE

    @ColumnInfo(name = "st")
    var stanzaType: StanzaType, // Normal(chat), Channel

    @ColumnInfo(name = "un_read")
    var isFavoriteMessage: Boolean, // more attention

    @ColumnInfo(name = "isMultiSelect")
    var isMultiMessage: Boolean,

    @ColumnInfo(name = "isScheduled_message")
    var isScheduledMessage: Boolean,

    @ColumnInfo(name = "extra_body")
    var extras: String?, // used for ReForward, Forward

    @ColumnInfo(name = "isGroupChatMessage")
    var isGroupChatMessage: Boolean,

    @ColumnInfo(name = "groupJid")
    var groupJid: String?,

    @Ignore
    var isChannelMessage: Boolean = false,
    @Ignore
    var chatMessageReference: String?,

    @ColumnInfo(name = "remindedTimeStamp")
    var remindedTimeStamp: Long?
) {

    // Overwrites every column field in place and returns this, so the call can be chained. The
    // location lists and listOfChannelsId are left untouched.
    fun fromMessageDoc(messageDocument: MessageDoc, selected: Boolean?): LocalMessage {
        this.id = messageDocument.id
        this.fromId = messageDocument.fromId
        this.toId = messageDocument.toId
        this.conversationId = messageDocument.conversationId
        this.messageTimeStamp = messageDocument.messageTimeStamp
        this.arrivedTimeStamp = messageDocument.arrivedTimeStamp
        this.seenTimeStamp = messageDocument.seenTimeStamp
        this.stts = messageDocument.stts
        this.type = messageDocument.type
        this.content = messageDocument.content
        this.stanzaType = messageDocument.stanzaType
        this.isFavoriteMessage = messageDocument.isFavoriteMessage
        this.isMultiMessage = messageDocument.isMultiMessage
        this.isScheduledMessage = messageDocument.isScheduledMessage
        this.extras = messageDocument.extras
        this.isGroupChatMessage = messageDocument.isGroupChatMessage
        this.groupJid = messageDocument.groupJid
        this.remindedTimeStamp = messageDocument.remindedTimeStamp
        this.isChannelMessage = messageDocument.isChannelMessage
        this.chatMessageReference = messageDocument.chatMessageReference
        this.isSelected = selected
        return this
    }

    // Kept only in memory and filled by the single-string setTimeToPendingFile.
    @Ignore
    private var imageLocations: ArrayList<String>? = null

    // Unlike imageLocations, this list is a persisted column, filled by the list overload of
    // setTimeToPendingFile.
    @ColumnInfo(name = "chatDocumentLocations")
    private var documentLocations: ArrayList<String>? = null

    @Ignore
    private var listOfChannelsId: ArrayList<MessageId>? = null
    // isSelected important multi select only
    @Ignore
    var isSelected: Boolean? = null

    // Shortcut for an incoming message. toId is empty, all three timestamps equal sendTime, extras
    // is "" and remindedTimeStamp is -1. The group flag is true only for a non-empty groupJid, so
    // both null and "" give false.
    @Ignore
    constructor(
        senderId: String,
        contacId: JID,
        messageId: String,
        messageBody: String,
        status: MessageStatus,
        statusType: StanzaType,
        sendTime: Long
        , groupJid: String?
    ) : this(
        id = messageId,
        fromId = senderId,
        toId = "",
        conversationId = contacId,
        messageTimeStamp = sendTime,
        arrivedTimeStamp = sendTime,
        seenTimeStamp = sendTime,
        stts = status,
        type = MessageType.INCOMMING,
        content = messageBody,
        stanzaType = statusType,
        isFavoriteMessage = false,
        isMultiMessage = false,
        isScheduledMessage = false,
        extras = "",
        isGroupChatMessage = groupJid != null && groupJid.isNotEmpty(),
        groupJid = groupJid,
        chatMessageReference = null,
        remindedTimeStamp = -1
    )


    // The text omits remindedTimeStamp, isSelected and the location lists.
    override fun toString(): String {
        return "LocalMessage(id='$id', fromId='$fromId', toId='$toId', conversationId='$conversationId', messageTimeStamp=$messageTimeStamp, arrivedTimeStamp=$arrivedTimeStamp, seenTimeStamp=$seenTimeStamp, stts=$stts, type=$type, content='$content', stanzaType=$stanzaType, isFavoriteMessage=$isFavoriteMessage, isMultiMessage=$isMultiMessage, isScheduledMessage=$isScheduledMessage, extras=$extras, isGroupChatMessage=$isGroupChatMessage, groupJid=$groupJid, chatMessageReference=$chatMessageReference)"
    }

    // Matches when fromId is the phone number itself, or the number followed by "@": fromId
    // "12345@host" matches phoneNumber "12345" but not "123".
    fun isFrom(accountUser: AccountUser): Boolean {
        return this.fromId == accountUser.phoneNumber ||
                this.fromId.startsWith(accountUser.phoneNumber + "@")
    }

    // Returns the raw stored status with no adjustment.
    @Ignore
    fun getStatus(): MessageStatus {
        return stts
    }

    // Both overloads set the timestamp to Constants.PendingMessageTime. This one stores the list
    // as the persisted document locations.
    fun setTimeToPendingFile(files: ArrayList<String>) {
        messageTimeStamp = Constants.PendingMessageTime
        documentLocations = files
    }

    // Wraps the single path into the in-memory image list.
    fun setTimeToPendingFile(files: String) {
        messageTimeStamp = Constants.PendingMessageTime
        imageLocations = arrayListOf(files)
    }

    // Only the timestamp changes; no locations are recorded.
    fun startPendingFile() {
        messageTimeStamp = Constants.PendingMessageTime
    }


    // True only when content parses and has a "mapMessage" key. Empty content and parse failures
    // both give false.
    fun isMapLocation(): Boolean {
        if (!TextUtils.isEmpty(content)) {
            try {
                if (Json.parse(content!!).asJsonObject.has("mapMessage")) {
                    return true
                }
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    // Each of these file predicates accepts three members of one family: the plain, forwarded and
    // reforwarded type.
    fun isVoiceMessage(): Boolean {
        return when (type) {
            MessageType.FILE_VOICE -> {
                true
            }
            MessageType.FORWARDED_FILE_VOICE -> {
                true
            }
            MessageType.REFORWARDED_FILE_VOICE -> {
                true
            }
            else -> {
                false
            }
        }
    }

    fun isDocumentFile(): Boolean {
        return when (type) {
            MessageType.FILE_DOCUMENT -> {
                true
            }
            MessageType.FORWARDED_FILE_DOCUMENT -> {
                true
            }
            MessageType.REFORWARDED_FILE_DOCUMENT -> {
                true
            }
            else -> {
                false
            }
        }
    }

    fun isVCardFile(): Boolean {
        return when (type) {
            MessageType.FILE_VCARD -> {
                true
            }
            MessageType.FORWARDED_FILE_VCARD -> {
                true
            }
            MessageType.REFORWARDED_FILE_VCARD -> {
                true
            }
            else -> {
                false
            }
        }
    }

    fun isImageFile(): Boolean {
        return when (type) {
            MessageType.FILE_IMAGE -> {
                true
            }
            MessageType.FORWARDED_FILE_IMAGE -> {
                true
            }
            MessageType.REFORWARDED_FILE_IMAGE -> {
                true
            }
            else -> {
                false
            }
        }
    }

    fun isAudioFile(): Boolean {
        return when (type) {
            MessageType.FILE_AUDIO -> {
                true
            }
            MessageType.FORWARDED_FILE_AUDIO -> {
                true
            }
            MessageType.REFORWARDED_FILE_AUDIO -> {
                true
            }
            else -> {
                false
            }
        }

    }

    // Returns the live list, not a copy, so changes made by the caller change the entity.
    fun getDocumentLocations(): ArrayList<String>? {
        return documentLocations
    }

    // Looks only at the sub-messages and ignores this message's own stts. A unanimous SEEN,
    // ARRIVED, READ or DELIVERED wins, tested in that order. Any mix, or a null or empty list,
    // gives PENDING; for example, [SEEN, ARRIVED] returns PENDING.
    fun getSubMessageStatus(subMessages: List<LocalGroupSubMessage>?): MessageStatus {
        if (subMessages != null && subMessages.isNotEmpty()) {
            when {
                subMessages.all { m -> m.stts == STATUS_SEEN } -> {
                    return STATUS_SEEN
                }
                subMessages.all { m -> m.stts == STATUS_ARRIVED } -> {
                    return STATUS_ARRIVED
                }
                subMessages.all { m -> m.stts == STATUS_READ } -> {
                    return STATUS_READ
                }
                else -> if (subMessages.all { m -> m.stts == STATUS_DELIVERED }) {
                    return STATUS_DELIVERED
                } else {
                    return STATUS_PENDING
                }
            }
        }
        return STATUS_PENDING
    }

}
