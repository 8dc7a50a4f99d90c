/*
 * Loads reminded messages split at the current time into a past list and a future list, then tells
 * the view to redraw from them. Deleting a reminder cancels its pending alarm, flags the message
 * in the database and reloads both lists.
 */
package com.tallenia.bowerchat.ui.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

class ReminderMessagesPresenter(view: ReminderMessagesView) : BasePresenter<ReminderMessagesView>(view) {
    @Inject
    lateinit var database: BowerDatabase
    /**
     * Assigned only by fetchRemindedMessages, so reading either list before the first fetch
     * throws.
     */
    lateinit var pastRemindedMessages: List<LocalMessage>
    lateinit var futureRemindedMessages: List<LocalMessage>

    fun fetchRemindedMessages() {
        // database must already be injected; otherwise this lateinit access throws.
        pastRemindedMessages = database.messageDao().getPastRemindedMessages(XmppPacketBuilder.getTimestampLong())
        futureRemindedMessages = database.messageDao().getFutureRemindedMessages(XmppPacketBuilder.getTimestampLong())
        view.setRemindMessagesView()
    }

    fun delete(item: LocalMessage): Job = GlobalScope.launch(Dispatchers.IO) {
        // The worker armed the alarm with this receiver and the reminder time as request code
        val context = view.getContext()
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(PendingIntent.getBroadcast(context, abs(item.remindedTimeStamp.toInt()), Intent(context, ReminderNotificationBroadcastReceiver::class.java), PendingIntent.FLAG_IMMUTABLE))
        // The reload runs after the flag is written, still on this IO coroutine.
        database.messageDao().setMessagesRemindDeleted(item.id)
        fetchRemindedMessages()
    }
}
