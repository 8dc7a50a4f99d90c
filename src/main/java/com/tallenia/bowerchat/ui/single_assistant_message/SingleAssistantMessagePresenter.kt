/*
 * Backs the screen for scheduling a message in one conversation: it picks the window background
 * from a stored setting, sends a message stamped with a chosen date, and keeps the conversation
 * record current. Sending goes through XmppSender, then updateConversation writes the conversation
 * on a background coroutine and posts an UpdateConversationEvent. onViewCreated loads the
 * conversation and its friend user for the view. Every database step runs on Dispatchers.IO, and
 * the view's methods are called from that thread too.
 */
package com.tallenia.bowerchat.ui.single_assistant_message

import android.graphics.drawable.Drawable
import android.view.Window

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.UpdateConversationEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.ConversationType
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender

import java.util.Date

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class SingleAssistantMessagePresenter(view: SingleAssistantMessageView) :
    BasePresenter<SingleAssistantMessageView>(view) {

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var xmppSender: XmppSender

    /**
     * A null setting gives background_1. A value starting with "#" is matched against eight fixed
     * keys, each mapped to a drawable resource. Any other value is read as a file path.
     */
    fun setWindowBackground(window: Window) {
        val resourceString: String? = authManager.chatBackgroundResourceString
        if (resourceString != null) {
            if (resourceString.startsWith("#")) {
                // A "#" value that matches none of the keys leaves the window background
                // unchanged.
                when (resourceString) {
                    "#C2DED1" -> window.setBackgroundDrawableResource(R.drawable.background_18)
                    "#DBDBDB" -> window.setBackgroundDrawableResource(R.drawable.background_17)
                    "#595959" -> window.setBackgroundDrawableResource(R.drawable.background_19)
                    "#ECC3F6" -> window.setBackgroundDrawableResource(R.drawable.background_20)
                    "#C3CDF3" -> window.setBackgroundDrawableResource(R.drawable.background_21)
                    "#F3C3C3" -> window.setBackgroundDrawableResource(R.drawable.background_22)
                    "#F3ECC3" -> window.setBackgroundDrawableResource(R.drawable.background_23)
                    "#36ACD5" -> window.setBackgroundDrawableResource(R.drawable.background_24)
                }
            } else {
                // The path is decoded into a Drawable, which is set as the window background.
                window.setBackgroundDrawable(Drawable.createFromPath(resourceString))
            }
        } else
            window.setBackgroundDrawableResource(R.drawable.background_1)
    }

    /**
     * The date overrides the message's timestamp, and the message is flagged as scheduled.
     * Upload-type messages pass date.time to a file-specific sender call, while all other messages
     * are sent whole.
     */
    fun sendAssistantMessage(message: LocalMessage, date: Date) {
        message.messageTimeStamp = date.time
        message.isScheduledMessage = true
        val conversationId = view.getConversationId()
        // For upload types, only the file, an optional title and date.time are passed on, not the
        // message object itself.
        if (message.isUploadWaitType()) {
            when (message.type) {
                // extraFile!! throws if an upload-type message has no file attached; the same
                // holds for each branch below.
                MessageType.IMAGE ->
                    xmppSender.sendImageMessage(
                        conversationId,
                        message.extraFile!!,
                        message.extraImageFile?.title,
                        date.time,
                        null
                    )

                MessageType.VIDEO ->
                    xmppSender.sendVideoMessage(
                        conversationId, message.extraFile!!,
                        message.extraVideoFile?.video?.title, date.time, null
                    )

                MessageType.AUDIO ->
                    xmppSender.sendAudioMessage(
                        conversationId,
                        message.extraFile!!,
                        date.time,
                        null
                    )

                MessageType.DOCUMENT ->
                    xmppSender.sendDocument(
                        conversationId,
                        message.extraFile!!,
                        date.time,
                        null
                    )

                // Handled with the same call and arguments as VIDEO; the IMAGE_WITH_TEXT branch
                // below mirrors IMAGE in the same way.
                MessageType.VIDEO_WITH_TEXT ->
                    xmppSender.sendVideoMessage(
                        conversationId, message.extraFile!!,
                        message.extraVideoFile?.video?.title, date.time, null
                    )

                MessageType.IMAGE_WITH_TEXT ->
                    xmppSender.sendImageMessage(
                        conversationId, message.extraFile!!,
                        message.extraImageFile?.title, date.time, null
                    )

                else -> {}
            }
        } else {
            xmppSender.sendMessage(message)
        }
        // Returns without waiting for the launched job, so onMessageSended can fire before the
        // conversation is written.
        updateConversation()
        view.onMessageSended()
    }

    /**
     * If no row exists for the id, one is created first. The row is then re-read, marked as
     * user-created and unarchived, given the current time as lastUpdate, saved, and broadcast. The
     * returned Job lets a caller wait for this.
     */
    fun updateConversation(): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            val conversationId = view.getConversationId()
            // A count of 0 means no conversation exists yet for this id.
            if (database.conversationDao().hasConversationSync(conversationId) == 0) {
                createNewConversation(conversationId)
            }
            // Reads the row inserted just above when the conversation is new.
            val conversation = database.conversationDao()
                .getConversationSync(view.getConversationId())
            if (!conversation.createdByUser)
                conversation.createdByUser = true
            conversation.isArchived = false
            conversation.lastUpdate = System.currentTimeMillis()
            database.conversationDao().insertSync(conversation)
            // Posted from the IO thread, after the row has been saved.
            EventBus.getDefault().post(UpdateConversationEvent(conversation))
        }
    }

    fun createNewConversation(jid: String) {
        // The jid serves as the conversation id and also as its only participant.
        database.conversationDao().insertSync(
            Conversation(
                jid,
                arrayListOf(jid),
                XmppPacketBuilder.timestamp.toLong(),
                false,
                XmppPacketBuilder.timestamp.toLong(),
                true
            )
        )
    }

    override fun onViewCreated() {
        super.onViewCreated()
        GlobalScope.launch(Dispatchers.IO) {
            val conversationId = view.getConversationId()
            // If no conversation is stored, setFetchedConversation is never called and the view
            // gets only an empty friend user.
            database.conversationDao().getConversationSyncNullable(conversationId)
                ?.let { conversation ->
                    view.setFetchedConversation(conversation)
                    // Only USER conversations get a friend user. An unknown jid falls back to an
                    // empty user rather than null.
                    if (conversation.conversationType == ConversationType.USER) {
                        val friendUser = database.userDao()
                            .getUserByJidSyncNullable(conversationId) ?: FriendUser
                            .createEmptyUser(conversationId)
                        view.setFriendUser(friendUser)
                    }
                } ?: run {
                view.setFriendUser(FriendUser.createEmptyUser(conversationId))
            }

        }
    }
}
