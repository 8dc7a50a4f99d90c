/*
 * Turns incoming XMPP traffic on the app's connection into local database writes and EventBus
 * events for messages, groups, presence and typing state. One instance, obtained through
 * getInstance, registers itself with Smack as both the stanza filter and the async stanza
 * listener, and as a multi-user-chat invitation listener; it registers again whenever a successful
 * MultiConnectionInitializerEvent arrives. Every stanza goes through accept, which fans it out to
 * checks for chat states, presence, delivery-receipt requests and app messages, most of them in
 * their own IO coroutine, so stanzas are handled concurrently and ordering between them relies on
 * fixed delays. App messages become LocalMessage objects and are dispatched by stanza type to
 * handlers that update conversations and messages, fetch missing group or user data over RestApi,
 * and post events for the UI. Group invitations build the conversation straight from the data
 * carried in the invitation reason.
 */
package com.tallenia.bowerchat.network.xmpp

import android.content.Context
import android.util.Log

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.ComposingEvent
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.MultiConnectionInitializerEvent
import com.tallenia.bowerchat.events.NewConversationEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.events.RemovedGroupEvent
import com.tallenia.bowerchat.events.UnreadCountUpdateEvent
import com.tallenia.bowerchat.events.UpdateConversationEvent
import com.tallenia.bowerchat.events.UserOnlineEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.FileDownloader
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.service.NotificationStackHelper
import com.tallenia.bowerchat.service.ShowNotificationHelper
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.utils.BlockedUsersApiFetchWorker
import com.tallenia.bowerchat.utils.BowerCrashlytics
import com.tallenia.bowerchat.utils.InternetUtil

import java.util.Collections
import java.util.Date
import java.util.LinkedHashSet
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.blocking.element.BlockedErrorExtension
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.muc.InvitationListener
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.jxmpp.jid.EntityJid

/**
 * Receives and applies everything the server pushes. xmppSender is used for delivery receipts,
 * subscription approval and retries, database for all persistence, restApi for group and user
 * lookups when a stanza refers to a conversation not yet stored locally, and eventBus for every UI
 * notification.
 */
class XmppReceiver(val xmppSender: XmppSender, val client: XmppClient, val eventBus: EventBus, val database: BowerDatabase, val restApi: RestApi, var xmppPacketBuilder: XmppPacketBuilder, val authManager: AuthManager) : StanzaListener, StanzaFilter, InvitationListener {
    val TAG = "XMPPReceiver"
    /**
     * Wrapped with Collections.synchronizedSet, so single add, remove and contains calls are
     * synchronized on the set, which matters because stanzas are handled on several IO threads at
     * once; iterating it still needs a lock on the set itself.
     */
    private val processingMessages = Collections.synchronizedSet(LinkedHashSet<String>())

    companion object {
        private var INSTANCE: XmppReceiver? = null
        // Builds the instance on the first call only; later calls return that same object and
        // ignore their arguments. The AuthManager is taken from xmppSender rather than passed in.
        fun getInstance(xmppSender: XmppSender, client: XmppClient, eventBus: EventBus, database: BowerDatabase,xmppPacketBuilder: XmppPacketBuilder, restApi: RestApi): XmppReceiver {
            if (INSTANCE == null) {
                INSTANCE = XmppReceiver(xmppSender, client, eventBus,database, restApi,xmppPacketBuilder, xmppSender.authManager)
            }
            return INSTANCE!!
        }
    }

    /**
     * Subscribes on the default EventBus, not the injected eventBus, so onAuthenticate receives
     * events posted there, then attaches the Smack listeners to the connection the client
     * currently holds.
     */
    init {
        EventBus.getDefault().register(this)
        initListener()
    }

    /**
     * On a successful (re)authentication the listeners are attached again, because initListener
     * reads client.connection each time and so binds to whatever connection the client holds at
     * that moment.
     */
    @Subscribe
    fun onAuthenticate(event: MultiConnectionInitializerEvent) {
        if (event.success)
            initListener()
    }

    fun initListener() {
        // The same object serves as listener and filter; Smack calls accept for each incoming
        // stanza, and that is where all processing happens.
        client.connection.addAsyncStanzaListener(this, this)
        val multiUserChatManager = MultiUserChatManager.getInstanceFor(client.connection)
        multiUserChatManager.addInvitationListener(this)
    }

    /**
     * Reacts to a group invitation by storing the group locally. The work runs on an IO coroutine,
     * so the Smack thread returns at once.
     */
    override fun invitationReceived(conn: XMPPConnection?, room: MultiUserChat?, inviter: EntityJid?, reason: String?, password: String?, message: Message?, invitation: MUCUser.Invite?) {
        GlobalScope.launch(Dispatchers.IO) {
            // A null reason, or one with exactly this text, carries no group data and is ignored.
            // Otherwise the reason is parsed into a key-to-list map: admins, conv_jid, createdAt,
            // groupJID, groupUsers and name must all be present, or the !! throws inside the
            // coroutine and nothing is stored; groupPicURL is optional and falls back to an empty
            // string.
            if(reason != null && reason != "Multi User Chat is activated! Come!") {
                val map = reason.toGroupData()
                val admins = map["admins"]!!
                val conversationJid = map["conv_jid"]!![0]
                val createdAt = map["createdAt"]!![0].toLong()
                val groupJid = map["groupJID"]!![0]
                val groupPicUrl = if (map.containsKey("groupPicURL")) map["groupPicURL"]!![0] else ""
                val groupUsers = map["groupUsers"]!!
                val groupName = map["name"]!![0]
                // The first entry of the admins list is treated as the group's creator for the
                // "new group" notification text.
                val createby = map["admins"]!![0]

                // The conversation is keyed by the group JID, with createdAt used for both the
                // creation and the last-update fields.
                val conversation = Conversation(groupJid, groupUsers.toArrayList(), createdAt, false, createdAt, groupName,admins.toArrayList(),groupPicUrl)
                database.conversationDao().insertSync(conversation)
                eventBus.post(NewConversationEvent(conversation))
                val localMessage = xmppPacketBuilder.getNewGroupMessage(groupName, createby)
                localMessage.groupJID = groupJid
                localMessage.conversationId = groupJid
                // The conversation is already stored at this point, so onFirstTimeAddedToGroup
                // finds it and only adds the notification message, without a server lookup.
                onFirstTimeAddedToGroup(localMessage)
            }
        }
    }

    /**
     * Smack treats this as the filter. It returns true for every stanza, and the check calls act
     * as the real handlers. checkChatStatePackage, checkOnlineStatus and checkMessage each launch
     * their own coroutine and return at once, so one stanza can be processed by several coroutines
     * at the same time.
     */
    override fun accept(packet: Stanza): Boolean {
        checkChatStatePackage(packet)
        checkOnlineStatus(packet)
        checkDeliveryReceiptRequest(packet)
        checkGroup(packet)
        checkMessage(packet)
        return true
    }

    /**
     * Only Message stanzas that carry the app's own extension and no blocked-error extension
     * continue; packets that toLocalMessage cannot convert (null) are dropped.
     */
    private fun checkMessage(packet: Stanza) = GlobalScope.launch(Dispatchers.IO) {
        if (packet !is Message) return@launch
        if (!packet.hasExtension("bower:chat:app")) return@launch
        if (BlockedErrorExtension.isInside(packet)) return@launch
        val localMessage = packet.toLocalMessage() ?: return@launch
        // For group stanzas whose type ordinal is 6 or above, the sender field holds the group, so
        // it is moved to groupJID and the real sender is taken from the stanza's from address with
        // its resource removed, e.g. "a@host/res" becomes "a@host". The message is then filed
        // under the group conversation.
        if (localMessage.isGroup() && localMessage.stanzaType.ordinal >= 6) {
            localMessage.groupJID = localMessage.fromId
            localMessage.fromId = packet.from.asUnescapedString().split("/")[0]
            localMessage.conversationId = localMessage.groupJID!!
        }
        onMessage(localMessage)
    }

    /**
     * Routes the converted message by stanza type; any type without a branch, including
     * FIRST_TIME_ADDED, is ignored.
     */
    private suspend fun onMessage(localMessage: LocalMessage) {
        when (localMessage.stanzaType) {
            StanzaType.NEW_MESSAGE -> {
                onNewMessage(localMessage)
            }
            StanzaType.MESSAGE_UPDATE -> {
                // Every stanza runs in its own coroutine, so this one-second pause gives a
                // NEW_MESSAGE for the same id that arrived just before a chance to be stored
                // before onMessageUpdated looks it up.
                delay(1000)
                onMessageUpdated(localMessage)
            }
            StanzaType.UPDATE_STATUS -> {
                onMessageUpdateStatus(localMessage)
            }
            StanzaType.ADD_USER -> {
                onAddUserGroup(localMessage)
            }
            StanzaType.DELETE_GROUP_USER -> {
                onDeleteUserGroup(localMessage)
            }
            StanzaType.UPDATE_GROUP_PICTURE -> {
                onUpdateGroupPicture(localMessage)
            }
            StanzaType.UPDATE_GROUP_NAME -> {
                onUpdateGroupName(localMessage)
            }
            StanzaType.CHANGE_ADMIN -> {
                onChangedAdmin(localMessage)
            }
            StanzaType.ADD_ADMIN -> {
                onAddedAdmin(localMessage)
            }
            StanzaType.OPPONENT_BLOCKING -> {
                onBlockingChanged(localMessage)
            }
            else -> {}
        }
    }

    /**
     * Looks up the group locally, falling back to the server, then saves the message as an
     * already-seen group notification stamped with the current time and saves the conversation
     * again. If the group is neither stored nor fetchable, nothing is written.
     */
    private fun onFirstTimeAddedToGroup(localMessage: LocalMessage) {
        var conversation = database.conversationDao().getConversationSyncNullable(localMessage.conversationId)
        conversation = fetchGroupIfNeeded(conversation, localMessage)
        if (conversation != null) {
            localMessage.stanzaType = StanzaType.FIRST_TIME_ADDED
            localMessage.type = MessageType.GROUP_NOTIFICATION
            localMessage.status = MessageStatus.SEEN
            localMessage.messageTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
            database.conversationDao().insertSync(conversation)
        }
    }

    /**
     * Adds the user named in the message content to the group's admin list and records a seen
     * group-notification message; nothing is written when the group cannot be found.
     */
    private fun onAddedAdmin(localMessage: LocalMessage) {
        var conversation = database.conversationDao().getConversationSyncNullable(localMessage.conversationId)
        conversation = fetchGroupIfNeeded(conversation, localMessage)
        if (conversation != null) {
            conversation.addAdmin(localMessage.content)
            localMessage.type = MessageType.GROUP_NOTIFICATION
            localMessage.status = MessageStatus.SEEN
            localMessage.messageTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
            database.conversationDao().insertSync(conversation)
        }
    }

    /**
     * The message itself is not read: any blocking change only queues a one-time
     * BlockedUsersApiFetchWorker to reload the blocked-user list. No work is queued while the
     * application context is null.
     */
    private fun onBlockingChanged(localMessage: LocalMessage) {
        val onetimeWorkRequest = OneTimeWorkRequest.Builder(BlockedUsersApiFetchWorker::class.java).build()
        if(BaseApplication.application?.baseContext != null)
            WorkManager.getInstance(BaseApplication.application!!.baseContext).enqueue(onetimeWorkRequest)
    }

    /**
     * Handled the same way as ADD_ADMIN: the content user is added to the admin list. No admin is
     * removed here.
     */
    private fun onChangedAdmin(localMessage: LocalMessage) {
        var conversation = database.conversationDao().getConversationSyncNullable(localMessage.conversationId)
        conversation = fetchGroupIfNeeded(conversation, localMessage)
        if (conversation != null) {
            conversation.addAdmin(localMessage.content)
            localMessage.type = MessageType.GROUP_NOTIFICATION
            localMessage.status = MessageStatus.SEEN
            localMessage.messageTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
            database.conversationDao().insertSync(conversation)
        }
    }

    /**
     * The notification message is stored before the user in content is removed from the member
     * list. When the removed user is the signed-in account, a RemovedGroupEvent is posted as well
     * so the UI can react to losing the group.
     */
    private fun onDeleteUserGroup(localMessage: LocalMessage) {
        var conversation = database.conversationDao().getConversationSyncNullable(localMessage.conversationId)
        conversation = fetchGroupIfNeeded(conversation, localMessage)
        if (conversation != null) {
            localMessage.type = MessageType.GROUP_NOTIFICATION
            localMessage.status = MessageStatus.SEEN
            localMessage.messageTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
            conversation.removeUser(localMessage.content)
            database.conversationDao().insertSync(conversation)
            if (localMessage.content == authManager.jid)
                eventBus.post(RemovedGroupEvent(conversation))
        }
    }

    /**
     * Returns the given group unchanged when it is non-null. Otherwise it makes a blocking REST
     * call for the group, builds a Conversation from the response, stores it and posts
     * NewConversationEvent. The user and admin fields arrive as comma-separated strings, e.g.
     * "a@x,b@x" becomes [a@x, b@x]. An unsuccessful response, a null body or a null groupJID (both
     * through !!) or a network error leaves the result null, which makes every caller skip its
     * update.
     */
    private fun fetchGroupIfNeeded(group: Conversation?, localMessage: LocalMessage): Conversation? {
        var group = group
        if (group == null) {
            try {
                val groupResponse = restApi.getGroupInformation(localMessage.groupJID!!,
                    authManager.token, "YOUR_API_KEY").execute().body()!!
                val remoteGroup = groupResponse.message
                if (groupResponse.success) {
                    group = Conversation(remoteGroup.groupJID, remoteGroup.groupUsers.split(",").toArrayList(), remoteGroup.createdAt, false, remoteGroup.createdAt, remoteGroup.name,remoteGroup.admins.split(",").toArrayList(),remoteGroup.groupPicUrl ?: "")
                    database.conversationDao().insertSync(group)
                    eventBus.post(NewConversationEvent(group))
                }
            } catch (e: Exception) {
                BowerCrashlytics.logException(e)
            }
        }
        return group
    }

    /**
     * Appends the content user to the member list, records a seen group-notification message and
     * saves the conversation.
     */
    private fun onAddUserGroup(localMessage: LocalMessage) {
        var conversation = database.conversationDao().getConversationSyncNullable(localMessage.conversationId)
        conversation = fetchGroupIfNeeded(conversation, localMessage)
        if (conversation != null) {
            conversation.addUser(localMessage.content)
            localMessage.type = MessageType.GROUP_NOTIFICATION
            localMessage.status = MessageStatus.SEEN
            localMessage.messageTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
            database.conversationDao().insertSync(conversation)
        }
    }

    /**
     * The conversation with its new picture value from content is saved before the notification
     * message, so the picture change is kept even if storing the message fails.
     */
    private fun onUpdateGroupPicture(localMessage: LocalMessage) {
        var conversation = database.conversationDao().getConversationSyncNullable(localMessage.conversationId)
        conversation = fetchGroupIfNeeded(conversation, localMessage)
        if (conversation != null) {
            conversation.groupPicture = localMessage.content
            database.conversationDao().insertSync(conversation)
            localMessage.type = MessageType.GROUP_NOTIFICATION
            localMessage.status = MessageStatus.SEEN
            localMessage.messageTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
        }
    }

    /**
     * Same order as the picture update: the new name from content is saved first, then the
     * notification message.
     */
    private fun onUpdateGroupName(localMessage: LocalMessage){
        var conversation = database.conversationDao().getConversationSyncNullable(localMessage.conversationId)
        conversation = fetchGroupIfNeeded(conversation, localMessage)
        if (conversation != null) {
            conversation.groupName = localMessage.content
            database.conversationDao().insertSync(conversation)
            localMessage.type = MessageType.GROUP_NOTIFICATION
            localMessage.status = MessageStatus.SEEN
            localMessage.messageTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
        }
    }

    /**
     * True when a group sub-message row exists for this id, i.e. the status refers to one
     * recipient's copy of a group message.
     */
    private fun checkIsGroupMessage(localMessage: LocalMessage): Boolean {
        return database.groupSubMessageDao().isGroupMessage(localMessage.id) > 0
    }

    /**
     * True when this id is registered as a root message in the channel-message table.
     */
    private fun checkIsChannelMessageDb(localMessage: LocalMessage): Boolean {
        return database.channelMessageDao().hasRootMessage(localMessage.id) > 0
    }

    /**
     * Applies a delivery or read receipt. Group sub-messages and channel messages are checked
     * first and each returns after its own path; only when neither matches is the id treated as a
     * one-to-one message. Any exception along the way is logged to crash reporting and the update
     * is abandoned.
     */
    private suspend fun onMessageUpdateStatus(localMessage: LocalMessage) {
        Log.d(TAG, "MessageUpdateStatus " + localMessage.toString())
        try {
            if (checkIsGroupMessage(localMessage)) {
                database.groupSubMessageDao().updateStatus(localMessage.id, localMessage.status)
                try {
                    // This read is only for logging; a missing row throws NullPointerException,
                    // which is swallowed so the remaining updates still run.
                    Log.d(
                        TAG,
                        localMessage.id + " --> " + database.groupSubMessageDao()
                            .getMessageSyncNullable(localMessage.id)!!.status.toString()
                    )
                } catch (e: NullPointerException) { //do nothing if something is wrong don't log crashlytics
                }
                // The received and seen times are copied from the packet, unlike the one-to-one
                // RECEIVED path below, which stamps local time.
                database.groupSubMessageDao().updateReceivedTime(
                    localMessage.id,
                    localMessage.arrivedTimeStamp
                )
                database.groupSubMessageDao()
                    .updateSeenTime(localMessage.id, localMessage.seenTimeStamp)
                // The pause gives other receipts for sibling sub-messages time to land before
                // updateGroupMessageStatus derives the overall status of the group message.
                delay(1000)
                updateGroupMessageStatus(database, localMessage) //update group message status
                return
            }
            if (checkIsChannelMessageDb(localMessage)) {
                database.messageDao().updateStatus(localMessage.id, localMessage.status)
                try {
                    Log.d(
                        TAG,
                        localMessage.id + " --> " + database.messageDao()
                            .getMessageSync(localMessage.id).status.toString()
                    )
                } catch (e: NullPointerException) { //do nothing if something is wrong don't log crashlytics
                }
                database.messageDao()
                    .updateSeenTime(localMessage.id, localMessage.seenTimeStamp)
                // Same pause before updateChannelMessageStatus recomputes the channel root
                // message's status.
                delay(1000)
                updateChannelMessageStatus(database, localMessage)
                return
            }

            // For one-to-one messages only SEEN and RECEIVED are handled; other statuses leave the
            // row untouched.
            if (localMessage.status == MessageStatus.SEEN) {
                database.messageDao().updateSeenTime(localMessage.id, localMessage.seenTimeStamp)
                updateMessageStatus(localMessage.status, localMessage)
            } else if (localMessage.status == MessageStatus.RECEIVED) {
                // The delivery time stored here is the local clock at the moment the receipt
                // arrives, not a time from the packet.
                database.messageDao().updateDeliveryStatusAndTimeWithId(
                    localMessage.id, MessageStatus.RECEIVED, XmppPacketBuilder.getTimestampLong()
                )
                // Multi-message copies update the row but post no per-message UI event.
                if (!localMessage.isMultiMessage) {
                    EventBus.getDefault().post(
                        MessageUpdateEvent(
                            "updateMessageStatus",
                            localMessage.clone()
                        )
                    )
                }
            }
        } catch (e: Exception) {
            BowerCrashlytics.logException(e)
        }
    }

    /**
     * Stores an incoming message, acknowledges it and surfaces it in the UI. A message already
     * stored as UNDO_MESSAGE or NONE is not overwritten, so a late or repeated delivery cannot
     * bring back a retracted message; incoming NONE and UNDO_MESSAGE messages are ignored as well.
     */
    fun onNewMessage(localMessage: LocalMessage) {
        Log.d(TAG, "OnNewMessage => " + localMessage.toString())
        val message = database.messageDao().getMessageSyncNullable(localMessage.id)
        if (message != null) {
            if (message.type === MessageType.UNDO_MESSAGE || message.type === MessageType.NONE) {
                return
            }
        }
        if (localMessage.type === MessageType.NONE) {
            Log.d(TAG, "none typee message")
            return
        }
        if (localMessage.type === MessageType.UNDO_MESSAGE) {
            return
        }
        if (localMessage.isGroup()) {
            // Group messages are filed under the group JID rather than the sender.
            localMessage.conversationId = localMessage.groupJID!!
        }

        // scheduled messages update the conversation and notify the UI once they are due
        val hasConversation = database.conversationDao().hasConversationSync(localMessage.fromId)
        // hasConversation is a count read before the insert and keyed by the sender, so it
        // reflects whether a one-to-one conversation existed before this message.
        try {
            localMessage.arrivedTimeStamp = XmppPacketBuilder.getTimestampLong()
            database.messageDao().insertMessageSync(localMessage)
            // The receipt is sent with a clone so later changes to localMessage in this method do
            // not alter what is sent.
            xmppSender.sendReceivedMessage(localMessage.clone())
            GlobalScope.launch(Dispatchers.IO) {
                // This coroutine waits for past-due scheduled messages because the other coroutine
                // reloads them after a similar two-second pause; fileAutoDownloadAllowed also
                // refuses scheduled messages that are not yet found in the database.
                if (localMessage.isScheduledMessage) {
                    // make sure schedule messages are saved in the db before checking
                    if (localMessage.messageTimeStamp < XmppPacketBuilder.getTimestampLong()) {
                        delay(2000)
                    }
                }
                //check if auto download of media is enabled
                if (fileAutoDownloadAllowed(localMessage)) {
                    FileDownloader.getInstance(BaseApplication.application!!, xmppSender)
                        .downloadAttachments(localMessage) //download attachments
                }
                updateUnreadCount()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If storing fails, the method stops here: no conversation update, UI event or
            // notification happens for this message.
            return
        }
        // Scheduled messages are only shown once due. A past-due one is handled two seconds from
        // now; a future one is handled by a timer two seconds after its timestamp, and in both
        // cases the stored row is reloaded first so a message deleted in the meantime is skipped.
        if (localMessage.isScheduledMessage) {
            if (localMessage.messageTimeStamp < XmppPacketBuilder.getTimestampLong()) {
                GlobalScope.launch(Dispatchers.IO) {
                    delay(2000)
                    val scheduledMessage =
                        database.messageDao().getMessageSync(localMessage.id) ?: return@launch
                    //check if message is deleted from db, do not send
                    if (scheduledMessage.type === MessageType.UNDO_MESSAGE || scheduledMessage.content == "") {
                        return@launch
                    }
                    createOrUpdateConversation(hasConversation, scheduledMessage)
                    updateLastUpdateOfConversation(scheduledMessage)
                    eventBus.post(NewMessageEvent(scheduledMessage))
                }
            } else {
                try {
                    val id = localMessage.id
                    // One Timer per scheduled message, firing at messageTimeStamp + 2000 ms; e.g.
                    // a timestamp of 1700000000000 fires at 1700000002000. Cancelling inside run
                    // ends the timer's thread after its single run.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            //wait for scheduled message to fire
                            GlobalScope.launch(Dispatchers.IO) {
                                // send only if message was not deleted
                                try {
                                    val scheduledMessage = database.messageDao()
                                        .getMessageSync(id) ?: return@launch
                                    //skip if message is deleted
                                    if (scheduledMessage.type === MessageType.UNDO_MESSAGE || scheduledMessage.content == "") {
                                        return@launch
                                    }
                                    createOrUpdateConversation(
                                        hasConversation,
                                        scheduledMessage
                                    )

                                    updateLastUpdateOfConversation(scheduledMessage)

                                    eventBus.post(NewMessageEvent(scheduledMessage))
                                } catch (e: Exception) {
                                    BowerCrashlytics.logException(e)

                                }
                            }
                        }
                    }, Date(localMessage.messageTimeStamp + 2000))

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // Unscheduled messages update the conversation and the UI at once, on the calling
            // coroutine.
            createOrUpdateConversation(hasConversation, localMessage)
            updateLastUpdateOfConversation(localMessage)
            eventBus.post(NewMessageEvent(localMessage))
        }
        // Runs for every path, but checkShowNotification returns at once for scheduled messages.
        checkShowNotification(localMessage)
    }

    /**
     * Reads the unread figure for the signed-in JID from the DAO and broadcasts it so badges can
     * refresh.
     */
    fun updateUnreadCount() {
        val count = database.messageDao().getUnreadMessagesConversationCount(authManager.jid)
        eventBus.post(UnreadCountUpdateEvent(count))
    }

    /**
     * For groups the count argument is not used: a missing group is fetched from the server and
     * inserted, while an existing one has its lastUpdate set to now and is unarchived. For
     * one-to-one chats a count of 0 creates a new conversation keyed by the sender, a count of 1
     * only marks the existing one createdByUser, and any other count changes nothing.
     */
    private fun createOrUpdateConversation(converationCount: Int, localMessage: LocalMessage) {
        if (localMessage.isGroup()) {
            val hasGroup = database.conversationDao().hasConversationSync(localMessage.conversationId)
            if (hasGroup == 0) {
                try {
                    // A group fetch failure is only logged, so the message stays stored even
                    // though no conversation row exists for it yet.
                    val groupResponse = restApi.getGroupInformation(localMessage.groupJID!!,
                            authManager.token, "YOUR_API_KEY").execute().body()!!
                    val group = groupResponse.message
                    if (groupResponse.success) {
                        val conversation = Conversation(group.groupJID, group.groupUsers.split(",").toArrayList(), group.createdAt, false, group.createdAt, group.name,group.admins.split(",").toArrayList(),group.groupPicUrl ?: "")
                        database.conversationDao().insertSync(conversation)
                        eventBus.post(NewConversationEvent(conversation))
                    }
                } catch (e: Exception) {
                    BowerCrashlytics.logException(e)
                }
            } else if (hasGroup > 0) {
                database.conversationDao().updateLastUpdateSync(localMessage.groupJID!!, System.currentTimeMillis())
                database.conversationDao().updateIsArchived(localMessage.conversationId,false)
            }
        } else {
            if (converationCount == 0) {
                // The conversation starts with the sender as its only member and the message time
                // as both created and last-update time.
                val conversation = Conversation(localMessage.fromId, arrayListOf<String>(localMessage.fromId), localMessage.messageTimeStamp, false, localMessage.messageTimeStamp, true)
                database.conversationDao().insertSync(conversation)
                try {
                    // Best effort: the sender's profile is fetched and stored as a user, and any
                    // failure is silently ignored. NewConversationEvent is posted either way.
                    val response = restApi.getUserInformationSync(localMessage.fromId,
                            AuthManager.getToken(BaseApplication.application!!), "YOUR_API_KEY").execute()
                    if (response.isSuccessful) {
                        database.userDao().insertUserSync(response.body()?.result?.toFriendUser(localMessage.fromId,true)!!)
                    }
                } catch (e: Exception) {
                }
                eventBus.post(NewConversationEvent(conversation))
            } else if (converationCount == 1) {
                val conversation = database.conversationDao().getConversationSync(localMessage.fromId)
                conversation.createdByUser = true
                database.conversationDao().insertSync(conversation)
            }
        }
    }

    /**
     * Shows an in-app notification only while the app is in the foreground and the open chat is
     * not the one this message belongs to; scheduled messages never notify from here.
     */
    private fun checkShowNotification(localMessage: LocalMessage) {
        if (localMessage.isScheduledMessage) {
            return
        }
        // The open chat is compared with the group JID for group messages and with the sender for
        // direct ones.
        val activeChat = if (localMessage.isGroupMessage) {
            localMessage.groupJID
        } else {
            localMessage.fromId
        }
        if (BaseApplication.isForeground && activeChat != ChatActivity.chatId) {
            val context = BaseApplication.application!!
            val notificationData = if (localMessage.isGroup()) {
                // The contact name is looked up with the part of the JID before "@", e.g.
                // "alice@host" gives "alice", and the group name is appended as "name @Group". If
                // the group conversation is missing, no notification is shown.
                var name = getContactName(context,localMessage.fromId.split("@")[0])
                val conversation = database.conversationDao().getConversationSyncNullable(localMessage.groupJID!!) ?: return
                name += " @${conversation.name(BaseApplication.application!!)}"
                localMessage.isGroupMessage = true
                localMessage.toXmppMessage(MessageCondition.DATA)
                        .toNotificationMessage(name)
            } else {
                val name = getContactName(context,localMessage.fromId.split("@")[0])
                localMessage.toXmppMessage(MessageCondition.DATA).toNotificationMessage(name)
            }
            ShowNotificationHelper.onMessageReceived(context, database, authManager,notificationData)
        }
    }

    /**
     * Bumps the conversation's last-update time so it sorts to the top. A channel message bumps
     * the conversation of its root message instead, and that path does not unarchive; every other
     * message also clears the archived flag.
     */
    private fun updateLastUpdateOfConversation(message: LocalMessage) {
        if (message.isChannelMessage()) {
            val rootChannelMessage = database.channelMessageDao().getRootMessageId(message.id)
            val rootMessage =
                database.messageDao().getMessageSync(rootChannelMessage.channelMessageId)
            database.conversationDao().updateLastUpdateSync(
                rootMessage.conversationId,
                System.currentTimeMillis()
            )
            return
        }
        database.conversationDao().updateLastUpdateSync(
            message.conversationId,
            System.currentTimeMillis()
        )
        database.conversationDao().updateIsArchived(message.conversationId, false)
    }

    /**
     * Applies an edit or retraction. An unknown id is simply inserted, with empty content turning
     * it into UNDO_MESSAGE, and the UI is told. For a known id, a retraction of a scheduled
     * message deletes the row outright and bumps its conversation instead of keeping an undo
     * placeholder.
     */
    private fun onMessageUpdated(message: LocalMessage) {
        Log.d(TAG, "MessageUpdated " + message.toString())
        val oldMessage = database.messageDao().getMessageSyncNullable(message.id)
        if (oldMessage == null) {
            if (message.content == "") {
                message.type = MessageType.UNDO_MESSAGE
            }
            database.messageDao().insertMessageSync(message)
            EventBus.getDefault()
                    .post(MessageUpdateEvent("onMessageUpdated", message.clone(), 0L, false))
        } else {
            if (message.stanzaType == StanzaType.MESSAGE_UPDATE && (message.content == "" && (message.type == MessageType.UNDO_MESSAGE ||
                            message.type == MessageType.NONE) && (oldMessage.isScheduledMessage))) {
                val previousConversationId = oldMessage.conversationId
                database.messageDao().deleteMessage(oldMessage)
                val previousConversation = database.conversationDao()
                        .getConversationSync(previousConversationId)
                previousConversation.lastUpdate = System.currentTimeMillis()
                database.conversationDao().insertSync(previousConversation)
                EventBus.getDefault().post(UpdateConversationEvent(previousConversation))
                return
            }
            if (oldMessage.isGroup()) {
                oldMessage.conversationId = oldMessage.groupJID!!
            }
            // The previous text is kept before it is overwritten so the matching notification can
            // be found and withdrawn.
            val oldMessageData = oldMessage.content
            oldMessage.content = message.content
            oldMessage.isEdited = message.isEdited

            // Empty content after the update means the message was retracted: it becomes
            // UNDO_MESSAGE and its notification is removed, with the group name passed for group
            // messages.
            if (oldMessage.content == "") {
                oldMessage.type = MessageType.UNDO_MESSAGE
                if (oldMessage.isGroup()) {
                    val conversation = database.conversationDao().getConversationSync(oldMessage.conversationId)
                    NotificationStackHelper.undoGroupMessage(BaseApplication.application!!,
                            oldMessage.id, oldMessage.fromId, oldMessage.groupJID!!,
                            conversation.groupName,
                            oldMessageData, oldMessage.type)
                } else {
                    NotificationStackHelper.undoMessage(BaseApplication.application!!,
                            oldMessage.id, oldMessage.fromId, oldMessageData, oldMessage.type)
                }
            }
            database.messageDao().insertMessageSync(oldMessage)
            // Scheduled messages that are not yet due get no UI update, consistent with
            // onNewMessage not showing them before their time.
            if (!oldMessage.isScheduledMessage)
                EventBus.getDefault()
                        .post(MessageUpdateEvent("onMessageUpdated", oldMessage.clone(), 0L, false))
        }
    }

    /**
     * Turns typing notifications into ComposingEvent posts keyed by the sender's bare JID. For
     * group messages flagged "1" in the app extension, the composing flag comes from whether a
     * composing element exists in that extension, and conv_jid names the group; otherwise the
     * standard chat state decides, and only the composing state counts as typing. Any parse error
     * is printed and the packet is dropped.
     */
    private fun checkChatStatePackage(packet: Stanza) = GlobalScope.launch(Dispatchers.IO){
        if (packet.hasExtension("http://jabber.org/protocol/chatstates")) {
            try{
                val extension = packet.getExtension("http://jabber.org/protocol/chatstates") as ChatStateExtension
                //update status
                val from = packet.from.split("/")[0]
                val composing = extension.chatState == ChatState.composing
                if (packet.hasExtension("bower:chat:app")) {
                    val extensionApp = packet.getExtension("bower:chat:app") as StandardExtensionElement
                    //Handle group events
                    if (extensionApp.getFirstElement("isGroupMessage") != null && extensionApp.getFirstElement("isGroupMessage").text != null) {
                        val isGroupMessage = extensionApp.getFirstElement("isGroupMessage").text == "1"
                        if (isGroupMessage) {
                            val conversationJid = extensionApp.getFirstElement("conv_jid").text
                            val isComposing = extensionApp.getFirstElement("composing") != null
                            eventBus.post(ComposingEvent(from, isComposing, isGroupMessage, conversationJid))
                            return@launch
                        }
                    }
                }
                eventBus.post(ComposingEvent(from, composing))
                Log.d(TAG, "composing event from2 "+from +" "+composing)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Converts presence into online events and retry triggers. A presence without a sender is
     * ignored. Any available presence first retries pending messages addressed to that bare JID.
     */
    private fun checkOnlineStatus(packet: Stanza) = GlobalScope.launch(Dispatchers.IO){
        if (packet is Presence) {
            if (packet.from == null) {
                Log.d(TAG, "error on check online status from is null")
                return@launch
            }
            if (packet.type == Presence.Type.available) {
                RetryHelper.getInstance(xmppSender).checkWaitingMessagesSpecificUsers(packet.from.asUnescapedString().split("/")[0])
            }

            when (packet.type) {
                // Subscription requests are approved automatically and the sender is reported as
                // online.
                Presence.Type.subscribe -> {
                    Log.d(TAG, "subscribe " + packet.from.asUnescapedString())
                    xmppSender.approveFriendSubscription(packet.from)
                    eventBus.post(
                            UserOnlineEvent(
                                    packet.from.intern(),
                                    true,
                                    true
                            )
                    )
                }
                // Online is reported only when the presence mode is available, so away or
                // do-not-disturb presences count as offline. A presence from another session of
                // the signed-in account also retries all waiting messages.
                Presence.Type.available -> {
                    Log.d(TAG, "available " + packet.from.asUnescapedString())
                    ifCurrentUserAvailable(packet.from.asUnescapedString())
                    eventBus.post(UserOnlineEvent(packet.from.asUnescapedString(), packet.mode == Presence.Mode.available, true))
                }
                Presence.Type.unavailable -> {
                    Log.d(TAG, "unavailable " + packet.from.asUnescapedString())
                    eventBus.post(UserOnlineEvent(packet.from.asUnescapedString(), false, true))
                }
                Presence.Type.unsubscribed -> {
                    Log.d(TAG, "unsubscribed " + packet.from.asUnescapedString())
                    eventBus.post(UserOnlineEvent(packet.from.asUnescapedString(), false, true))
                }
                else -> {}
            }
        }
    }

    /**
     * Compares the bare JID with the stored own JID; e.g. "me@host/phone" matches "me@host".
     */
    private fun ifCurrentUserAvailable(fromJid: String) {
        val jid = fromJid.split("/")[0]
        if (jid == AuthManager.getJid(BaseApplication.application!!))
            RetryHelper.getInstance(xmppSender).checkWaitingMessages()
    }

    /**
     * Only logs the XML of any delivery-receipt request found in a message; no receipt is sent
     * from here.
     */
    private fun checkDeliveryReceiptRequest(packet: Stanza) {
        if (packet is Message) {
            for (extension in packet.extensions) {
                if (extension is DeliveryReceiptRequest) {
                    Log.d(TAG,extension.toXML(null)?.toString())
                }
            }
        }
    }

    private fun checkGroup(packet: Stanza) {
        if (packet is Message) {
            for (extension in packet.extensions) {
                if (extension is MUCUser) {
                }
            }
        }
    }

    /**
     * Moves a stored message's status forward. SEEN and WAITING always overwrite; FAIL and SENT
     * are ignored when the message is already SEEN, RECEIVED or SENT, so a late SENT never
     * downgrades a SEEN message. E.g. stored RECEIVED plus incoming FAIL returns without an event.
     * Other statuses write nothing but still post the event, and an unknown id does nothing.
     */
    private fun updateMessageStatus(status: MessageStatus, message: LocalMessage) {
        val oldMessage = database.messageDao().getMessageSyncNullable(message.id)
        if (oldMessage != null) {
            when (status) {
                MessageStatus.SEEN,
                MessageStatus.WAITING -> {
                    message.status = status
                    database.messageDao().updateStatus(message.id, status)
                }
                MessageStatus.FAIL,
                MessageStatus.SENT -> {
                    if (oldMessage.status == MessageStatus.SEEN ||
                        oldMessage.status == MessageStatus.RECEIVED ||
                        oldMessage.status == MessageStatus.SENT
                    )
                        return
                    message.status = status
                    database.messageDao().updateStatus(message.id, status)
                }
                else -> {
                }
            }
            eventBus.post(MessageUpdateEvent("onFailedMessage", message.clone()))
        }
    }

    /**
     * Decides whether attachments are fetched without user action. Each media type is allowed when
     * the user setting for the current network type is on: e.g. a VIDEO on Wi-Fi with
     * isWifiVideoAllowed true returns true, while on mobile data with isMobileVideoAllowed false
     * it returns false. Types not listed never auto-download.
     */
    private fun fileAutoDownloadAllowed(localMessage: LocalMessage): Boolean {
        //if message is scheduled ensure message is saved in the database before checking
        if (localMessage.isScheduledMessage && database.messageDao().getMessageSync(localMessage.id) == null) {
            return false
        }
        // A message that already has both extras and extraFile set is not downloaded again.
        if (localMessage.extras != null && localMessage.extraFile != null) {
            return false
        }
        val mobileConnection = InternetUtil().isInternetMobileDataConnection()
        val wifiConnection = InternetUtil().isInternetWifiConnection()

        if (localMessage.type == MessageType.IMAGE || localMessage.type == MessageType.IMAGE_WITH_TEXT) {
            if (mobileConnection && authManager.isMobilePhotoAllowed) return true
            if (wifiConnection && authManager.isWifiPhotoAllowed) return true
        }
        if (localMessage.type == MessageType.VIDEO || localMessage.type == MessageType.VIDEO_WITH_TEXT) {
            if (mobileConnection && authManager.isMobileVideoAllowed) return true
            if (wifiConnection && authManager.isWifiVideoAllowed) return true
        }
        if (localMessage.type == MessageType.AUDIO) {
            if (mobileConnection && authManager.isMobileAudioAllowed) return true
            if (wifiConnection && authManager.isWifiAudioAllowed) return true
        }
        if (localMessage.type == MessageType.DOCUMENT) {
            if (mobileConnection && authManager.isMobileDocumentAllowed) return true
            if (wifiConnection && authManager.isWifiDocumentAllowed) return true
        }
        return false
    }

    /**
     * Left empty because accept, acting as the filter, already handles each stanza before Smack
     * would call this.
     */
    override fun processStanza(packet: Stanza?) {}
}
