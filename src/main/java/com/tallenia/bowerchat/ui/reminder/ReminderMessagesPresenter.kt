package com.tallenia.bowerchat.ui.reminder

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReminderMessagesPresenter(view: ReminderMessagesView) : BasePresenter<ReminderMessagesView>(view) {
    @Inject
    lateinit var database: BowerDatabase
    lateinit var pastRemindedMessages: List<LocalMessage>
    lateinit var futureRemindedMessages: List<LocalMessage>

    /**
     * This runs the queries on the calling thread. Each query reads the clock separately.
     */
    fun fetchRemindedMessages() {
        pastRemindedMessages = database.messageDao().getPastRemindedMessages(XmppPacketBuilder.getTimestampLong())
        futureRemindedMessages = database.messageDao().getFutureRemindedMessages(XmppPacketBuilder.getTimestampLong())
        view.setRemindMessagesView()
    }

    /**
     * fetchRemindedMessages runs on an IO thread here, so setRemindMessagesView is called off the
     * main thread.
     */
    fun delete(item: LocalMessage): Job = GlobalScope.launch(Dispatchers.IO) {
        database.messageDao().setMessagesRemindDeleted(item.id)
        fetchRemindedMessages()
    }
}
