/*
 * Copies stored messages and sends them to chosen recipients over XMPP, keeping each recipient's
 * conversation row current in the Room database. The view asks for messages by ID and gets them
 * back through setMessages. It then passes them to sendMessages, which clones each one per
 * recipient and calls setResultAndFinish once every copy is sent. File sends launch
 * updateConversation and then call the matching sender method. Database and message-send work runs
 * in GlobalScope IO coroutines, so view callbacks arrive off the main thread.
 */
package com.tallenia.bowerchat.ui.forward

import android.content.Context

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.utils.isVideoFile

import java.io.File
import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReplyPresenter(view: ReplyView) : BasePresenter<ReplyView>(view) {

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var xmppSender: XmppSender

    @Inject
    lateinit var database: BowerDatabase

    override fun onViewCreated() {
        super.onViewCreated()
    }

    /**
     * Reads each ID with a blocking DAO call on an IO thread, so the list keeps the input order
     * and reaches the view in a single call.
     */
    fun getMessagesFromDatabase(arrayList: List<String>){
        GlobalScope.launch(Dispatchers.IO) {
            val messages = ArrayList<LocalMessage>()
            for (mID: String in arrayList){
                val message = database.messageDao().getMessageSync(mID)
                messages.add(message)
            }
            view.setMessages(messages)
        }
    }

    /**
     * Every message goes to every recipient, so two recipients and three messages give six sends,
     * spaced by the 100 ms delay below.
     */
    fun sendMessages(sendJids: List<String>, messages: List<LocalMessage>, removeTitle: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            for (jid: String in sendJids) {
                for (message: LocalMessage in messages) {
                    val copiedMessage = message.clone()
                    // A new random ID makes each copy a separate message instead of a resend of
                    // the original.
                    copiedMessage.id = UUID.randomUUID().toString()

                    // The original's type decides whether a caption is stripped, and the copy's
                    // type picks the plain type it becomes.
                    if(removeTitle && ( message.type == MessageType.VIDEO_WITH_TEXT || message.type == MessageType.IMAGE_WITH_TEXT)){
                        if(copiedMessage.type == MessageType.VIDEO_WITH_TEXT){
                            copiedMessage.content = copiedMessage.content.removeTitle()
                            copiedMessage.type=(MessageType.VIDEO)
                        }
                        if(copiedMessage.type == MessageType.IMAGE_WITH_TEXT){
                            copiedMessage.content = copiedMessage.content.removeTitle()
                            copiedMessage.type=(MessageType.IMAGE)
                        }
                    }

                    copiedMessage.fromId = authManager.jid
                    copiedMessage.toId = jid
                    // These lines overwrite the original's delivery state, flags and timestamps,
                    // so each copy starts as a new waiting outgoing message.
                    copiedMessage.stts = MessageStatus.WAITING
                    copiedMessage.isScheduledMessage = false
                    copiedMessage.isMultiMessage = false
                    copiedMessage.isEdited = false
                    copiedMessage.seenTimeStamp = -1L
                    copiedMessage.messageTimeStamp = System.currentTimeMillis()
                    copiedMessage.arrivedTimeStamp =  -1L
                    copiedMessage.conversationId = jid
                    copiedMessage.isGroupMessage = false
                    // The recipient kind is read from the JID text. "@conference" marks a group
                    // message, and "channel" marks a multi message.
                    if(jid.contains("@conference")){
                        copiedMessage.isGroupMessage = true
                        copiedMessage.groupJID  = jid
                    }
                    if (jid.contains("channel")) {
                        copiedMessage.isMultiMessage = true
                    }

                    xmppSender.sendMessage(copiedMessage)

                    // An existing conversation is reopened and moved to the top. If there is none,
                    // one is created only when the original message was neither group nor multi;
                    // this checks the original's flags, not the copy's.
                    val conversation = database.conversationDao().getConversationSyncNullable(copiedMessage.toId)
                    if(conversation != null) {
                        conversation.createdByUser = true
                        conversation.lastUpdate = System.currentTimeMillis()
                        conversation.isArchived = false
                        database.conversationDao().insertSync(conversation)
                    }
                    else{
                        if (!message.isGroupMessage && !message.isMultiMessage) {
                            updateConversation(jid)
                        }
                    }
                    // short pause between consecutive sends
                    delay(100)
                }
            }
            // This runs once after all sends, including when either list is empty.
            view.setResultAndFinish()
        }
    }

    /**
     * Creates the row when the count is zero, then reads it again, marks it user-created and
     * updates lastUpdate. Callers here ignore the returned Job, so this write can finish after the
     * send starts.
     */
    fun updateConversation(jid: String): Job = GlobalScope.launch(Dispatchers.IO) {
        if (database.conversationDao().hasConversationSync(jid) == 0) {
            createNewConversation(jid)
        }
        val conversation = database.conversationDao().getConversationSync(jid)
        if (!conversation.createdByUser) {
            conversation.createdByUser = true
        }
        conversation.lastUpdate = System.currentTimeMillis()
        database.conversationDao().insertSync(conversation)
    }

    /**
     * The JID is the conversation ID and its only member, and the packet builder's timestamp is
     * passed for both time arguments.
     */
    fun createNewConversation(jid: String) {
        database.conversationDao().insertSync( Conversation(
                jid,
                arrayListOf(jid),
                XmppPacketBuilder.timestamp.toLong(),
                false, XmppPacketBuilder.timestamp.toLong(),
                true))
    }

    /**
     * Unlike sendMessages, the sends here run on the caller's thread.
     */
    fun sendDocumentMessage(sendJids: List<String>, file: String) {
        for (jid: String in sendJids) {
            updateConversation(jid)
            xmppSender.sendDocument(jid, File(file), XmppPacketBuilder.getTimestampLong(), null)
        }
    }

    fun sendAudioMessage(selectedUsers: ArrayList<String>, file: String) {
        for (jid: String in selectedUsers) {
            updateConversation(jid)
            xmppSender.sendAudioMessage(jid, File(file), XmppPacketBuilder.getTimestampLong(), null)
        }
    }

    /**
     * isVideoFile decides video versus image, and the optional caption goes with either.
     */
    fun sendMediaMessage(context: Context, jid: String, file: String?, caption: String?)  {
        updateConversation(jid)
        val mediaFile = File(file)
        if (mediaFile.isVideoFile(context)) {
            xmppSender.sendVideoMessage(jid, mediaFile, caption, XmppPacketBuilder.getTimestampLong(), null)
        } else {
            xmppSender.sendImageMessage(jid, mediaFile, caption, XmppPacketBuilder.getTimestampLong(), null)
        }
    }
}
