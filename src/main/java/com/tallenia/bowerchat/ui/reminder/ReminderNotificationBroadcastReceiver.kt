/*
 * Turns broadcasts into reminder work for WorkManager. A boot broadcast loads the messages that
 * still have a future reminder and queues an INIT_SCHEDULE job for each, which sets its alarm
 * again. Any other broadcast is taken as a fired reminder alarm and queued as a PERFORM_SCHEDULE
 * job that posts the notification. In both paths the message travels as Gson JSON and the time as
 * a string, under the keys defined on ReminderNotificationScheduleWorker.
 */
package com.tallenia.bowerchat.ui.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReminderNotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent ends the call with nothing queued.
        context?.let { safeContext ->
            intent?.let { safeIntent ->
                if (Intent.ACTION_BOOT_COMPLETED == safeIntent.action) {
                    // Alarms are cleared on reboot, so reschedule every reminder still in the future
                    GlobalScope.launch(Dispatchers.IO) {
                        // If getInstance returns null, no reminder is rescheduled after boot.
                        BowerDatabase.getInstance(safeContext)?.let { database ->
                            val messages = database.messageDao().getFutureRemindedMessages(XmppPacketBuilder.timestampLong)
                            messages.forEach { message ->
                                val workerData = Data.Builder()
                                workerData.putString(ReminderNotificationScheduleWorker.ACTION, ReminderNotificationScheduleWorker.Action.INIT_SCHEDULE.name)
                                // The whole message is serialized, so the worker can rebuild it
                                // without a database read.
                                workerData.putString(ReminderNotificationScheduleWorker.LOCAL_MESSAGE, Gson().toJson(message))
                                // The stored reminder time later becomes both the alarm trigger
                                // and the alarm's request code in the worker.
                                workerData.putString(ReminderNotificationScheduleWorker.SCHEDULE_TIME, message.remindedTimeStamp.toString())
                                val scheduleWork = OneTimeWorkRequest.Builder(ReminderNotificationScheduleWorker::class.java).setInputData(workerData.build()).build()
                                WorkManager.getInstance(safeContext).enqueue(scheduleWork)
                            }
                        }
                    }
                } else {
                    // Any broadcast other than boot completion lands here, and its extras are
                    // passed on exactly as the worker put them on the alarm intent.
                    val message = safeIntent.getStringExtra(ReminderNotificationScheduleWorker.LOCAL_MESSAGE)
                    val time = safeIntent.getStringExtra(ReminderNotificationScheduleWorker.SCHEDULE_TIME)
                    val data = Data.Builder()
                    data.putString(ReminderNotificationScheduleWorker.LOCAL_MESSAGE, message)
                    data.putString(ReminderNotificationScheduleWorker.SCHEDULE_TIME, time)
                    // PERFORM_SCHEDULE makes the worker post the notification rather than set
                    // another alarm.
                    data.putString(ReminderNotificationScheduleWorker.ACTION, ReminderNotificationScheduleWorker.Action.PERFORM_SCHEDULE.name)
                    val scheduleWork = OneTimeWorkRequest.Builder(ReminderNotificationScheduleWorker::class.java).setInputData(data.build()).build()
                    WorkManager.getInstance(context).enqueue(scheduleWork)
                }
            }
        }
    }
}
