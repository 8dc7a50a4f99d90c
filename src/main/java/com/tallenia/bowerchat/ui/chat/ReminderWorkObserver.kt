/*
 * Watches a reminder's WorkManager job. Once the job's state reaches SUCCEEDED, it shows a long
 * snackbar on the activity's content view confirming the reminder was set. Every other state,
 * including failure, shows nothing.
 */
package com.tallenia.bowerchat.ui.chat

import android.os.Handler
import android.text.Html
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.google.android.material.snackbar.Snackbar
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessage

internal class ReminderWorkObserver(private val activity: ChatActivity, private val messageToBeReminded: LocalMessage) : Observer<WorkInfo> {
    /**
     * A null workInfo fails this check through the safe call, so it is treated like any unfinished
     * state.
     */
    override fun onChanged(workInfo: WorkInfo?) {
        if (workInfo?.state == WorkInfo.State.SUCCEEDED) {
            // Shows the confirmation 500 ms later, in white text.
            Handler().postDelayed({
                Snackbar.make(
                    activity.findViewById(android.R.id.content), Html.fromHtml("<font color=\"#ffffff\">${activity.getString(R.string.reminded_set)}</font>"), Snackbar.LENGTH_LONG
                ).show()
            }, 500)
        }
    }
}
