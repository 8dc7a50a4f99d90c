/*
 * Sends outgoing chat traffic over XMPP and keeps the local database and UI events in step with
 * it. sendMessage stores each new message and then routes it to a channel fan-out, a group
 * fan-out, or a one-to-one path. The one-to-one path sends a direct stanza or requests a push
 * notification first, depending on the recipient's roster presence. Direct sends go through
 * sendRawMessageWithXmpp, whose asynchronous callbacks feed updateMessageStatus; that method moves
 * the stored status under rules that keep a delivered message from moving back. Nearly all work
 * runs in separate GlobalScope jobs on the IO dispatcher, so separate launches have no ordering
 * between them. Most group-management calls hit the REST API first, then send one stanza per
 * member, store the conversation and post an UpdateConversationEvent.
 */
package com.tallenia.bowerchat.network.xmpp

import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.Constants.MimeType
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewConversationEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.events.UpdateConversationEvent
import com.tallenia.bowerchat.model.room.ChannelMessageOneToMany
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.MessageCondition.DATA
import com.tallenia.bowerchat.network.xmpp.MessageCondition.METADATA
import com.tallenia.bowerchat.network.xmpp.MessageStatus.FAIL
import com.tallenia.bowerchat.network.xmpp.MessageStatus.SENT
import com.tallenia.bowerchat.network.xmpp.MessageStatus.WAITING
import com.tallenia.bowerchat.network.xmpp.MessageType.BLOCK_OPPONENT
import com.tallenia.bowerchat.network.xmpp.MessageType.CONTACT
import com.tallenia.bowerchat.network.xmpp.MessageType.CURRENT_LOCATION
import com.tallenia.bowerchat.network.xmpp.MessageType.LINK
import com.tallenia.bowerchat.network.xmpp.MessageType.PLACE_LOCATION
import com.tallenia.bowerchat.network.xmpp.MessageType.TEXT
import com.tallenia.bowerchat.network.xmpp.MessageType.UNDO_MESSAGE
import com.tallenia.bowerchat.network.xmpp.audio.XmppAudioSender
import com.tallenia.bowerchat.network.xmpp.image.XmppDocumentSender
import com.tallenia.bowerchat.network.xmpp.image.XmppImageSender
import com.tallenia.bowerchat.network.xmpp.image.XmppVideoSender
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.ui.chat.adapter.copyFileToBowerFolder
import com.tallenia.bowerchat.utils.BlockedUsersApiFetchWorker
import java.io.File
import java.util.HashSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smackx.muc.MultiUserChatException
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.json.JSONObject
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart

/**
 * Holds the connection, REST client, event bus, database, packet builder and credentials that
 * every method reads; the media senders further down are each built with this instance as their
 * only argument.
 */
class XmppSender(
    val xmppClient: XmppClient,
    val restApi: RestApi,
    val eventBus: EventBus,
    val database: BowerDatabase,
    val xmppPacketBuilder: XmppPacketBuilder,
    val authManager: AuthManager
) {
    internal val TAG = "XmppSender"
    val mapWaitingTasks = HashSet<String>()

    /**
     * Entry point for new outgoing messages. Blocking requests go to the backend without being
     * stored. Every other message is stored first and then routed inside one IO job.
     */
    fun sendMessage(message: LocalMessage) {
        // OPPONENT_BLOCKING stanzas are handled only by sendBlockUnBlockToBakend and never reach
        // insertMessageToDb.
        if (message.stanzaType == StanzaType.OPPONENT_BLOCKING) {
            sendBlockUnBlockToBakend(message)
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                // Storing comes first because updateMessageStatus reads the row by id and does
                // nothing when it is missing, so a status change on an unsaved message would be
                // dropped.
                insertMessageToDb(message)
                // When the recipient has already blocked this user, the stored message is failed
                // with a plain Exception, which onFailedMessage maps to FAIL, and nothing is sent.
                if (BlockingHelper.checkIGotAlreadyBlocked(message.toId)) {
                    onFailedMessage(message, Exception())
                    return@launch
                }
                // The channel test comes before the group test, so a message that satisfies both
                // is handled as a channel broadcast.
                if (message.isChannelMessage()) {
                    sendChannelMessage(message)
                } else if (message.isGroup()) {
                    // createScheduledMessage launches its own job and is not awaited, so the
                    // fan-out below starts at once.
                    if (message.isScheduledMessage) createScheduledMessage(message)
                    sendGroupMessage(message)
                } else if (message.toId != authManager.jid) {
                    // Online recipients get a direct stanza. For offline ones, a scheduled message
                    // is registered and sent directly, while an ordinary message goes through
                    // sendWithNotification, which sends the stanza only after the push request
                    // succeeds.
                    if (isUserOnline(message.toId)) {
                        if (message.isScheduledMessage) createScheduledMessage(message)
                        sendRawMessageWithXmpp(message, DATA)
                    } else {
                        if (message.isScheduledMessage) {
                            createScheduledMessage(message)
                            sendRawMessageWithXmpp(message, DATA)
                        } else {
                            sendWithNotification(message, DATA)
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls the block or unblock endpoint synchronously; any type other than BLOCK_OPPONENT counts
     * as unblock. On an unsuccessful response nothing else happens and no status is touched. An
     * exception from execute() is not caught and ends the job.
     */
    private fun sendBlockUnBlockToBakend(message: LocalMessage) = GlobalScope.launch(Dispatchers.IO) {
        if (message.type == BLOCK_OPPONENT) {
            val responseApi = restApi.blockUser(
                message.toId,
                authManager.token,
                "YOUR_API_KEY"
            ).execute()

            if (responseApi.isSuccessful) {

                // The stanza goes out only when the recipient is online; an offline recipient
                // learns of the block only through the backend.
                if (isUserOnline(message.toId))
                    sendRawMessageWithXmpp(message, DATA)

                // After a successful call, a one-time BlockedUsersApiFetchWorker is enqueued; it
                // is skipped silently when the application or its base context is null.
                val fetchWorker = OneTimeWorkRequest.Builder(
                    BlockedUsersApiFetchWorker::class.java
                ).build()

                BaseApplication.getApplication()?.baseContext
                    ?.let {
                        WorkManager.getInstance(
                            it
                        ).enqueue(fetchWorker)
                    }
            }
        } else {
            // Mirrors the block branch with unBlockUser: same online check, same worker enqueue,
            // same silence on failure.
            val responseApi = restApi.unBlockUser(
                message.toId,
                authManager.token,
                "YOUR_API_KEY"
            ).execute()

            if (responseApi.isSuccessful) {

                if (isUserOnline(message.toId))
                    sendRawMessageWithXmpp(message, DATA)

                val fetchWorker = OneTimeWorkRequest.Builder(
                    BlockedUsersApiFetchWorker::class.java
                ).build()

                BaseApplication.getApplication()?.baseContext
                    ?.let {
                        WorkManager.getInstance(
                            it
                        ).enqueue(fetchWorker)
                    }
            }
        }
    }

    /**
     * Runs synchronously and is called from IO jobs. The conversation row is created before the
     * message row. A NewMessageEvent is posted only for TEXT, LINK, CONTACT, CURRENT_LOCATION and
     * PLACE_LOCATION messages that are not multi-messages. Media, undo messages and channel copies
     * post nothing here.
     */
    private fun insertMessageToDb(message: LocalMessage) {

        createConversationIfNeed(message)

        database.messageDao().insertMessageSync(message)
        // Example: a TEXT message with isMultiMessage true, as sendChannelMessage produces, is
        // stored but posts no NewMessageEvent.
        if ((
                    (
                            message.type == TEXT ||
                            message.type == LINK ||
                            message.type == CONTACT ||
                            message.type == CURRENT_LOCATION ||
                            message.type == PLACE_LOCATION
                            ) && !message.isMultiMessage
                    )
        ) eventBus.post(NewMessageEvent(message))
    }

    /**
     * Only WAITING or FAIL messages are retried; SENT, RECEIVED and SEEN ones are left alone. A
     * scheduled message keeps its timestamp so its delivery time does not move, while an ordinary
     * one is restamped with the current time.
     */
    fun retryMessage(message: LocalMessage) {
        if (message.status == WAITING || message.status == FAIL) {
            // Messages to the user's own jid are never retried; the lookup uses the application
            // instance, which must not be null here.
            if (AuthManager.getJid(BaseApplication.getApplication()!!) == message.toId) return
            Log.d(TAG, "retry message " + message.content)
            if (!message.isScheduledMessage) message.messageTimeStamp = XmppPacketBuilder.getTimestampLong()

            // This write runs as a separate job; the send follows it in the same job.
            GlobalScope.launch(Dispatchers.IO) {
                // Resetting to WAITING before the write lets the UI show the message as pending
                // again while the resend is in flight.
                message.status = WAITING
                database.messageDao().insertMessageSync(message)
                if (!message.isMultiMessage) eventBus.post(
                    MessageUpdateEvent(
                        where = "retryMessage",
                        message = message.clone()
                    )
                )
                // The resend goes out as DATA with no presence check, unlike sendMessage, so an
                // offline recipient gets no push notification on retry.
                sendRawMessageWithXmpp(message, DATA)
            }
        }
    }

    /**
     * Resends a group copy with the METADATA condition. On a matching reply, the group sub-message
     * row with the same id is marked SENT. There is no error handler, so a failed retry leaves
     * that row unchanged, and the main message table is not touched.
     */
    fun retryGroupMessage(message: LocalMessage) {
        if (message.status == WAITING || message.status == FAIL) {
            Log.d(TAG, "retry group message ->" + message.content + " to-> " + message.toId)
            val xmppMessage = message.clone().toXmppMessage(METADATA)
            xmppClient.connection
                .sendAsync(xmppMessage, StanzaIdFilter(xmppMessage.stanzaId), Constants.stanzaCustomTimeout)
                .onSuccess { database.groupSubMessageDao().updateStatus(message.id, SENT) }
        }
    }

    /**
     * hasConversationSync returns a count, and 0 means no conversation. The new conversation is
     * keyed by the recipient. The recipient's user record is fetched only when the network is
     * available. NewConversationEvent is posted whether or not that fetch happened.
     */
    private fun createConversationIfNeed(message: LocalMessage) {
        if (database.conversationDao().hasConversationSync(message.toId) == 0) {
            // The recipient is both the conversation id and its only member, and the message
            // timestamp fills two of the positional fields.
            val conversation = Conversation(
                message.toId,
                arrayListOf(message.toId),
                message.messageTimeStamp,
                false,
                message.messageTimeStamp,
                false
            )

            database.conversationDao().insertSync(conversation)

            if (BaseApplication.getApplication()!!.isNetworkAvailable()) {
                val response = restApi.getUserInformationSync(
                    message.toId,
                    AuthManager.getToken(BaseApplication.getApplication()!!),
                    "YOUR_API_KEY"
                ).execute()
                // An unsuccessful response is ignored; the conversation row stays in place without
                // a matching user record.
                if (response.isSuccessful) {
                    val body = response.body()
                    database.userDao().insertUserSync(
                        body?.result?.toFriendUser(message.toId, true)!!
                    )
                }
            }

            eventBus.post(NewConversationEvent(conversation))
        }
    }

    /**
     * Wraps the file's absolute path in a one-key JSON object under "file" and returns its string
     * form.
     */
    fun getFailedFilePathExtra(file: File): String {
        val jsonObject = JSONObject()
        jsonObject.put("file", file.absolutePath)
        return jsonObject.toString()
    }

    /**
     * Sets WAITING, builds the stanza from a clone, asks for a delivery receipt and sends it. The
     * status updates write into localMessage itself, not into the clone.
     */
    fun sendRawMessageWithXmpp(localMessage: LocalMessage, messageCondition: MessageCondition) {
        // updateMessageStatus launches its own IO job, so this write is not ordered with the
        // callbacks registered below.
        updateMessageStatus(MessageStatus.WAITING, localMessage)
        val xmppMessage = localMessage.clone().toXmppMessage(messageCondition)
        DeliveryReceiptRequest.addTo(xmppMessage)
        // Receipts under XEP-0184 refer to the id of the sent stanza, so the row records that id
        // as its receipt id.
        database.messageDao().updateReceiptId(localMessage.id, xmppMessage.stanzaId)
        // sendAsync waits up to Constants.stanzaCustomTimeout for a stanza carrying the same id. A
        // timeout reaches onError as a NoResponseException and an error reply as an XMPPException;
        // onFailedMessage records both as SENT.
        xmppClient.connection
            .sendAsync(
                xmppMessage,
                StanzaIdFilter(xmppMessage.stanzaId),
                Constants.stanzaCustomTimeout
            )
            .onSuccess {
                onSuccessMessage(localMessage)
            }
            .onError { exception ->
                onFailedMessage(localMessage, exception)
            }
    }

    /**
     * Acknowledges an incoming message to its sender. Messages whose fromId equals this user's
     * phone number are skipped. A clone gets RECEIVED and the arrival time, and the status packet
     * is sent only while connected. The local row is not changed and no callback is attached.
     */
    fun sendReceivedMessage(message: LocalMessage) = GlobalScope.launch(Dispatchers.IO) {
        val receivedMessage = message.clone()
        if (receivedMessage.fromId == authManager.phoneNumber) return@launch
        receivedMessage.status = MessageStatus.RECEIVED
        receivedMessage.arrivedTimeStamp = System.currentTimeMillis()
        if (xmppClient.connection.isConnected)
            xmppPacketBuilder.updateMessageStatus(
                receivedMessage.fromId,
                MessageStatus.RECEIVED, receivedMessage
            ).let { xmppClient.connection.sendAsync(it, StanzaIdFilter(it.stanzaId)) }
    }


    /**
     * Success goes through the guarded SENT branch, so a row already at RECEIVED or SEEN keeps
     * that status.
     */
    private fun onSuccessMessage(message: LocalMessage) {
        updateMessageStatus(MessageStatus.SENT, message)
    }

    /**
     * Maps send errors to statuses: NoResponseException and XMPPException become SENT, anything
     * else becomes FAIL. Example: an unsuccessful push request produces a plain Exception and
     * therefore FAIL.
     */
    internal fun onFailedMessage(message: LocalMessage, exception: Exception) {
        if (exception is SmackException.NoResponseException) {
            updateMessageStatus(MessageStatus.SENT, message)
        } else {
            if (exception is XMPPException) {
                updateMessageStatus(MessageStatus.SENT, message)
            } else updateMessageStatus(MessageStatus.FAIL, message)
        }
    }

    /**
     * Reads the stored row first; if none exists, nothing is written and no event is posted. SEEN
     * and WAITING always overwrite. SENT and FAIL apply only when the stored status is not SEEN,
     * RECEIVED or SENT, and any other target status writes nothing. The in-memory message is
     * updated together with the row.
     */
    private fun updateMessageStatus(messageStatus: MessageStatus, message: LocalMessage) =
        GlobalScope.launch(Dispatchers.IO) {
            var messagePrev = database.messageDao().getMessageSyncNullable(message.id)
            if (messagePrev != null) {
                when (messageStatus) {
                    // This branch has no guard, so SEEN or WAITING replaces any stored status,
                    // including RECEIVED.
                    MessageStatus.SEEN, MessageStatus.WAITING -> {
                        message.status = messageStatus
                        database.messageDao().updateStatus(message.id, messageStatus)
                    }
                    // A message that already reached the server or the recipient keeps its status
                    MessageStatus.SENT -> {
                        if (!(messagePrev.status == MessageStatus.SEEN ||
                                    messagePrev.status == MessageStatus.RECEIVED ||
                                    messagePrev.status == MessageStatus.SENT)
                        ) {
                            message.status = messageStatus
                            database.messageDao().updateStatus(message.id, messageStatus)
                        }
                    }
                    // Example: stored SENT plus a late error leaves SENT in place, while stored
                    // WAITING plus the same error becomes FAIL.
                    MessageStatus.FAIL -> {
                        if (!(messagePrev.status == MessageStatus.SEEN ||
                                    messagePrev.status == MessageStatus.RECEIVED ||
                                    messagePrev.status == MessageStatus.SENT)
                        ) {
                            message.status = messageStatus
                            database.messageDao().updateStatus(message.id, messageStatus)
                        }
                    }
                    else -> {
                    }
                }

                // The event is posted even when the guard skipped the write; it then carries the
                // status already held in memory. It is always labelled "onFailedMessage", and
                // multi-messages post nothing.
                if (!message.isMultiMessage) {
                    eventBus.post(
                        MessageUpdateEvent(
                            where = "onFailedMessage",
                            message = message.clone()
                        )
                    )
                }
            }
        }


    /**
     * Each undo runs in its own job, so the undos are not ordered among themselves.
     */
    fun undoMessages(selectedMessages: ArrayList<LocalMessage>) {
        for (message in selectedMessages)
            undoMessage(message)
    }

    /**
     * Turns the message into UNDO_MESSAGE with empty content, saves it and posts an update. It
     * then propagates the change: group messages to members, channel messages to every copy, and
     * everything else as a single update stanza.
     */
    fun undoMessage(message: LocalMessage): Job = GlobalScope.launch(Dispatchers.IO) {
        message.type = UNDO_MESSAGE
        message.content = ""
        database.messageDao().insertMessageSync(message)
        // Posts on EventBus.getDefault(), not on the eventBus passed to the constructor.
        EventBus.getDefault().post(
            MessageUpdateEvent(
                where = "undoMessage",
                message = message.clone()
            )
        )
        // Here the group test comes before the channel test, the reverse of the order in
        // sendMessage.
        when {
            message.isGroup() -> updateGroupMessage(message)
            message.isChannelMessage() -> updateChannelMessage(message)
            else -> {
                updateMessage(message, message.isScheduledMessage)
                // A scheduled one-to-one message is deleted locally only after its update stanza
                // has been handed to the connection.
                if (message.isScheduledMessage) database.messageDao().deleteMessage(message)
            }
        }
    }

    /**
     * Replaces content, marks the message edited, saves it and posts an update, then propagates
     * the edit through the same group and channel routes as undoMessage.
     */
    fun editMessage(content: String, message: LocalMessage): Job = GlobalScope.launch(Dispatchers.IO) {
        message.content = content
        message.isEdited = true
        database.messageDao().insertMessageSync(message)
        EventBus.getDefault().post(
            MessageUpdateEvent(
                where = "editMessage",
                message = message.clone()
            )
        )
        when {
            message.isGroup() -> updateGroupMessage(message)
            message.isChannelMessage() -> updateChannelMessage(message)
            else -> {
                if (message.isScheduledMessage) {
                    // For a scheduled one-to-one message, the server-side schedule gets the new
                    // content and the timestamp as a string. Any exception is only printed, so the
                    // XMPP update below still runs.
                    try {
                        restApi.updateScheduledMessage(
                            message.id,
                            "",
                            getMessageContent(BaseApplication.getApplication()!!, message.type, message.content),
                            message.messageTimeStamp.toString(),
                            authManager.token,
                            "YOUR_API_KEY"
                        ).execute()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                // isSchedule is always false here, even for scheduled messages.
                updateMessage(message, false)
            }
        }
    }

    /**
     * Fans a group message out to every member except this user. Each member gets a clone with a
     * fresh id, this user as sender and WAITING, plus a sub-message row linked to the parent id.
     * Example: members [self, A, B] give two clones, two rows and two stanzas.
     */
    private fun sendGroupMessage(groupMessage: LocalMessage) {
        val groupID = groupMessage.conversationId
        // The parent is stored as SENT before any member send, and its status does not follow the
        // members' outcomes.
        groupMessage.status = MessageStatus.SENT
        insertMessageToDb(groupMessage)

        val conversation = database.conversationDao().getConversationSync(groupID)


        for (userConv in conversation.getUsers()) {
            if (userConv != authManager.jid) {

                // A fresh UUID per recipient gives each copy and its sub-message row their own id,
                // separate from the parent's.
                val message = groupMessage.clone().apply {
                    id = UUID.randomUUID().toString()
                    fromId = authManager.jid
                    toId = userConv
                    stts = WAITING
                }

                val subMessage = message.toSubGroupMessage(groupMessage.id)
                database.groupSubMessageDao().insertMessageSync(subMessage)

                // Offline members also get a push notification, except for scheduled messages, and
                // a sub-message update is posted in its own job.
                if (!isUserOnline(message.toId)) {
                    if (!groupMessage.isScheduledMessage)
                        sendWithNotificationGroup(message, DATA)
                    GlobalScope.launch(Dispatchers.IO) {
                        postSubGroupMessageUpdate(subMessage)
                    }
                }
                // The direct stanza goes to every member, online or not, so an offline member can
                // get both the push and the stanza.
                sendRawMessageWithXmpp(message, DATA)
            }
        }
        // Saves the parent again and posts its update in a separate job after the loop has queued
        // all sends.
        GlobalScope.launch(Dispatchers.IO) {
            database.messageDao().insertMessageSync(groupMessage)
            eventBus.post(
                MessageUpdateEvent(
                    where = "sendGroupMessage",
                    message = groupMessage.clone()
                )
            )
        }
    }

    /**
     * Wraps updateGroupMessageTask in its own IO job; callers do not wait for it.
     */
    private fun updateGroupMessage(groupMessage: LocalMessage): Job = GlobalScope.launch(Dispatchers.IO) {
        updateGroupMessageTask(groupMessage)
    }

    /**
     * Broadcasts a channel message as individual one-to-one copies. The parent is marked multi and
     * SENT and stored. Each listed user, with no self filter, then gets a clone with its own id
     * and conversationId set to that user. The clone is linked to the parent through a
     * ChannelMessageOneToMany row and routed through sendMessage.
     */
    private fun sendChannelMessage(channelMessage: LocalMessage) {
        val channelId = channelMessage.toId
        // Setting the multi flag before the insert stops insertMessageToDb from posting a
        // NewMessageEvent for the parent.
        channelMessage.isMultiMessage = true
        channelMessage.status = MessageStatus.SENT
        insertMessageToDb(channelMessage)

        val conversation = database.conversationDao().getConversationSync(channelId)


        for (userJid in conversation.getUsers()) {
            val message = channelMessage.clone().apply {
                conversationId = userJid
                id = UUID.randomUUID().toString()
                isMultiMessage = true
                toId = userJid
                stts = WAITING
                messageTimeStamp = messageTimeStamp
            }
            database.channelMessageDao()
                .insertChannelMessage(ChannelMessageOneToMany(channelMessage.id, message.id))
            database.messageDao().insertMessageSync(message)
            // sendMessage launches a new job per copy, so copies are stored again and sent in no
            // fixed order.
            sendMessage(message)
        }
        // The parent is saved again after all copies have been handed off.
        database.messageDao().insertMessageSync(channelMessage)
    }

    /**
     * Pushes an edit or undo from a channel parent to each linked copy. The content and type are
     * copied, and conversationId is reset to the copy's recipient. Clearing the multi flag lets
     * updateMessage post its update event; the flag is set back before the copy is saved, so
     * insertMessageToDb posts nothing.
     */
    fun updateChannelMessage(channelMessage: LocalMessage) {
        GlobalScope.launch(Dispatchers.IO) {
            val channel_messages = database.channelMessageDao().getChannelSubmessages(channelMessage.id)
            for (channel_message in channel_messages) {
                val message = database.messageDao().getMessageSync(channel_message.messageId)
                message.content = channelMessage.content
                message.type = channelMessage.type
                message.isMultiMessage = false
                message.conversationId = message.toId
                updateMessage(message, false)
                message.isMultiMessage = true
                insertMessageToDb(message)
            }
        }
    }

    /**
     * Runs createScheduledMessageTask in its own job; callers continue without waiting for it.
     */
    fun createScheduledMessage(message: LocalMessage) = GlobalScope.launch(Dispatchers.IO) { createScheduledMessageTask(message) }

    /**
     * Own messages are never marked seen. A clone carrying SEEN and the current time is sent to
     * the original sender, and the local row is then set to SEEN through the unguarded branch of
     * updateMessageStatus.
     */
    fun sendSeenMessage(message: LocalMessage) {
        if (message.fromId == authManager.jid) {
            return
        }

        val seenMessage = message.clone().apply {
            status = MessageStatus.SEEN
            seenTimeStamp = System.currentTimeMillis()
        }
        // Unlike sendReceivedMessage, this send does not check isConnected first.
        xmppPacketBuilder.updateMessageStatus(seenMessage.fromId, MessageStatus.SEEN, seenMessage)
            .let {
                xmppClient.connection.sendAsync(it, StanzaIdFilter(it.stanzaId))
            }
        updateMessageStatus(MessageStatus.SEEN, message)
    }

    @Synchronized
    fun setOnline(): Job = GlobalScope.launch(Dispatchers.IO) { setOnlineTask() }

    /**
     * setOffline and setSubscribed are plain job wrappers with no synchronization.
     */
    fun setOffline(): Job = GlobalScope.launch(Dispatchers.IO) { setOfflineTask() }

    fun setSubscribed(): Job = GlobalScope.launch(Dispatchers.IO) { setSubscribedTask() }

    fun isGroupJid(jid: String): Boolean {
        return jid.contains("conference")
    }

    /**
     * Acts only while the connection is both connected and authenticated. IllegalArgumentException
     * anywhere in the job is swallowed.
     */
    fun sendComposing(jid: String, composing: Boolean) = GlobalScope.launch(Dispatchers.IO) {
        try {
            if (xmppClient.connection.isConnected && xmppClient.connection.isAuthenticated) {
                // For groups, each member except this user gets a composing stanza through
                // sendStanza without a presence check. A NotConnectedException is ignored per
                // member, so the loop continues.
                if (isGroupJid(jid)) {
                    database.conversationDao().getConversationSyncNullable(jid)?.also {
                        for (user in it.getUsers()) {
                            if (user != authManager.jid) {
                                try {
                                    xmppPacketBuilder.composing(user, composing, true, it.id)
                                        .apply { xmppClient.connection.sendStanza(this) }
                                } catch (e: SmackException.NotConnectedException) {
                                }
                            }
                        }
                    }
                } else if (isUserOnline(jid)) {
                    // One-to-one composing is sent only to online users, with
                    // SendComposingSuccessCallback attached on success.
                    xmppPacketBuilder.composing(jid, composing)
                        .apply {
                            xmppClient.connection.sendAsync(
                                this,
                                StanzaIdFilter(stanzaId)
                            ).onSuccess(SendComposingSuccessCallback)
                        }
                }
            }
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Sends an edit or undo. Channel and group messages are delegated; a one-to-one message
     * becomes a messageUpdate stanza whose third argument is false only for UNDO_MESSAGE. The
     * stanza goes out with a receipt request and a timeout but no callbacks.
     */
    fun updateMessage(message: LocalMessage, isSchedule: Boolean) {
        if (message.isChannelMessage()) {
            updateChannelMessage(message)
        } else if (message.isGroup()) {
            updateGroupMessage(message)
        } else {
            xmppPacketBuilder.messageUpdate(
                message.toId,
                message,
                message.type != UNDO_MESSAGE,
                isSchedule
            )
                .also {
                    // SENT is set only on the in-memory object; the stored status is not updated
                    // here.
                    message.status = MessageStatus.SENT
                    DeliveryReceiptRequest.addTo(it)
                    // The row's receipt id is replaced with the id of the update stanza.
                    database.messageDao().updateReceiptId(message.id, it.stanzaId)
                    xmppClient.connection.sendAsync(
                        it,
                        StanzaIdFilter(it.stanzaId),
                        Constants.stanzaCustomTimeout
                    )
                }
            // The event is labelled "sendWithNotification" regardless of the caller, and
            // multi-messages post nothing.
            if (!message.isMultiMessage) EventBus.getDefault().post(
                MessageUpdateEvent(
                    where = "sendWithNotification",
                    message = message.clone()
                )
            )
        }
    }

    /**
     * Requests a push notification synchronously and sends the stanza only after it succeeds. The
     * notification is always built with DATA, while the stanza uses messageCondition. An
     * unsuccessful response is failed with the response message, which maps to FAIL.
     */
    fun sendWithNotification(localMessage: LocalMessage, messageCondition: MessageCondition) {
        val name = authManager.user.name
        try {
            val responseApi = restApi.sendPushNotificationSync(
                localMessage.clone().toXmppMessage(DATA).toNotificationMessage(name),
                authManager.token,
                "YOUR_API_KEY"
            ).execute()
            if (responseApi.isSuccessful) {
                sendRawMessageWithXmpp(localMessage, messageCondition)
                if (!localMessage.isMultiMessage)
                    EventBus.getDefault().post(
                        MessageUpdateEvent(
                            "sendWithNotification",
                            localMessage.clone()
                        )
                    )
            } else {
                onFailedMessage(localMessage, Exception(responseApi.message()))
            }
        } catch (e: java.lang.Exception) {
            // Any exception from the request is passed on unchanged, so its class decides between
            // SENT and FAIL in onFailedMessage.
            onFailedMessage(localMessage, e)
        }
    }

    /**
     * Pushes a notification for one group copy when the network is available, and marks the
     * sub-message SENT on success. Failures are only printed.
     */
    fun sendWithNotificationGroup(localMessage: LocalMessage, messageCondition: MessageCondition) {
        try {
            if (BaseApplication.getApplication()!!.isNetworkAvailable()) {
                // For group messages the sender name gets " @" plus the group's display name; a
                // user X in group Y yields "X @Y".
                var name = authManager.user.name
                if (localMessage.isGroup()) {
                    val conversation = database.conversationDao()
                        .getConversationSync(localMessage.groupJID!!)
                    name += " @" + conversation.name(BaseApplication.getApplication()!!)
                }
                // Unlike sendWithNotification, the notification here is built with the caller's
                // messageCondition.
                val responseApi = restApi.sendPushNotificationSync(
                    localMessage.clone().toXmppMessage(messageCondition).toNotificationMessage(name),
                    authManager.token,
                    "YOUR_API_KEY"
                ).execute()
                if (responseApi.isSuccessful) {
                    database.groupSubMessageDao().updateStatus(localMessage.id, MessageStatus.SENT)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends subscribed and then subscribe, both from this user's jid, which under RFC 6121 accepts
     * the peer's request and asks for theirs in return. It acts only while connected and
     * authenticated; a NotConnectedException is printed.
     */
    fun approveFriendSubscription(fromId: Jid) = GlobalScope.launch(Dispatchers.IO) {
        try {
            val connection = xmppClient.connection
            if (connection.isConnected && connection.isAuthenticated) {

                val presence1 = Presence(Presence.Type.subscribed).apply {
                    from = JidCreate.from(authManager.jid)
                    to = fromId
                }
                connection.sendStanza(presence1)

                val presence = Presence(Presence.Type.subscribe).apply {
                    from = JidCreate.from(authManager.jid)
                    to = fromId
                }
                connection.sendStanza(presence)

            }
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
        }
    }

    /**
     * Same two presences to the bare jid, without a from address and with no exception handling.
     */
    fun approveFriendSubscription(fromId: String) = GlobalScope.launch(Dispatchers.IO) {

        val connectionX = xmppClient.connection
        if (connectionX.isConnected && connectionX.isAuthenticated) {

            Presence(Presence.Type.subscribed)
                .apply { to = JidCreate.bareFrom(fromId) }
                .apply { connectionX.sendStanza(this) }

            Presence(Presence.Type.subscribe)
                .apply { to = JidCreate.bareFrom(fromId) }
                .apply { connectionX.sendStanza(this) }
        }
    }

    /**
     * Group jids always count as online. Without network or without a connection the answer is
     * false. Otherwise the roster presence of the bare jid must be available and not away:
     * available with mode dnd gives true, available with mode away gives false.
     */
    fun isUserOnline(jid: String): Boolean {
        if (jid.contains("conference")) return true
        if (!BaseApplication.getApplication()!!.isNetworkAvailable()) return false
        val connection = xmppClient.connection
        // This check accepts connected or authenticated, while most other methods require both.
        if (connection.isConnected || connection.isAuthenticated) {
            val roster = Roster.getInstanceFor(connection)
                .getPresence(JidCreate.bareFrom(jid))
            if (roster.type.toString() != "available" || roster.mode == Presence.Mode.away)
                return false
        } else {
            return false
        }
        return true
    }

    /**
     * Copies the recording into the app folder and hands the copy to a new XmppAudioSender.
     */
    fun sendAudioMessage(toJid: String, audioFile: File, createTime: Long, replyMessageId: String?) {
        val newAudioFile = copyFileToBowerFolder(toJid, audioFile, MimeType.AUDIO)
        XmppAudioSender(this).sendMessage(toJid, newAudioFile, createTime, replyMessageId)
    }

    /**
     * Each retry builds a fresh sender instance; no sender is kept between calls.
     */
    fun retryAudioMessage(message: LocalMessage) {
        XmppAudioSender(this).retryMessage(message)
    }

    fun sendImageMessage(toJid: String, imageFile: File, title: String?, createTime: Long, replyMessageId: String?) {
        val newImageFile = copyFileToBowerFolder(toJid, imageFile, MimeType.IMAGE)
        XmppImageSender(this).sendMessage((toJid), newImageFile, (title), (createTime), replyMessageId)
    }

    fun retryImageMessage(message: LocalMessage) {
        XmppImageSender(this).retryMessage(message)
    }

    /**
     * Looks for an earlier copy whose name has spaces removed, for example "my clip.mp4" becomes
     * "myclip.mp4". A copy over 1024 bytes is reused and flagged true; otherwise the video is
     * copied again and flagged false. The original file is passed in both cases.
     */
    fun sendVideoMessage(toJid: String, videofile: File, title: String?, createTime: Long, replyMessageId: String?) {
        val videoFile = File(Constants.getAttachmentPath(MimeType.VIDEO, toJid, videofile.getName().replace(" ", "")))
        if (videoFile.exists() && videoFile.length() > 1024) {
            XmppVideoSender(this).sendMessage(toJid, videoFile, videofile, title, createTime, true, replyMessageId)
        } else {
            val newVideoFile = copyFileToBowerFolder(toJid, videofile, MimeType.VIDEO)
            XmppVideoSender(this).sendMessage(toJid, newVideoFile, videofile, title, createTime, false, replyMessageId)
        }
    }

    fun retryVideoMessage(message: LocalMessage) {
        XmppVideoSender(this).retryMessage(message)
    }

    fun sendDocument(conversationId: String, documentFile: File, createTime: Long, replyMessageId: String?) {
        val newDocumentFile = copyFileToBowerFolder(conversationId, documentFile, MimeType.DOCUMENT)
        // Documents are sent with an empty title, and the conversation id serves as the target.
        XmppDocumentSender(this).sendMessage(conversationId, newDocumentFile, "", createTime, replyMessageId)
    }

    fun retryDocumentMessage(message: LocalMessage) {
        XmppDocumentSender(this).retryMessage(message)
    }

    /**
     * Spaces are stripped for the two presences built here and for approveFriendSubscription,
     * which receives the stripped id. It runs as a separate job.
     */
    fun subscribeUserOnlineStatus(conv_id: String) = GlobalScope.launch(Dispatchers.IO) {
        try {
            val jid = conv_id.replace(" ", "")

            val connection = xmppClient.connection
            if (connection.isConnected && connection.isAuthenticated) {

                // Sends subscribe and then available presence directly to the peer, both from this
                // user's jid.
                val presence = Presence(Presence.Type.subscribe).apply {
                    from = JidCreate.from(authManager.jid)
                    to = JidCreate.from(jid)
                }
                connection.sendStanza(presence)

                val presenceAvailable = Presence(Presence.Type.available).apply {
                    from = JidCreate.from(authManager.jid)
                    to = JidCreate.from(jid)
                }
                connection.sendStanza(presenceAvailable)

                // This starts another job that is not awaited, so the approval may land after this
                // job ends.
                approveFriendSubscription(JidCreate.bareFrom(jid))
            }
        } catch (e: SmackException.NotConnectedException) {
        }
    }

    fun unsubscribeUserOnlineStatus(conversationId: String) {
        val connection = xmppClient.connection
        if (connection.isConnected) {
            val presenceUnsubscribe = Presence(Presence.Type.unsubscribe).apply {
                from = JidCreate.from(authManager.jid)
                to = JidCreate.from(conversationId)
            }
        }
    }

    /**
     * Sends the picture stanza to every listed member, this user included, then stores the picture
     * locally and posts the update. The REST call runs last, and its result does not undo the
     * local change.
     */
    fun updateGroupPicture(fileUrl: String, groupJid: String): Job = GlobalScope.launch(Dispatchers.IO) {
        database.conversationDao().getConversationSync(groupJid).apply {
            for (user in getUsers()) {
                xmppPacketBuilder.updateGroupPicture(fileUrl, id, user)
                    .let { xmppClient.connection.sendAsync(it, StanzaIdFilter(it)) }
            }
            groupPicture = fileUrl
            database.conversationDao().insertSync(this)
            eventBus.post(UpdateConversationEvent(this))

            restApi.setGroupImage(groupJid, fileUrl, authManager.token, "YOUR_API_KEY")
                .execute()
        }
    }

    /**
     * The REST add runs first and its result is not checked. Because addUser runs before the loop,
     * the new member is invited and also receives the addGroupUser stanza. sendInvitationGroup
     * blocks this job while it joins the room.
     */
    fun addUserGroup(conversation: Conversation, userJid: String): Job = GlobalScope.launch(Dispatchers.IO) {
        restApi.addUser(userJid, conversation.id, authManager.token, "YOUR_API_KEY").execute()
        conversation.apply {
            addUser(userJid)
            sendInvitationGroup(this, userJid)
            for (user in getUsers()) {
                xmppPacketBuilder.addGroupUser(userJid, id, user)
                    .let { xmppClient.connection.sendAsync(it, StanzaIdFilter(it)) }
            }
            database.conversationDao().insertSync(this)
            eventBus.post(UpdateConversationEvent(this))
        }
    }

    /**
     * The REST removal and admin removal run first. Stanzas go out before removeUser, so the
     * removed member is among the recipients.
     */
    fun removeUserGroup(conversation: Conversation, userJid: String): Job = GlobalScope.launch(Dispatchers.IO) {
        restApi.removeFromGroup(conversation.id, userJid, authManager.token, "YOUR_API_KEY")
            .execute()
        restApi.removeAdmin(conversation.id, userJid, authManager.token, "YOUR_API_KEY")
            .execute()
        conversation.apply {
            for (user in getUsers()) {
                xmppPacketBuilder.deleteGroupUser(userJid, id, user)
                    .let { xmppClient.connection.sendAsync(it, StanzaIdFilter(it.stanzaId)) }
            }
            removeUser(userJid)
            database.conversationDao().insertSync(this)
            eventBus.post(UpdateConversationEvent(this))
        }
    }

    /**
     * The name is sent to all members before it is stored, and the REST result is not checked.
     */
    fun updateGroupName(conversation: Conversation, name: String): Job = GlobalScope.launch(Dispatchers.IO) {
        restApi.updateGroupName(conversation.id, name, authManager.token, "YOUR_API_KEY")
            .execute()
        conversation.apply {
            for (user in getUsers()) {
                xmppPacketBuilder.updateGroupName(name, id, user)
                    .let { xmppClient.connection.sendAsync(it, StanzaIdFilter(it.stanzaId)) }
            }
            groupName = name
            database.conversationDao().insertSync(this)
            eventBus.post(UpdateConversationEvent(this))
        }
    }

    /**
     * Members are told of the new admin before addAdmin updates the local copy.
     */
    fun addAdminGroup(conversation: Conversation, jid: String): Job = GlobalScope.launch(Dispatchers.IO) {
        restApi.addAdmin(conversation.id, jid, authManager.token, "YOUR_API_KEY").execute()
        conversation.apply {
            for (user in getUsers()) {
                xmppPacketBuilder.setAdminGroupUser(jid, id, user)
                    .let { xmppClient.connection.sendAsync(it, StanzaIdFilter(it.stanzaId)) }
            }
            addAdmin(jid)
            database.conversationDao().insertSync(this)
            eventBus.post(UpdateConversationEvent(this))
        }
    }

    /**
     * A sole admin hands the role to the first other member before leaving; example: admins
     * [self], users [self, B, C] makes B admin. The job runs on the default dispatcher, and the
     * two calls launch separate unordered jobs.
     */
    fun exitGroup(conversation: Conversation): Job = GlobalScope.launch {
        if (conversation.groupAdmins.contains(authManager.jid) &&
            conversation.groupAdmins.size == 1 &&
            conversation.getUsers().isNotEmpty()
        ) {
            for (user in conversation.getUsers()) {
                if (user != authManager.jid) {
                    addAdminGroup(conversation, user)
                    removeUserGroup(conversation, authManager.jid)
                    return@launch
                }
            }
        }
        // Reached when this user is not the sole admin or no other member exists; for example,
        // users [self] alone fall through the loop to here.
        removeUserGroup(conversation, authManager.jid)
    }

    /**
     * Joins the multi-user room under this user's jid as nickname, requesting no history, then
     * invites jid with the group data as the reason text and pushes a new-group notification. It
     * blocks the calling thread and is called from addUserGroup's IO job.
     */
    fun sendInvitationGroup(conversation: Conversation, jid: String) {
        val groupChat =
            MultiUserChatManager.getInstanceFor(
                xmppClient.connection
            ).getMultiUserChat(JidCreate.entityBareFromUnescaped(conversation.id))
        try {
            val mucEnterConfiguration = groupChat.getEnterConfigurationBuilder(Resourcepart.from(authManager.jid))
                .withPassword(null).requestNoHistory().build()
            // makeInstant accepts the default configuration for a newly created room. Smack's
            // createOrJoin returns null when the room already existed, which lands in the
            // NullPointerException catch.
            if (!groupChat.isJoined) groupChat.createOrJoin(mucEnterConfiguration).makeInstant()
        } catch (e: MultiUserChatException.MucAlreadyJoinedException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        val message = xmppPacketBuilder.getGroupData(
            arrayListOf(authManager.jid),
            conversation.createDate,
            conversation.id,
            conversation.groupPicture,
            conversation.users_jid,
            conversation.groupName
        )
        // The invite is sent even when joining failed with one of the caught exceptions.
        groupChat.invite(JidCreate.entityBareFromUnescaped(jid), message)

        xmppPacketBuilder.getNewGroupNotificationMap(conversation.groupName, jid).also {
            // The push request runs synchronously and its response is not checked.
            restApi.sendPushNotificationSync(it, authManager.token, "YOUR_API_KEY").execute()
        }
    }
}
