/*
 * Builds outgoing XMPP chat stanzas (Smack `Message` objects) and local `LocalMessage` records for
 * group changes, typing state, edits, receipts, blocking and reminders. Each stanza method
 * addresses an empty chat-type message and fills a fresh "request" extension in the
 * "bower:chat:app" namespace. It writes key/value pairs named by the companion constants. Enum
 * fields such as stanza type, condition and status go on the wire as ordinal numbers in string
 * form. The only instance state is `authManager`, read for the user's own JID; all other values
 * come from arguments, new UUIDs or the current clock.
 */
package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.LocalMessage
import java.util.Calendar
import java.util.UUID
import org.jivesoftware.smack.packet.DefaultExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.stringprep.XmppStringprepException

class XmppPacketBuilder(val authManager: AuthManager) {

    /**
     * Parses `groupJID` into the initial recipient, then overwrites the recipient with `toJid`, so
     * both must be valid JIDs or `XmppStringprepException` is thrown. The extension names the
     * group as FROM, and the file URL is sent both as the plain body and as MESSAGE_CONTENT.
     */
    @Throws(XmppStringprepException::class)
    fun updateGroupPicture(
        fileUrl: String, groupJID: String,
        toJid: String
    ): Message {
        val message = getEmptyMessage(groupJID)
        message.to = JidCreate.from(toJid)
        message.body = fileUrl


        val extension = defaultExtensionElement
        setFromTo(extension, groupJID, toJid)

        extension.setValue(UNIQUE_MESSAGE_ID, UUID.randomUUID().toString())
        // Ordinals are sent, not names, so reordering the constants of `StanzaType` or
        // `MessageCondition` changes the numbers written here.
        extension.setValue(STANZA_TYPE, StanzaType.UPDATE_GROUP_PICTURE.ordinal.toString())
        // Reads the clock on each access, so this is the time of building, not of sending.
        extension.setValue(TIMESTAMP, timestamp)
        extension.setValue(IS_GROUP_MESSAGE, "1")
        extension.setValue(MESSAGE_CONTENT, fileUrl)
        extension.setValue(MESSAGE_CONDITION, MessageCondition.EDIT.ordinal.toString())
        message.addExtension(extension)

        return message
    }

    @Throws(XmppStringprepException::class)
    fun updateGroupName(name: String, groupJID: String, toJid: String): Message {
        // Unlike the other group methods, this starts from the user's own JID rather than
        // `groupJID`. The recipient is replaced on the next line either way, and the extension
        // still names the group as FROM.
        val message = getEmptyMessage(authManager.jid)
        // `toJid` is parsed as given, without the trimming and space removal that
        // `getEmptyMessage` applies.
        message.to = JidCreate.from(toJid)
        message.body = name

        val extension = defaultExtensionElement
        setFromTo(extension, groupJID, toJid)

        extension.setValue(UNIQUE_MESSAGE_ID, UUID.randomUUID().toString())
        extension.setValue(STANZA_TYPE, StanzaType.UPDATE_GROUP_NAME.ordinal.toString())
        extension.setValue(TIMESTAMP, timestamp)
        extension.setValue(IS_GROUP_MESSAGE, "1")
        extension.setValue(MESSAGE_CONTENT, name)
        extension.setValue(MESSAGE_CONDITION, MessageCondition.EDIT.ordinal.toString())
        message.addExtension(extension)

        return message
    }

    /**
     * Same layout as the picture and name updates. The body and MESSAGE_CONTENT carry the JID of
     * the member being removed, and the type is DELETE_GROUP_USER.
     */
    @Throws(XmppStringprepException::class)
    fun deleteGroupUser(deleteUserJid: String, groupJID: String, toJid: String): Message {
        val message = getEmptyMessage(groupJID)
        message.to = JidCreate.from(toJid)
        message.body = deleteUserJid


        val extension = defaultExtensionElement
        setFromTo(extension, groupJID, toJid)

        extension.setValue(UNIQUE_MESSAGE_ID, UUID.randomUUID().toString())
        extension.setValue(STANZA_TYPE, StanzaType.DELETE_GROUP_USER.ordinal.toString())
        extension.setValue(TIMESTAMP, timestamp)
        extension.setValue(IS_GROUP_MESSAGE, "1")
        extension.setValue(MESSAGE_CONTENT, deleteUserJid)
        extension.setValue(MESSAGE_CONDITION, MessageCondition.EDIT.ordinal.toString())
        message.addExtension(extension)

        return message
    }

    /**
     * Same layout as `deleteGroupUser`, but the content is the JID of the member being added and
     * the type is ADD_USER.
     */
    @Throws(XmppStringprepException::class)
    fun addGroupUser(addUserJid: String, groupJID: String, toJid: String): Message {
        val message = getEmptyMessage(groupJID)
        message.to = JidCreate.from(toJid)
        message.body = addUserJid


        val extension = defaultExtensionElement
        setFromTo(extension, groupJID, toJid)

        extension.setValue(UNIQUE_MESSAGE_ID, UUID.randomUUID().toString())
        extension.setValue(STANZA_TYPE, StanzaType.ADD_USER.ordinal.toString())
        extension.setValue(TIMESTAMP, timestamp)
        extension.setValue(IS_GROUP_MESSAGE, "1")
        extension.setValue(MESSAGE_CONTENT, addUserJid)
        extension.setValue(MESSAGE_CONDITION, MessageCondition.EDIT.ordinal.toString())
        message.addExtension(extension)

        return message
    }

    /**
     * Returns a plain string map rather than a stanza. It uses the fixed id "new_group_message"
     * and marks it as not a group message even though it announces a group join. The sender is
     * stored under "userJID".
     */
    fun addGroupUserNotification(
        currentUserName: String,
        groupName: String,
        fromJid: String,
        toJid: String
    ): HashMap<String, String> {
        val messageMap: HashMap<String, String> = HashMap()
        messageMap["isGroupMessage"] = "0"
        messageMap["messageUniqueId"] = "new_group_message"
        messageMap["message_body"] = "$currentUserName sizi \"$groupName\" isimli gruba ekledi"
        messageMap["message_title"] = "unnuubun"
        messageMap["to_j_id"] = toJid
        messageMap["userJID"] = fromJid
        return messageMap
    }

    /**
     * Same layout as the other group edits, with the promoted member's JID as content and
     * ADD_ADMIN as the stanza type.
     */
    @Throws(XmppStringprepException::class)
    fun setAdminGroupUser(userJid: String, groupJID: String, toJid: String): Message {
        val message = getEmptyMessage(groupJID)
        message.to = JidCreate.from(toJid)
        message.body = userJid


        val extension = defaultExtensionElement
        setFromTo(extension, groupJID, toJid)

        extension.setValue(UNIQUE_MESSAGE_ID, UUID.randomUUID().toString())
        extension.setValue(STANZA_TYPE, StanzaType.ADD_ADMIN.ordinal.toString())
        extension.setValue(TIMESTAMP, timestamp)
        extension.setValue(IS_GROUP_MESSAGE, "1")
        extension.setValue(MESSAGE_CONTENT, userJid)
        extension.setValue(MESSAGE_CONDITION, MessageCondition.EDIT.ordinal.toString())
        message.addExtension(extension)

        return message
    }

    /**
     * Attaches two extensions: the standard XEP-0085 chat-state element ("composing" or "paused")
     * and the app's own request element carrying USER_WRITING.
     */
    fun composing(
        jid: String, composing: Boolean, isGroupMessage: Boolean = false,
        groupJID: String = ""
    ): Message {
        val message = getEmptyMessage(jid)
        // A random stanza id is set here, while the request extension gets no UNIQUE_MESSAGE_ID
        // and no TIMESTAMP.
        message.stanzaId = UUID.randomUUID().toString()
        val packet: DefaultExtensionElement = if (composing) {
            DefaultExtensionElement("composing", "http://jabber.org/protocol/chatstates")
        } else
            DefaultExtensionElement("paused", "http://jabber.org/protocol/chatstates")

        message.addExtension(packet)


        val extension: DefaultExtensionElement = defaultExtensionElement
        setFromTo(extension, authManager.jid, jid)

        extension.setValue(STANZA_TYPE, StanzaType.USER_WRITING.ordinal.toString())

        // Exactly one of COMPOSING or PAUSE is written, never both.
        if (composing)
            extension.setValue(COMPOSING, "composing")
        else
            extension.setValue(PAUSE, "paused")


        // `groupJID` is used only when `isGroupMessage` is true, so its empty default is never
        // sent for one-to-one chats.
        if (isGroupMessage) {
            extension.setValue(IS_GROUP_MESSAGE, "1")
            extension.setValue(CONV_JID, groupJID)
        }
        message.addExtension(extension)
        return message
    }

    fun messageUpdate(
        jid: String, localMessage: LocalMessage, isEdit: Boolean,
        delete: Boolean
    ): Message {

        // Precedence is delete over edit over undo. For example, `isEdit=true` with `delete=true`
        // ends as DELETE, and both false gives UNDO.
        var condition: String? = MessageCondition.UNDO.ordinal.toString()
        if (isEdit)
            condition = MessageCondition.EDIT.ordinal.toString()
        if (delete)
            condition = MessageCondition.DELETE.ordinal.toString()


        val message = getEmptyMessage(jid)
        val ext: DefaultExtensionElement = defaultExtensionElement
        // FROM and TO are set directly instead of through `setFromTo`, because TO comes from the
        // stored message's `toId` rather than from the `jid` the stanza is addressed to.
        ext.setValue(FROM, authManager.jid)
        ext.setValue(TO, localMessage.toId)
        // Carries the original message's id and timestamp so the update refers to that existing
        // message, not to a new one.
        ext.setValue(TIMESTAMP, localMessage.messageTimeStamp.toString())
        ext.setValue(MESSAGE_CONDITION, condition)
        ext.setValue(UNIQUE_MESSAGE_ID, localMessage.id)
        ext.setValue(STANZA_TYPE, StanzaType.MESSAGE_UPDATE.ordinal.toString())
        ext.setValue(MESSAGE_TYPE, localMessage.type.ordinal.toString())
        ext.setValue(MESSAGE_CONTENT, localMessage.content)
        message.body = localMessage.content
        message.addExtension(ext)
        return message
    }


    fun updateMessageStatus(
        tojid: String,
        messageStatus: MessageStatus,
        message: LocalMessage
    ): Message {

        // Builds a receipt for an existing message: METADATA condition, the original id and
        // timestamp, and the status ordinal.
        val xmppMessage = getEmptyMessage(tojid)
        val extensionElement: DefaultExtensionElement = defaultExtensionElement
        setFromTo(extensionElement, authManager.jid, tojid)

        extensionElement.setValue(TIMESTAMP, message.messageTimeStamp.toString())
        extensionElement.setValue(
            MESSAGE_CONDITION,
            MessageCondition.METADATA.ordinal.toString()
        )
        extensionElement.setValue(UNIQUE_MESSAGE_ID, message.id)
        extensionElement.setValue(
            STANZA_TYPE,
            StanzaType.UPDATE_STATUS.ordinal.toString()
        )
        extensionElement.setValue(MESSAGE_STATUS, messageStatus.ordinal.toString())

        // The extra timestamp is chosen by the messageStatus argument, the same status that
        // MESSAGE_STATUS carries. Any status other than RECEIVED or SEEN adds no
        // timestamp.
        when (messageStatus) {
            MessageStatus.RECEIVED -> extensionElement.setValue(
                RECEIVED_TIMESTAMP,
                timestamp
            )
            MessageStatus.SEEN -> extensionElement.setValue(
                SEEN_TIMESTAMP,
                timestamp
            )
            else -> {
            }
        }

        xmppMessage.addExtension(extensionElement)
        return xmppMessage
    }

    /**
     * The own JID is the recipient, so `createMessage` marks it as a group message only if that
     * JID contains "conference".
     */
    fun getNewGroupMessage(groupName: String, fromJid: String): LocalMessage {
        return createMessage(groupName, fromJid, authManager.jid, MessageType.TEXT)
    }

    fun getNewGroupNotificationMap(groupName: String, toJid: String): HashMap<String, String> {
        val message = createMessage(
            "sizi $groupName isimli gruba ekledi",
            authManager.jid, toJid, MessageType.TEXT
        )
        // Overrides the random UUID with the same fixed id used by `addGroupUserNotification`.
        message.id = "new_group_message"
        return message.toXmppMessage(MessageCondition.DATA).toNotificationMessage(groupName)
    }


    /**
     * Trims the JID and removes every space before parsing, so " a b@host " becomes "ab@host". The
     * type is always chat, even for group stanzas.
     */
    private fun getEmptyMessage(jid: String): Message {
        return Message(JidCreate.from(jid.trim().replace(" ", "")), Message.Type.chat)
    }

    /**
     * A getter rather than a stored value, so every access creates a new element. Each method can
     * therefore fill its own copy without sharing values with other messages.
     */
    val defaultExtensionElement: DefaultExtensionElement
        get() {
            return DefaultExtensionElement("request", "bower:chat:app")
        }

    fun getGroupData(
        admins: ArrayList<String>,
        createdAt: Long,
        groupJID: String,
        groupPicURL: String,
        groupUsers: ArrayList<String>,
        name: String
    ): String {
        var data = ""
        data += "admins\u00e6${addArray(admins)}"
        // `groupJID` is written twice, under both "conv_jid" and "groupJID".
        data += "conv_jid\u00e6$groupJID\u222b"
        data += "createdAt\u00e6$createdAt\u222b"
        data += "groupJID\u00e6$groupJID\u222b"
        data += "groupPicURL\u00e6$groupPicURL\u222b"
        data += "groupUsers\u00e6${addArray(groupUsers)}"
        data += "name\u00e6$name\u222b"
        return data
    }

    private fun addArray(array: ArrayList<String>): String {
        var data = ""
        array.forEach {
            data += "$it,"
        }
        data = data.removeSuffix(",")
        return "$data\u222b"
    }

    private fun setFromTo(
        extensionElement: DefaultExtensionElement,
        fromJid: String,
        toJid: String
    ) {
        extensionElement.setValue(FROM, fromJid)
        extensionElement.setValue(TO, toJid)
    }

    private fun isGroupMessage(jid: String): Boolean {
        return jid.contains("conference")
    }

    companion object {
        /**
         * Element names written into the request extension; note that MESSAGE_CONTENT is sent as
         * "body".
         */
        val MESSAGE_STATUS = "messageStatus"
        val FROM = "from"
        val TO = "to"
        val STANZA_TYPE = "stanzaType"
        val COMPOSING = "composing"
        val PAUSE = "paused"
        val IS_GROUP_MESSAGE = "isGroupMessage"
        val CONV_JID = "conv_jid"
        val TIMESTAMP = "timestamp"
        val MESSAGE_CONDITION = "messageCondition"
        val UNIQUE_MESSAGE_ID = "messageUniqueId"
        val MESSAGE_CONTENT = "body"
        val MESSAGE_TYPE = "messageType"
        val RECEIVED_TIMESTAMP = "receivedTimestamp"
        val SEEN_TIMESTAMP = "seenTimestamp"
        val IS_SCHEDULED_MESSAGE = "isScheduledMessage"
        val GROUP_JID = "groupJID"
        val REPLIED_MESSAGE_ID = "respondedMessageId"
        val IS_RESPOND_MESSAGE = "is_respondMessage"

        /**
         * Evaluated on each read as the current epoch milliseconds in decimal, so two reads in one
         * method can differ.
         */
        val timestamp: String
            get() {
                val c = Calendar.getInstance()
                return c.timeInMillis.toString()
            }

        /**
         * Creates an unsent text-style record with a new UUID, status WAITING and type
         * NEW_MESSAGE. The string `timestamp` is parsed back to a Long here.
         */
        fun createMessage(
            body: String, fromJid: String, toJid: String,
            messageType: MessageType
        ): LocalMessage {
            // Group detection is a substring check. Any `toJid` containing "conference" sets the
            // group flag and copies `toJid` as the group JID, otherwise the group JID stays null.
            val isGroupMessage = toJid.contains("conference")
            var groupJID: String? = null
            if (isGroupMessage)
                groupJID = toJid


            val localMessage = LocalMessage(
                UUID.randomUUID().toString(),
                fromJid,
                toJid,
                toJid,
                timestamp.toLong(),
                -1L,
                -1L,
                MessageStatus.WAITING,
                messageType,
                body,
                StanzaType.NEW_MESSAGE,
                false,
                false,
                false,
                null,
                isGroupMessage,
                groupJID,
                false,
                null,
                null,
                -1L
            )
            return localMessage
        }


        /**
         * `block=true` gives BLOCK_OPPONENT and false gives UN_BLOCK_OPPONENT. The body is empty,
         * the stanza type is OPPONENT_BLOCKING, and the record is never marked as a group message.
         */
        fun createBlockMessage(fromJid: String, toJid: String, block: Boolean): LocalMessage {

            var messageType = MessageType.BLOCK_OPPONENT
            if (!block)
                messageType = MessageType.UN_BLOCK_OPPONENT

            val localMessage = LocalMessage(
                UUID.randomUUID().toString(),
                fromJid,
                toJid,
                toJid,
                timestamp.toLong(),
                -1L,
                -1L,
                MessageStatus.WAITING,
                messageType,
                "",
                StanzaType.OPPONENT_BLOCKING,
                false,
                false,
                false,
                null,
                false,
                null,
                false,
                null,
                null,
                -1L
            )
            return localMessage
        }

        /**
         * Uses the reminder conversation id for all four id fields and `msgTime` for all three
         * time fields, rather than the current clock.
         */
        fun createReminderMessage(msgTime: Long): LocalMessage {
            val localMessage = LocalMessage(
                Constants.reminder_conversation_id,
                Constants.reminder_conversation_id,
                Constants.reminder_conversation_id,
                Constants.reminder_conversation_id,
                msgTime,
                msgTime,
                msgTime,
                MessageStatus.WAITING,
                MessageType.TEXT,
                BaseApplication.getApplication()!!.getString(R.string.bower_reminders),
                StanzaType.NEW_MESSAGE,
                false,
                false,
                false,
                null,
                false,
                null,
                false,
                null,
                null,
                -1L
            )
            return localMessage
        }


        /**
         * Same clock read as `timestamp`, returned as a number instead of a string.
         */
        fun getTimestampLong(): Long {
            val c = Calendar.getInstance()
            return c.timeInMillis
        }

        @get:JvmName("timestampLong")
        val timestampLong: Long get() = getTimestampLong()

    }

}
