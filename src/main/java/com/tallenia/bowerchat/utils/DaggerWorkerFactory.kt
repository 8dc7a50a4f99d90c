package com.tallenia.bowerchat.utils

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.ui.chat_backups.BackupWorker
import com.tallenia.bowerchat.ui.chat_backups.RetrieveBackedupMediaWorker
import com.tallenia.bowerchat.ui.reminder.ReminderNotificationScheduleWorker
import org.greenrobot.eventbus.EventBus

/**
 * Builds the app's workers with what they need from the Dagger graph. Other class names get null,
 * so WorkManager builds those itself.
 */
class DaggerWorkerFactory(
    val restApi: RestApi,
    val eventBus: EventBus,
    val authManager: AuthManager,
    val database: BowerDatabase
) : WorkerFactory() {

    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
        when (workerClassName) {
            BackupWorker::class.java.name -> BackupWorker(appContext, workerParameters)
            RetrieveBackedupMediaWorker::class.java.name -> RetrieveBackedupMediaWorker(appContext, workerParameters)
            ReminderNotificationScheduleWorker::class.java.name ->
                ReminderNotificationScheduleWorker(appContext, workerParameters).also { it.database = database }
            BlockedUsersApiFetchWorker::class.java.name ->
                BlockedUsersApiFetchWorker(appContext, workerParameters, restApi, eventBus, authManager)
            else -> null
        }
}
