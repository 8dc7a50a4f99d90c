/*
 * Runs in one of two modes, chosen by the ACTION input. INIT_SCHEDULE sets a wake-up alarm for the
 * given time, and its broadcast carries the message JSON and the time back to
 * ReminderNotificationBroadcastReceiver. PERFORM_SCHEDULE is queued by that receiver when the
 * alarm fires; it rebuilds the LocalMessage and posts its notification through
 * ReminderNotificationUtil.
 */
package com.tallenia.bowerchat.ui.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlin.math.abs

class ReminderNotificationScheduleWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    lateinit var database: BowerDatabase

    override fun doWork(): Result {
        try {
            // An action that matches neither name does nothing and still reports success.
            val action = inputData.getString(ACTION)
            if (action == Action.INIT_SCHEDULE.name) {
                val timestamp = inputData.getString(SCHEDULE_TIME)
                val message = Gson().fromJson(inputData.getString(LOCAL_MESSAGE), LocalMessage::class.java)
                val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(applicationContext, ReminderNotificationBroadcastReceiver::class.java)
                // The original JSON string is forwarded as it is, not serialized again from the
                // parsed message.
                intent.putExtra(LOCAL_MESSAGE, inputData.getString(LOCAL_MESSAGE))
                intent.putExtra(SCHEDULE_TIME, timestamp)

                // The scheduled time doubles as the request code, so each reminder time gets its own alarm;
                // FLAG_UPDATE_CURRENT gives it the message set last for that time
                val pendingIntent = PendingIntent.getBroadcast(applicationContext, abs(timestamp!!.toLong().toInt()), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // RTC_WAKEUP reads the time as wall-clock milliseconds since the epoch and wakes
                // the device when that moment passes.
                alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp.toLong(), pendingIntent)
                GlobalScope.launch(Dispatchers.IO) {
                    database.messageDao().setMessagesRemindTime(message.id, timestamp.toLong())
                }
            } else if (action == Action.PERFORM_SCHEDULE.name) {
                val message = Gson().fromJson(inputData.getString(LOCAL_MESSAGE), LocalMessage::class.java)
                ReminderNotificationUtil(applicationContext).sendRemindedNotificationNotification(message)
            }
            return Result.success()
        } catch (e: Exception) {
            // Any exception, such as a missing SCHEDULE_TIME reaching the !! or malformed JSON,
            // ends the work as failed, and WorkManager does not retry a failed result.
            return Result.failure()
        }
    }

    /**
     * These are the input-data keys, and ReminderNotificationBroadcastReceiver also uses them as
     * intent extra names.
     */
    companion object {
        const val ACTION = "ACTION"
        const val LOCAL_MESSAGE = "LOCAL_MESSAGE"
        const val SCHEDULE_TIME = "SCHEDULE_TIME"
    }

    /**
     * The names are compared as strings against the ACTION input.
     */
    enum class Action {
        INIT_SCHEDULE,
        PERFORM_SCHEDULE
    }
}
