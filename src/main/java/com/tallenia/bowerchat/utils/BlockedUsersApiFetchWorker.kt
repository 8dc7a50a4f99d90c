package com.tallenia.bowerchat.utils

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.service.BlockingHelper
import org.greenrobot.eventbus.EventBus

/**
 * Reads the user's block lists from the server into BlockingHelper. UserBlockedUpdateEvent is
 * posted after every run, failed or not, because screens wait for it to go on.
 */
class BlockedUsersApiFetchWorker(
    appContext: Context,
    workerParams: WorkerParameters,
    val restApi: RestApi,
    val eventBus: EventBus,
    val authManager: AuthManager
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        try {
            val user = restApi.getUserInformationSync(authManager.jid, authManager.token, "YOUR_API_KEY")
                .execute().body()?.result
            if (user != null) {
                BlockingHelper.emptyAllBlockedLists()
                user.blocked.forEach { BlockingHelper.addIDidBlock(it) }
                user.blockedBy.forEach { BlockingHelper.addIGotBlocked(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        eventBus.post(UserBlockedUpdateEvent(null))
        return Result.success()
    }
}
