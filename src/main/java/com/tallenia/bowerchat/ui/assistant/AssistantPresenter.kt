package com.tallenia.bowerchat.ui.assistant

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.XmppReceiver

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssistantPresenter(view: AssistantView) : BasePresenter<AssistantView>(view) {

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var xmppReceiver: XmppReceiver


    lateinit var assistantMessages: List<LocalMessage>

    fun updateUnreadCountBadge() = GlobalScope.launch(Dispatchers.IO) { xmppReceiver.updateUnreadCount() }

    fun hasAssistantMessage(): Boolean {
        // Multi-messages addressed to demo accounts are left out
        assistantMessages = database.messageDao().getUserAssistantMessages(authManager.jid).filter { message ->
            !message.isMultiMessage || (message.isMultiMessage && !message.toId.endsWith("@bower-chat-demo"))
        }
        return assistantMessages.isNotEmpty()
    }

}
