/*
 * Drives the banner for a conversation partner who is not a saved contact. The banner is hidden
 * when hasRecord is true and shown otherwise. One button opens the system contact editor with the
 * partner's number prefilled. The other shows progress and asks the presenter to block the
 * partner.
 */
package com.tallenia.bowerchat.ui.chat

import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.widget.setSafeOnClickListener

internal class UnknownContactUpdater(private val activity: ChatActivity, private val hasRecord: Boolean) : Runnable {
    override fun run() {
        activity.findViewById<RelativeLayout>(R.id.unknown_contact).visibility = if (hasRecord) View.GONE else View.VISIBLE

        activity.findViewById<Button>(R.id.add_contact).setSafeOnClickListener {
            val intent = Intent(ContactsContract.Intents.Insert.ACTION)
            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, activity.getConversationId().toPhoneNumber())
            activity.startActivity(intent)
        }

        // This runnable never hides the progress bar again, so other code must hide it once
        // blocking finishes.
        activity.findViewById<Button>(R.id.block).setSafeOnClickListener {
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            activity.presenter.blockOpponent()
        }

    }
}
