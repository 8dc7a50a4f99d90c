/*
 * Feeds the view the stored conversation and contact, and turns a picked attachment or raw data
 * into an outgoing message whose JSON it hands to view.startAssistantPreviewActivity. Every send
 * method first launches updateConversation, which makes sure a conversation row exists, unarchives
 * it, marks it as created by the user, stamps lastUpdate and posts an UpdateConversationEvent.
 * That coroutine is not awaited, so the database work and the opening of the preview run
 * independently. The injected fields must be set before any method is called.
 */
package com.tallenia.bowerchat.ui.send_asistant_message

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.UpdateConversationEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.ConversationType
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class SendAssistantPresenter(view: SendAssistantView) : BasePresenter<SendAssistantView>(view) {
    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var xmppSender: XmppSender
    /**
     * A found conversation goes to the view, and a USER conversation also gets a contact looked up
     * by the same id, or an empty one. With no conversation, only an empty contact is set and the
     * view's conversation stays null.
     */
    override fun onViewCreated() {
        super.onViewCreated()
        val conversationId = view.conversationId
        GlobalScope.launch(Dispatchers.IO) {
            val conversation = database.conversationDao().getConversationSyncNullable(conversationId)
            if (conversation != null) {
                view.setFetchedConversation(conversation)
                if (conversation.conversationType == ConversationType.USER) {
                    val user = database.userDao().getUserByJidSyncNullable(conversationId)
                        ?: FriendUser.createEmptyUser(conversationId)
                    view.setFriendUser(user)
                }
            } else {
                view.setFriendUser(FriendUser.createEmptyUser(view.conversationId))
            }
        }
    }


    /**
     * Builds a conversation whose id and sole member are both the jid, with both time fields taken
     * from XmppPacketBuilder.timestamp. It runs on the caller's thread, which is the IO coroutine
     * of updateConversation.
     */
    fun createNewConversation(jid: String) {
        val conversation = Conversation(
            jid,
            arrayListOf(jid),
            XmppPacketBuilder.timestamp.toLong(),
            false,
            XmppPacketBuilder.timestamp.toLong(),
            true
        )
        database.conversationDao().insertSync(conversation)
    }

    fun updateConversation() = GlobalScope.launch(Dispatchers.IO) {
        val conversationId = view.conversationId
        // A count of 0 means no row exists. Creating one first ensures the getConversationSync
        // call below finds a row.
        if (database.conversationDao().hasConversationSync(conversationId) == 0) {
            createNewConversation(conversationId)
        }
        val conv = database.conversationDao().getConversationSync(view.conversationId)
        if (!conv.createdByUser)
            conv.createdByUser = true
        conv.isArchived = false
        conv.lastUpdate = System.currentTimeMillis()
        // The changed row is saved before the event is posted, so listeners see the new state.
        database.conversationDao().insertSync(conv)
        EventBus.getDefault().post(UpdateConversationEvent(conv))
    }


    fun sendImage(file: File, title: String?) {
        updateConversation()
        // A null or "" title gives IMAGE, and any other title, such as "hi", gives
        // IMAGE_WITH_TEXT.
        val messageType = if (title != null && title != "")
            MessageType.IMAGE_WITH_TEXT
        else
            MessageType.IMAGE
        val message = XmppPacketBuilder.createMessage(
            "",
            authManager.jid,
            view.conversationId,
            messageType
        )
        // The body stays empty. The file and title travel as image extras.
        message.createExtraImageFile(file, title)
        val json = message.toJson()
        view.startAssistantPreviewActivity(json!!)
    }

    fun sendAudioMessage(file: File) {
        updateConversation()
        val message =
            XmppPacketBuilder.createMessage(
                "",
                authManager.jid,
                view.conversationId,
                MessageType.AUDIO
            )
        // The body stays empty. The audio file is carried only in the extras.
        message.createAudioExtras(file)
        val json = message.toJson()
        view.startAssistantPreviewActivity(json!!)
    }

    fun sendVideo(file: File, title: String?) {
        updateConversation()
        // A null or empty title both give a plain VIDEO.
        val messageType: MessageType = if (title.isNullOrEmpty())
            MessageType.VIDEO
        else
            MessageType.VIDEO_WITH_TEXT
        val message = XmppPacketBuilder.createMessage(
            "",
            authManager.jid,
            view.conversationId,
            messageType
        )
        // As with images, the file and the optional title go into the extras and the text body
        // stays empty.
        message.createExtraVideoFile(file, title)
        val json = message.toJson()
        view.startAssistantPreviewActivity(json!!)
    }

    fun sendDocument(file: File) {
        updateConversation()
        val message = XmppPacketBuilder.createMessage(
            "",
            authManager.jid,
            view.conversationId,
            MessageType.DOCUMENT
        )
        // Documents carry no caption, so an empty string is passed with the file.
        message.createExtraDocumentFile(file, "")
        val json = message.toJson()
        view.startAssistantPreviewActivity(json!!)
    }

    fun sendMessage(data: String, messageType: MessageType) {
        updateConversation()
        // The data becomes the message body unchanged, with the type the selector chose, and no
        // extras are added.
        val message = XmppPacketBuilder.createMessage(data, authManager.jid, view.conversationId, messageType)
        val json = message.toJson()
        view.startAssistantPreviewActivity(json!!)
    }
}
