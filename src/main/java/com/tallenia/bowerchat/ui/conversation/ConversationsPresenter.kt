/*
 * Builds the conversation list screen and runs the actions taken from it. fetchConversations reads
 * conversations from the local database on an IO coroutine. It wraps each one with its users, last
 * message and unread count, adds a reminder entry when one applies, sorts the entries and passes
 * them to the view. The remove, archive and channel-creation methods write to the database and
 * post EventBus events so other listeners see the change. onResume refreshes the unread badge,
 * uploads the push token and the app version at most until each upload succeeds, and marks the
 * user online. All injected fields must be set before any method runs, and onViewCreated starts
 * the first fetch.
 */
package com.tallenia.bowerchat.ui.conversation

import android.os.AsyncTask
import android.os.Handler

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.DeleteConversationEvent
import com.tallenia.bowerchat.events.NewConversationEvent
import com.tallenia.bowerchat.md5
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.ConversationUi
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppReceiver
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.CustomNotificationHelper
import com.tallenia.bowerchat.utils.BowerCrashlytics

import javax.inject.Inject
import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

/**
 * Copies the receiver into a new mutable ArrayList, leaving the original list unchanged.
 */
private fun <E> List<E>.toArrayList(): ArrayList<E> {
    val builder = java.util.ArrayList<E>()
    builder.addAll(this)
    return builder
}

class ConversationsPresenter(view: ConversationsView) : BasePresenter<ConversationsView>(view) {
    @Inject lateinit var xmppSender: XmppSender
    @Inject lateinit var database: BowerDatabase
    @Inject lateinit var authManager: AuthManager
    @Inject lateinit var xmppReceiver: XmppReceiver
    @Inject lateinit var restApi: RestApi
    override fun onViewCreated() {
        super.onViewCreated()
        fetchConversations()
    }

    /**
     * Nothing is sent when there is no network. Each flag is set only after its call returns
     * without throwing, so a failed or skipped upload is tried again on the next onResume.
     */
    fun setFCMToken() {
        if (isNetworkAvailable(view.getContext())) {
            if (!authManager.isPushTokenSent()) {
                val instance = FirebaseInstanceId.getInstance()
                // Runs when the instance-ID task finishes. A failed task returns silently, so the
                // token flag stays unset.
                instance.instanceId.addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token
                    try {
                        // The blocking REST call goes to a thread pool because Firebase task
                        // listeners run on the main thread by default.
                        val executor = AsyncTask.THREAD_POOL_EXECUTOR
                        executor.execute {
                            try {
                                // A null token makes the !! throw, and the catch below logs it
                                // without setting the flag.
                                restApi.setFirebaseToken(token!!, authManager.token, API_KEY).execute()
                                authManager.pushTokenSent()
                            } catch (ex: Exception) {
                                BowerCrashlytics.logException(ex)
                            }
                        }
                    } catch (ex: Exception) {
                        BowerCrashlytics.logException(ex)
                    }
                })
            }
            if (!authManager.isAppVersionSent()) {
                try {
                    val executor = AsyncTask.THREAD_POOL_EXECUTOR
                    // Runs independently of the token upload, so either flag can be set without
                    // the other.
                    executor.execute {
                        try {
                            restApi.updateUserOsAndAppVersion("android", "3.1.8", false, authManager.token, API_KEY).execute()
                            authManager.appVersionSent()
                        } catch (ex: Exception) {
                            BowerCrashlytics.logException(ex)
                        }
                    }
                } catch (ex: Exception) {
                    BowerCrashlytics.logException(ex)
                }

            }
        }
    }

    /**
     * Returns the Job so the caller can cancel or join the badge refresh.
     */
    fun updateUnreadCountBadge(): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            xmppReceiver.updateUnreadCount()
        }
    }

    /**
     * The progress indicator is turned on from the calling thread. The addConversations,
     * showProgress(false) and readNotificationMessages calls below run on the IO thread, so the
     * view must accept calls from a background thread.
     */
    fun fetchConversations() {
        view.showProgress(true)
        GlobalScope.launch(Dispatchers.IO) {
            val conversations = database.conversationDao().getAllConversationSync(authManager.jid)
            val data: ArrayList<ConversationUi> = ArrayList<ConversationUi>()
            // Passes the current timestamp, so the query is relative to now.
            val messages = database.messageDao().getPastRemindedMessages(XmppPacketBuilder.getTimestampLong())
            // The reminder entry is added only when at least one past reminded message exists. It
            // uses only the first message's remindedTimeStamp.
            if (messages.size > 0) {

                val message: LocalMessage = messages[0]
                // The reminder entry uses a fixed id, an empty user list and the current time for
                // both timestamps.
                val chatCoversation = Conversation(Constants.reminder_conversation_id,
                        ArrayList(),
                        System.currentTimeMillis(),
                        false,
                        System.currentTimeMillis())

                val remindMessage: LocalMessage = XmppPacketBuilder.createReminderMessage(message.remindedTimeStamp)
                // The reminder entry has no users and an unread count of 0.
                val chatConversation2 = ConversationUi(chatCoversation, null, remindMessage, 0)

                data.add(chatConversation2)
            }
            for (conversation in conversations) {
                val users = getUsers(conversation)
                val lastMessage = getLastMessage(conversation)
                val unreadCount = getUnreadCount(conversation)
                data.add(ConversationUi(conversation, users, lastMessage, unreadCount))
            }
            // ordered by the time of each conversation's last message
            data.sortBy { it.lastMessage?.messageTimeStamp }

            view.addConversations(data)
            view.showProgress(false)

            // Runs only after the list has been delivered.
            view.readNotificationMessages()

        }
    }

    fun getConversation(message: LocalMessage): Conversation? {
        return message.getConversationSync(database.conversationDao())
    }

    fun getUsers(conversation: Conversation): ArrayList<FriendUser> {
        return conversation.getUserSync(database.userDao())
    }

    /**
     * If the conversation has no showable last message, the method uses the last element of the
     * assistant-message list for the current jid. If that list is empty, it returns null.
     */
    fun getLastMessage(conversation: Conversation): LocalMessage? {
        var message: LocalMessage? = conversation.getLastMessageCanBeShownSync(database.messageDao())
        if (message == null) {
            //conversation with user assistant
            var toUserId = AuthManager.getJid(view.getContext())

            var userAssistanceMessages: MutableList<LocalMessage> = database.messageDao().getUserAssistantMessagesConversations(toUserId, conversation.id)
            if (!userAssistanceMessages.isEmpty()) {
                message = userAssistanceMessages[userAssistanceMessages.size - 1]
            }
        }
        return message
    }

    fun getUnreadCount(conversation: Conversation): Int {
        return conversation.getUnreadMessaagesSync(database.messageDao(), authManager.jid)
    }

    fun createNewChannel(usersjid: MutableList<String>) {
        GlobalScope.launch(Dispatchers.IO) {
            usersjid.sort()
            var channelID = ""
            for (s in usersjid) {
                channelID += s
            }
            channelID = channelID.md5()
            var conversation: Conversation = Conversation(channelID + "@channel",
                    usersjid.toArrayList(), System.currentTimeMillis(), false, System.currentTimeMillis())
            database.conversationDao().insertSync(conversation)
            // The event is posted before the view is told. Both happen on the IO thread.
            EventBus.getDefault().post(NewConversationEvent(conversation))
            view.onChannelCreated(conversation)

        }
    }

    fun onResume() {
        // Handler() binds to the calling thread's Looper, so onResume must run on a looper thread.
        // The badge refresh starts 1 second later.
        Handler().postDelayed({ updateUnreadCountBadge() }, 1000)
        setFCMToken()
        xmppSender.setOnline()
    }

    fun removeConversations(list: List<ConversationUi>): Job {
        // No dispatcher is given, so this runs on Dispatchers.Default. For each entry, the
        // conversation row is deleted, then its messages, then the event is posted.
        return GlobalScope.launch {
            for (conversationUi in list) {
                database.conversationDao().delete(conversationUi.conversation)
                database.messageDao().deleteMessages(conversationUi.conversation.id)
                EventBus.getDefault().post(DeleteConversationEvent(conversationUi.conversation))
            }
        }
    }

    /**
     * Only the archived flag is set and messages are kept. It still posts DeleteConversationEvent,
     * so listeners drop the entry just as they do for a removal.
     */
    fun archiveConversations(list: List<ConversationUi>): Job {
        return GlobalScope.launch {
            for (conversationUi in list) {
                val conversation = conversationUi.conversation
                database.conversationDao().updateIsArchived(conversation.id, true)
                EventBus.getDefault().post(DeleteConversationEvent(conversationUi.conversation))
            }
        }
    }

    /**
     * Toggles each conversation on its own, so in a mixed selection muted entries become unmuted
     * and unmuted ones become muted. Runs on the calling thread.
     */
    fun muteConversations(list: List<ConversationUi>) {
        list.forEach {
            if (CustomNotificationHelper.isMuted(it.conversation.id)) {
                CustomNotificationHelper.unmute(it.conversation.id)
            } else {
                CustomNotificationHelper.mute(it.conversation.id)
            }
        }
    }

}
