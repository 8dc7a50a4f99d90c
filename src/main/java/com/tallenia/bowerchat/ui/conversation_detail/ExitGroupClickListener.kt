/*
 * Confirms and performs leaving a group: a tap opens a yes/no dialog on the activity held by the
 * GroupConversationRunnable, and only a yes while the network is available asks the presenter to
 * exit and closes the screen; offline, only an error is shown.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.app.AlertDialog
import android.view.View

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable

/**
 * OnClick exit group event handler
 */
class ExitGroupClickListener internal constructor(private val outer: GroupConversationRunnable) : View.OnClickListener {
    override fun onClick(v: View) {

        AlertDialog.Builder(this.outer.activity)
                .setMessage(this.outer.activity.getString(R.string.are_you_sure_group))
                .setPositiveButton(R.string.yes) { dialog, which ->
                    if (isNetworkAvailable(this.outer.activity.getContext())) {

                        // The exit request goes out and isDeleted is set before onBackPressed
                        // closes the screen.
                        this.outer.activity.presenter.exitGroup(this.outer.conversation)
                        this.outer.activity.isDeleted = true
                        this.outer.activity.onBackPressed()
                    } else {
                        this.outer.activity.showError(this.outer.activity.getString(R.string.network_not_available))
                    }
                }
                .setNegativeButton(R.string.no, null)
                .show()
    }
}
