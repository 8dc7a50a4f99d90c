/*
 * Fills the conversation detail screen for a one-to-one chat with a friend, run as a Runnable
 * against ConversationDetailActivity. It hides the group and broadcast controls, stores the first
 * user on the activity, and binds favorite, custom notification and mute to that user's jid. It
 * then fills the toolbar, picture, presence and status, and finally launches FriendUserFetch for
 * the same user on the IO dispatcher.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.utils.DateUtils

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class FriendUserRunnable(internal val activity: ConversationDetailActivity, private val users: ArrayList<FriendUser>) : Runnable {

    override fun run() {
        if (activity.isDestroyed) {
            return
        }

        activity.findViewById<FloatingActionButton>(R.id.edit).visibility = View.GONE
        activity.findViewById<FloatingActionButton>(R.id.change_picture).visibility = View.GONE
        activity.findViewById<CardView>(R.id.exit_group).visibility = View.GONE
        activity.findViewById<CardView>(R.id.delete_broadcast).visibility = View.GONE
        activity.findViewById<CardView>(R.id.group_users).visibility = View.GONE

        // Only the first entry is used; users must hold at least one element, since indexing an
        // empty list throws.
        val user = users[0]

        activity.user = user

        activity.setFavoriteClick(user.jid)
        activity.setCustomNotificationClick(user.jid)
        activity.setMute(user.jid)

        val contactName = getContactName(activity, user.phoneNumber)

        activity.findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).title = contactName

        // When checkIGotAlreadyBlocked reports true for this jid, the picture, presence and status
        // are left untouched; only the phone number below is filled in.
        if (!BlockingHelper.checkIGotAlreadyBlocked(user.jid)) {
            // Load the full-size picture instead of the 100x100 thumbnail.
            Glide.with(activity.findViewById<ImageView>(R.id.expandedImage))
                    .load(user.profilePictureURL?.replace("-100x100", ""))
                    .placeholder(R.drawable.profile_placeholder)
                    .error(R.drawable.profile_placeholder)
                    .into(activity.findViewById<ImageView>(R.id.expandedImage))
            // A null URL stays null through the safe call, so Glide shows profile_placeholder and
            // no preview listener is attached.
            if (user.profilePictureURL != null)
                activity.findViewById<ImageView>(R.id.expandedImage).setOnClickListener(FriendPictureClickListener(this, user))


            // Online takes precedence over last seen; when offline with lastSeen at 0 or less, the
            // subtitle is not set at all.
            if (activity.presenter.isOnline(user.jid)) {
                activity.findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).subtitle = activity.getString(R.string.online)
            } else if (user.lastSeen > 0) {

                val subtitle = activity.getString(R.string.last_seen) + " " + DateUtils.getBriefRelativeTimeSpanString(activity, Locale.getDefault(), user.lastSeen)
                activity.findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).subtitle = subtitle
            }
            activity.findViewById<TextView>(R.id.status).setText(user.status)
        }
        activity.findViewById<TextView>(R.id.phone_number).setText(user.phoneNumber)

        // GlobalScope is not cancelled with the activity, so the fetch can outlive the screen.
        GlobalScope.launch(Dispatchers.IO, block = FriendUserFetch(this, user))
    }
}
