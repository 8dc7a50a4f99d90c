package com.tallenia.bowerchat.ui.assistant

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.getContactName

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssistantSentMessagesPresenter(view: AssistantSentMessagesView) : BasePresenter<AssistantSentMessagesView>(view) {

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    fun fetchSentAssistantMessages() = GlobalScope.launch(Dispatchers.IO) {
        // Multi-messages addressed to demo accounts are left out; only already sent ones are shown, newest first
        view.setAssistantMessaages(database.messageDao().getUserAssistantMessages(authManager.jid).filter { message ->
            !message.isMultiMessage || (message.isMultiMessage && !message.toId.endsWith("@bower-chat-demo"))
        }.filter { it.messageTimeStamp < System.currentTimeMillis() }.reversed())
    }

    fun delete(item: LocalMessage) = GlobalScope.launch(Dispatchers.IO) {
        database.messageDao().deleteMessage(item)
        fetchSentAssistantMessages()
    }

    fun getConversationName(toId: String): String {
        val conversation = database.conversationDao().getConversationSyncNullable(toId)
        if (conversation == null) {
            val user = database.userDao().getUserByJidSync(toId)
            return getContactName(view.getContext(), user.phoneNumber)
        } else {
            return conversation.name(view.getContext())
        }
    }

}
