/*
 * Shows the invite prompt over a dimmed screen and names the contact in its text. Declining closes
 * the chat. Accepting asks the presenter to invite, then closes the chat.
 */
package com.tallenia.bowerchat.ui.chat

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.widget.setSafeOnClickListener

internal class InviteDialogRunnable(private val activity: ChatActivity) : Runnable {
    override fun run() {
        activity.findViewById<View>(R.id.dim).visibility = View.VISIBLE
        activity.findViewById<FrameLayout>(R.id.invite_dialog).visibility = View.VISIBLE

        // The contact name is looked up from the part of the conversation id before the first @:
        // for example, user1@host gives user1, and an id with no @ is used whole.
        activity.findViewById<FrameLayout>(R.id.invite_dialog).findViewById<TextView>(R.id.text).text = activity.getString(R.string.seems_not_use_bower_do_you_want_to_invite, getContactName(activity, activity.getConversationId().split("@")[0]))

        activity.findViewById<FrameLayout>(R.id.invite_dialog).findViewById<View>(R.id.no).setSafeOnClickListener {
            activity.finish()
        }

        activity.findViewById<FrameLayout>(R.id.invite_dialog).findViewById<View>(R.id.yes).setSafeOnClickListener {
            activity.presenter.invite()
            activity.finish()
        }
    }
}
