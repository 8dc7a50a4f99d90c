/*
 * Reads the "bower:chat:app" extension that Smack message stanzas carry and turns it into a
 * push-notification map or a LocalMessage row. Every value in the extension is a string, so enums
 * travel as decimal ordinals and the private parsers map them back with fallbacks. Around that sit
 * preview text per message type, JSON bodies for media messages, an upload notification setup, and
 * contact-name lookup with a cache kept for the life of the process. Group and channel status
 * roll-ups read each sub-message from BowerDatabase, write one combined status onto the root
 * message and post a MessageUpdateEvent on EventBus.
 */
package com.tallenia.bowerchat.network.xmpp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

import androidx.core.content.ContextCompat

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.ChannelMessageOneToMany
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.ui.splash.SplashActivity
import com.tallenia.bowerchat.utils.BowerCrashlytics

import java.net.URLDecoder

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.gotev.uploadservice.data.UploadNotificationAction
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig

import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.json.JSONObject

/**
 * Each of these four getters casts the extension to DefaultExtensionElement, so it throws when the
 * stanza has no such extension or carries it as another class.
 */
val Message.toJid: String
    get() {
        val extension = this.getExtension("bower:chat:app") as DefaultExtensionElement
        return extension.getValue(XmppPacketBuilder.TO)
    }

val Message.fromJid: String
    get() {
        val extension = this.getExtension("bower:chat:app") as DefaultExtensionElement
        return extension.getValue(XmppPacketBuilder.FROM)
    }

val Message.uniqueId: String
    get() {
        val extension = this.getExtension("bower:chat:app") as DefaultExtensionElement
        return extension.getValue(XmppPacketBuilder.UNIQUE_MESSAGE_ID)
    }

val Message.timestamp: String
    get() {
        val extension = this.getExtension("bower:chat:app") as DefaultExtensionElement
        return extension.getValue(XmppPacketBuilder.TIMESTAMP)
    }

/**
 * Builds the flat string map used as a notification payload. The "aps" entry is a JSON string with
 * userName placed inside it as the title. Message and stanza types are parsed and stored back as
 * ordinal strings, so an unknown message type is stored as the ordinal of MessageType.NONE.
 */
fun Message.toNotificationMessage(userName: String): HashMap<String, String> {
    val extension = this.getExtension("bower:chat:app") as DefaultExtensionElement
    val messageDto = hashMapOf<String, String>()
    messageDto["aps"] =
        "{\"aps\":{\"alert\":{\"title\":\"$userName\"},\"category\":\"AnswerOrCancel\",\"sound\":\"default\"}}"

    val messageType = toMessageType(
        extension.getValue(
            XmppPacketBuilder.MESSAGE_TYPE
        )
    )
    messageDto[XmppPacketBuilder.MESSAGE_TYPE] =
        toMessageType(
            extension.getValue(
                XmppPacketBuilder.MESSAGE_TYPE
            )
        ).ordinal.toString()

    messageDto[XmppPacketBuilder.UNIQUE_MESSAGE_ID] =
        extension.getValue(XmppPacketBuilder.UNIQUE_MESSAGE_ID)

    // The body is preview text, not raw content: only TEXT passes the content through, media types
    // become an emoji plus a label, and unlisted types give "". BaseApplication.application must
    // be set, or the !! throws.
    messageDto["message_body"] = getLastMessageContent(
        BaseApplication.application!!,
        messageType,
        extension.getValue(XmppPacketBuilder.MESSAGE_CONTENT)
    )
    messageDto["message_id"] = extension.getValue(XmppPacketBuilder.UNIQUE_MESSAGE_ID)
    messageDto["message_title"] = userName
    messageDto["message_type"] = "0"

    messageDto[XmppPacketBuilder.STANZA_TYPE] = toStanzaType(
        extension.getValue(
            XmppPacketBuilder.STANZA_TYPE
        )
    ).ordinal.toString()
    messageDto[XmppPacketBuilder.TIMESTAMP] =
        extension.getValue(XmppPacketBuilder.TIMESTAMP)
    messageDto["to_j_id"] = extension.getValue(XmppPacketBuilder.TO)
    messageDto["userJID"] = extension.getValue(XmppPacketBuilder.FROM)
    // Optional fields are copied only when the extension names them. A group JID also sets
    // isGroupMessage to "1", so a receiver can branch on that flag alone.
    if (extension.names.contains("messageCondition")) {
        messageDto["messageCondition"] = extension.getValue("messageCondition")
    }
    if (extension.names.contains("groupJID")) {
        messageDto["groupJID"] = extension.getValue(XmppPacketBuilder.GROUP_JID)
        messageDto["isGroupMessage"] = "1"
    }

    return messageDto
}


/**
 * The cast here is to StandardExtensionElement, read through the private get below. A missing
 * stanza type comes back from get as "", and that case returns null instead of a message.
 */
fun Message.toLocalMessage(): LocalMessage? {
    val element = this.getExtension("bower:chat:app") as StandardExtensionElement
    if (element.get(XmppPacketBuilder.STANZA_TYPE) == "") {
        return null
    }

    val isGroupMessage = element.get(XmppPacketBuilder.IS_GROUP_MESSAGE) == "1"
    val isRespondMessage = element.get(XmppPacketBuilder.IS_RESPOND_MESSAGE) == "1"

    val uniqueId = element.get(XmppPacketBuilder.UNIQUE_MESSAGE_ID)
    val fromId = element.get(XmppPacketBuilder.FROM)
    val toId = element.get(XmppPacketBuilder.TO)
    // origin is the conversation the message belongs to: the group JID for group messages,
    // otherwise the sender.
    val origin = if (isGroupMessage) element.get(XmppPacketBuilder.GROUP_JID) else element.get(XmppPacketBuilder.FROM)

    var messageTime: Long = -1
    // A missing timestamp reads as "-1" from get, so toLong gives -1. Text that is present but not
    // numeric throws NumberFormatException out of this function.
    messageTime = element.get(XmppPacketBuilder.TIMESTAMP).toLong()

    // Senders put the content in as it is (toXmppMessage)
    val body = element.get(XmppPacketBuilder.MESSAGE_CONTENT)
    val messageType = toMessageType(element.get(XmppPacketBuilder.MESSAGE_TYPE))
    val status = toMessageStatus(element.get(XmppPacketBuilder.MESSAGE_STATUS))
    val stanzaType = toStanzaType(element.get(XmppPacketBuilder.STANZA_TYPE))

    var receivedTime: Long = -1
    var seenTime: Long = -1

    // These use the same "-1" default as the message time, so a message not yet received or seen
    // stores -1 for that time.
    receivedTime = element.get(XmppPacketBuilder.RECEIVED_TIMESTAMP).toLong()
    seenTime = element.get(XmppPacketBuilder.SEEN_TIMESTAMP).toLong()

    val isScheduled = element.get(XmppPacketBuilder.IS_SCHEDULED_MESSAGE) == "1"
    val groupJid = element.get(XmppPacketBuilder.GROUP_JID)


    // The replied-to id is read only when the respond flag is "1". Otherwise it stays null even if
    // the element is present.
    var repliedMessageId: String? = null
    if (isRespondMessage) {
        repliedMessageId = element.get(XmppPacketBuilder.REPLIED_MESSAGE_ID)
    }

    // The edited flag is true only when the condition text equals the decimal ordinal of
    // MessageCondition.EDIT. A missing condition reads as "" and gives false.
    return LocalMessage(
        uniqueId, fromId, toId, origin, messageTime, receivedTime,
        seenTime, status, messageType, body, stanzaType, false,
        false, isScheduled, null, isGroupMessage, groupJid,
        element.get(XmppPacketBuilder.MESSAGE_CONDITION) == MessageCondition.EDIT.ordinal.toString(), null, repliedMessageId, -1L
    )
}

/**
 * Returns the text of the first child with this key. A missing child, null text and the literal
 * text "null" all count as absent. Absent timestamps give "-1" so callers can call toLong, and
 * absent status and group flag give "0". Every other absent key gives "".
 */
private fun StandardExtensionElement.get(key: String): String {
    if (this.getFirstElement(key) != null &&
        this.getFirstElement(key).text != "null" &&
        this.getFirstElement(key).text != null
    ) {
        return this.getFirstElement(key).text
    }

    if (key == XmppPacketBuilder.SEEN_TIMESTAMP) {
        return "-1"
    } else if (key == XmppPacketBuilder.TIMESTAMP) {
        return "-1"
    } else if (key == XmppPacketBuilder.RECEIVED_TIMESTAMP) {
        return "-1"
    } else if (key == XmppPacketBuilder.SEEN_TIMESTAMP) {
        return "-1"
    } else if (key == XmppPacketBuilder.MESSAGE_STATUS) {
        return "0"
    } else if (key == XmppPacketBuilder.MESSAGE_CONTENT) {
        return ""
    } else if (key == XmppPacketBuilder.IS_GROUP_MESSAGE) {
        return "0"
    } else if (key == XmppPacketBuilder.GROUP_JID) {
        return ""
    } else {
        return ""
    }
}

/**
 * Parses an ordinal string with NONE as the fallback. For example, "3" gives values()[3] if that
 * index exists, while "", "abc" or an index past the end give NONE.
 */
private fun toMessageType(text: String): MessageType {
    if (text == "") {
        return MessageType.NONE
    }
    val ordinal = text.toIntOrNull() ?: return MessageType.NONE
    return MessageType.values().getOrNull(ordinal) ?: MessageType.NONE
}

/**
 * Accepts either an ordinal such as "2" or a constant name. An empty string fails toInt and then
 * fails valueOf with IllegalArgumentException, which is why toLocalMessage returns early on "". An
 * ordinal out of range throws an index exception, because only NumberFormatException is caught.
 */
private fun toStanzaType(text: String): StanzaType {
    return try {
        StanzaType.values()[text.toInt()]
    } catch (e: NumberFormatException) {
        // Fall back to the enum name when the value is not an ordinal
        StanzaType.valueOf(text)
    }
}

/**
 * Any value that is not numeric or is out of range becomes the first constant. So the "0" default
 * from get and an unparsable value end the same way.
 */
private fun toMessageStatus(text: String): MessageStatus {
    val values = MessageStatus.values()
    val ordinal = text.toIntOrNull() ?: return values[0]
    return values.getOrNull(ordinal) ?: values[0]
}

/**
 * Reverses URL encoding: %XX sequences become UTF-8 characters and '+' becomes a space.
 */
private fun decodeUTF8(encoded: String): String {
    return URLDecoder.decode(encoded, "UTF-8")
}

/**
 * Gives the one-line preview of a message. TEXT returns the text itself, media types give an emoji
 * built from a code point plus a localized label, and UNDO_MESSAGE gives the retrieved-message
 * string. Every other type gives "".
 */
fun getLastMessageContent(
    context: Context,
    type: MessageType,
    text: String
): String {
    return when (type) {
        MessageType.TEXT -> text
        MessageType.IMAGE -> "${getEmojiByUnicode(0x1F4F7)} ${context.getString(R.string.push_notification_camera)}"
        MessageType.CURRENT_LOCATION -> "${getEmojiByUnicode(0x1F4CD)} ${context.getString(R.string.push_notification_location)}"
        MessageType.CONTACT -> "${getEmojiByUnicode(0x1F464)} ${context.getString(R.string.push_notification_contact)}"
        MessageType.VIDEO -> "${getEmojiByUnicode(0x1F4F9)} ${context.getString(R.string.push_notification_video)}"
        MessageType.DOCUMENT -> "${getEmojiByUnicode(0x1F4C4)} ${context.getString(R.string.document)}"
        MessageType.AUDIO -> "${getEmojiByUnicode(0x1F509)} ${context.getString(R.string.push_notification_audio)}"
        MessageType.IMAGE_WITH_TEXT -> "${getEmojiByUnicode(0x1F4F7)} ${context.getString(R.string.push_notification_camera)}"
        MessageType.VIDEO_WITH_TEXT -> "${getEmojiByUnicode(0x1F4F9)} ${context.getString(R.string.push_notification_video)}"
        MessageType.PLACE_LOCATION -> "${getEmojiByUnicode(0x1F4CD)} ${context.getString(R.string.push_notification_location)}"
        MessageType.UNDO_MESSAGE -> context.getString(R.string.message_retrieved)
        MessageType.LINK -> "${getEmojiByUnicode(0x1f517)} ${context.getString(R.string.push_notification_link)}"
        else -> ""
    }
}

/**
 * Same mapping as getLastMessageContent, except it has no UNDO_MESSAGE branch and unlisted types
 * fall back to the raw text instead of "".
 */
fun getMessageContent(
    context: Context,
    type: MessageType,
    text: String
): String {
    return when (type) {
        MessageType.TEXT -> text
        MessageType.IMAGE -> "${getEmojiByUnicode(0x1F4F7)} ${context.getString(R.string.push_notification_camera)}"
        MessageType.CURRENT_LOCATION -> "${getEmojiByUnicode(0x1F4CD)} ${context.getString(R.string.push_notification_location)}"
        MessageType.CONTACT -> "${getEmojiByUnicode(0x1F464)} ${context.getString(R.string.push_notification_contact)}"
        MessageType.VIDEO -> "${getEmojiByUnicode(0x1F4F9)} ${context.getString(R.string.push_notification_video)}"
        MessageType.DOCUMENT -> "${getEmojiByUnicode(0x1F4C4)} ${context.getString(R.string.document)}"
        MessageType.AUDIO -> "${getEmojiByUnicode(0x1F509)} ${context.getString(R.string.push_notification_audio)}"
        MessageType.IMAGE_WITH_TEXT -> "${getEmojiByUnicode(0x1F4F7)} ${context.getString(R.string.push_notification_camera)}"
        MessageType.VIDEO_WITH_TEXT -> "${getEmojiByUnicode(0x1F4F9)} ${context.getString(R.string.push_notification_video)}"
        MessageType.PLACE_LOCATION -> "${getEmojiByUnicode(0x1F4CD)} ${context.getString(R.string.push_notification_location)}"
        MessageType.LINK -> "${getEmojiByUnicode(0x1f517)} ${context.getString(R.string.push_notification_link)}"
        else -> text
    }
}

/**
 * Code points above 0xFFFF become a surrogate pair, so the result is two chars long for every
 * value passed in this file.
 */
private fun getEmojiByUnicode(unicode: Int): String {
    return String(Character.toChars(unicode))
}

/**
 * Replaces content with a JSON description of the attached video. A null anywhere in a chain puts
 * null, and org.json's put removes the key in that case, so missing parts leave keys out instead
 * of writing "null". fileUrl and filePath both hold the remote URL.
 */
fun LocalMessage.createVideoMessageBody() {
    val videoFileExtra = extraVideoFile
    val jsonObject = JSONObject()
    jsonObject.put("thumbnail", videoFileExtra?.video?.thumbnailUrl)
    jsonObject.put("fileName", videoFileExtra?.video?.localFile?.name)
    jsonObject.put("message_type", type.ordinal)
    jsonObject.put("message_id", id)
    jsonObject.put("title", videoFileExtra?.video?.title)
    jsonObject.put("fileUrl", videoFileExtra?.video?.remoteUrl)
    jsonObject.put("filePath", videoFileExtra?.video?.remoteUrl)
    jsonObject.put("thumbnail", videoFileExtra?.video?.thumbnailUrl)
    jsonObject.put("duration", videoFileExtra?.video?.duration)

    content = jsonObject.toString()
}

/**
 * message_type is always the DOCUMENT ordinal here, whatever this message's type is. fileSize
 * comes from File.length, which is 0 for a file that does not exist.
 */
fun LocalMessage.createDocumentMessageBody() {
    val extraDocumentFile = extraDocumentFile
    val jsonObject = JSONObject()
    jsonObject.put("filePath", extraDocumentFile?.document?.remoteUrl)
    jsonObject.put("message_type", MessageType.DOCUMENT.ordinal)
    jsonObject.put("fileUrl", extraDocumentFile?.document?.remoteUrl)
    jsonObject.put("fileSize", extraDocumentFile?.document?.localFile?.length())
    jsonObject.put("fileName", extraDocumentFile?.document?.localFile?.name)

    content = jsonObject.toString()
}

/**
 * For images the thumbnail key reuses the remote image URL itself, and the title comes from the
 * extra file, not from the image.
 */
fun LocalMessage.createImageMessageBody() {
    val extraImageFile = extraImageFile
    val jsonObject = JSONObject()
    jsonObject.put("fileName", extraImageFile?.image?.localFile?.name)
    jsonObject.put("message_type", type.ordinal)
    jsonObject.put("message_id", id)
    jsonObject.put("title", extraImageFile?.title)
    jsonObject.put("fileUrl", extraImageFile?.image?.remoteUrl)
    jsonObject.put("filePath", extraImageFile?.image?.remoteUrl)
    jsonObject.put("thumbnail", extraImageFile?.image?.remoteUrl)

    content = jsonObject.toString()
}

/**
 * Builds the notification shown while this message's attachment uploads. The same status config is
 * passed for all four upload states, so the text stays the same when the upload ends or fails.
 */
fun LocalMessage.getNotificationConfig(
    context: Context,
    uploadId: String
): UploadNotificationConfig {
    //create click intent
    val intent = Intent(context, SplashActivity::class.java)
    intent.apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent that is
    // updated in place, and each points to SplashActivity.
    val clickIntent = PendingIntent.getActivity(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    // The contact key is the part of toId before "@". For example, "12345@server" gives "12345".
    val contactId = this.toId.split("@")[0]

    var contactName = getContactName(context, contactId)

    // Group and channel labels replace the contact name. The channel check runs last, so it wins
    // when both apply.
    if (this.isGroup()) {
        contactName = context.getString(R.string.group)
    }

    if (this.isChannelMessage()) {
        contactName = context.getString(R.string.broadcast)
    }

    val actions = ArrayList<UploadNotificationAction>()

    // The message text is filled with the type label and the contact name. autoClear false keeps
    // the notification after the upload.
    val uploadingNotification = UploadNotificationStatusConfig(
        context.getString(R.string.app_name),
        context.getString(
            R.string.uploading_notification,
            getMessageTypeAsString(
                context
            ),
            contactName
        ),
        android.R.drawable.stat_sys_upload,
        ContextCompat.getColor(context, R.color.bowerGreen),
        null,
        clickIntent,
        actions = actions,
        clearOnAction = false,
        autoClear = false
    )

    return UploadNotificationConfig(
        "com.tallenia.bowerchat.uploads",
        false,
        uploadingNotification,
        uploadingNotification,
        uploadingNotification,
        uploadingNotification
    )
}

/**
 * Gives the type label alone, without the emoji used in previews. TEXT and any unlisted type give
 * "".
 */
fun LocalMessage.getMessageTypeAsString(context: Context): String {
    return when(this.type) {
        MessageType.IMAGE -> context.getString(R.string.push_notification_camera)
        MessageType.CURRENT_LOCATION -> context.getString(R.string.push_notification_location)
        MessageType.CONTACT -> context.getString(R.string.push_notification_contact)
        MessageType.VIDEO -> context.getString(R.string.push_notification_video)
        MessageType.DOCUMENT -> context.getString(R.string.document)
        MessageType.AUDIO -> context.getString(R.string.push_notification_audio)
        MessageType.IMAGE_WITH_TEXT -> context.getString(R.string.push_notification_camera)
        MessageType.VIDEO_WITH_TEXT -> context.getString(R.string.push_notification_video)
        MessageType.PLACE_LOCATION -> context.getString(R.string.push_notification_location)
        MessageType.LINK -> context.getString(R.string.push_notification_link)
        else -> ""
    }
}


/**
 * A cache for the whole process, keyed by the number without its domain. Entries are never
 * removed, and only names found in contacts are stored, so numbers with no match are looked up
 * again on each call.
 */
val contactCache = HashMap<String, String>()

/**
 * Strips anything after "@": for example, "12345@server" gives "12345". The user's own JID returns
 * the localized "you" string and is not cached. Otherwise it queries PhoneLookup for a display
 * name and falls back to the bare number when there is no context, no match, or any exception.
 */
fun getContactName(context: Context?, phoneNumber: String): String {
    var localPhoneNumber = phoneNumber
    if (phoneNumber.contains("@")) {
        localPhoneNumber = phoneNumber.split(Regex("@")).dropLastWhile { it.isEmpty() }
            .toTypedArray()[0]
    }
    if (contactCache.containsKey(localPhoneNumber)) {
        return contactCache[localPhoneNumber]!!
    }

    try {
        if (context != null) {
            //If the phone is ME.
            if (AuthManager.getJid(context) == Constants.getJid(localPhoneNumber)) {
                return context.getString(R.string.you)
            }
            val resolver = context.contentResolver
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(localPhoneNumber)
            )
            if (uri != null) {
                val cursor = resolver.query(
                    uri, arrayOf(ContactsContract.Data.DISPLAY_NAME), null, null, null
                )
                if (cursor != null) {
                    var name: String? = null
                    if (cursor.moveToFirst()) {
                        name =
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))
                    }
                    // The cursor is closed before the result is returned, including when no row
                    // matched.
                    if (!cursor.isClosed) {
                        cursor.close()
                    }
                    if (name != null) {
                        contactCache[localPhoneNumber] = name
                    }
                    return name ?: localPhoneNumber
                }
            }
        }
    } catch (e: Exception) {
    }

    return localPhoneNumber
}


/**
 * Recomputes a group message's root status from its sub-messages, synchronously on the caller's
 * thread. A missing sub-message row makes the !! throw NullPointerException, which the catch below
 * logs. Comparisons rely on MessageStatus declaration order.
 */
fun updateGroupMessageStatus(database: BowerDatabase, message: LocalMessage) {

    fun getOriginMessageId(groupMessageId: String): String {
        return database.groupSubMessageDao()
            .getMessageSyncNullable(groupMessageId)!!.rootId
    }

    try {
        val rootId: String = getOriginMessageId(message.id)
        val messages = database.groupSubMessageDao().getSubMessagesSync(rootId)
        Log.d("UpdateGroupMessage", "Count of submessage " + messages.size)
        val count = messages.size
        // With no sub-messages nothing is written and no event is posted.
        if (count > 0) {
            var isAllSeen = true
            var isDelivered = true
            var isSent = true
            // The root gets the lowest level every sub-message has reached. For example, statuses
            // SENT, SEEN and RECEIVED keep isSent but clear isDelivered and isAllSeen, so the
            // result is SENT.
            for (groupMessage in messages) {
                if (groupMessage.status < MessageStatus.SENT) {
                    //all are not sent yet
                    isSent = false
                }

                if (groupMessage.status < MessageStatus.RECEIVED) {
                    isDelivered = false
                }
                if (groupMessage.status < MessageStatus.SEEN) {
                    isAllSeen = false
                }
            }
            Log.d(
                "UpdateGroupMessage",
                "1 isReceived = $isDelivered  isAllSeen = $isAllSeen "
            )
            val status = if (isAllSeen) {
                MessageStatus.SEEN
            } else if (isDelivered) {
                MessageStatus.RECEIVED
            } else if (isSent) {
                MessageStatus.SENT
            } else {
                MessageStatus.WAITING
            }
            Log.d(
                "UpdateGroupMessage",
                "2 isReceived = " + isDelivered + "  isAllSeen = " + isAllSeen + " "
            )

            // Seen time is stamped with the current XmppPacketBuilder.timestampLong only when the
            // roll-up reaches SEEN. Other levels leave it unchanged.
            when (status) {
                MessageStatus.SEEN -> {
                    database.messageDao()
                        .updateSeenTime(rootId, XmppPacketBuilder.timestampLong)
                }
                else -> {}
            }
            database.messageDao().updateStatus(rootId, status)

            // The event carries the root row read again after the update, so listeners see the new
            // status.
            EventBus.getDefault()
                .post(
                    MessageUpdateEvent(
                        "updateGroupMessageStatus",
                        database.messageDao()
                            .getMessageSync(rootId)
                    )
                )
        }
    } catch (e: NullPointerException) {
        BowerCrashlytics.logException(e)
    }
}

fun updateChannelMessageStatus(database: BowerDatabase, message: LocalMessage): Job {
    return GlobalScope.launch(Dispatchers.IO) {
        try {
            val channelMessageID = if (message.toId.endsWith("@channel")) {
                message.id
            } else {
                database.channelMessageDao().getRootMessageId(message.id).channelMessageId
            }

            val messages: List<ChannelMessageOneToMany> =
                database.channelMessageDao().getChannelSubmessages(channelMessageID)
            var isAllSeen = true
            var isDelivered = true
            var isSent = true
            for (message1 in messages) {
                // Each sub-message's status is read from its own message row, one query per
                // sub-message.
                val subMessage = database.messageDao().getMessageSync(message1.messageId)

                if (subMessage.status < MessageStatus.SENT) {
                    //all are not sent yet
                    isSent = false
                }

                if (subMessage.status < MessageStatus.RECEIVED) {
                    isDelivered = false
                }
                if (subMessage.status < MessageStatus.SEEN) {
                    isAllSeen = false
                }
            }
            // Uses the same lowest-common-level rule as updateGroupMessageStatus.
            val status = if (isAllSeen) {
                MessageStatus.SEEN
            } else if (isDelivered) {
                MessageStatus.RECEIVED
            } else if (isSent) {
                MessageStatus.SENT
            } else {
                MessageStatus.WAITING
            }

            when (status) {
                MessageStatus.SEEN -> {
                    database.messageDao()
                        .updateSeenTime(channelMessageID, XmppPacketBuilder.timestampLong)
                }
                else -> {}
            }

            database.messageDao().updateStatus(channelMessageID, status)
            val updatedMessage = database.messageDao().getMessageSyncNullable(channelMessageID)

            // An event is posted only for a root that exists and is not a multi-message. It
            // carries a clone, so listeners do not share the row object.
            if (updatedMessage != null && !updatedMessage.isMultiMessage) {
                EventBus.getDefault().post(
                    MessageUpdateEvent(
                        "updateChannelMessageStatus",
                        updatedMessage.clone()
                    )
                )
            }
        } catch (e: NullPointerException) {
            BowerCrashlytics.logException(e)
        }
    }
}

/**
 * Checks device for internet connectivity and returns true false accordingly.
 *
 * @param context The context.
 */
fun isNetworkAvailable(context: Context): Boolean {
    // The !! throws if the connectivity service is unavailable. The result is true only when an
    // active network exists and reports itself connected.
    val connectivityManager = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)!!
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

/**
 * 62 characters: lowercase letters, uppercase letters and digits.
 */
private val charPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

/**
 * Each of the length positions picks one of the 62 characters independently. A length of 0 or less
 * gives "".
 */
fun randomString(length: Int = 7) = (1..length)
    .map { Random.nextInt(0, charPool.size) }
    .map(charPool::get)
    .joinToString("")

/**
 * Reads the group data that XmppPacketBuilder.getGroupData packs into an invitation: each
 * "key\u00e6value\u222b" entry becomes key -> the comma separated values.
 */
fun String.toGroupData(): Map<String, List<String>> = split("\u222b").filter { it.contains("\u00e6") }
    .associate { it.substringBefore("\u00e6") to it.substringAfter("\u00e6").split(",") }

/**
 * Copies the list into a new mutable ArrayList.
 */
fun List<String>.toArrayList() = ArrayList(this)
