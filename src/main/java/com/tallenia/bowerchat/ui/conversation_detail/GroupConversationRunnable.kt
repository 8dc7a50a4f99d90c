/*
 * Fills the conversation detail screen for a group conversation and wires its controls. It records
 * the conversation on the activity, hides the friend-only and broadcast cards, binds favorite,
 * notification and mute settings to the conversation id, asks the presenter to fetch members, and
 * loads picture, title and creation time. The click listeners it creates hold this runnable and
 * reach the activity and conversation through it.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView

import com.bumptech.glide.Glide
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.utils.DateUtils

import android.widget.LinearLayout

import java.util.Locale

/**
 * Runnable class for initializing and displaying the details of a group
 * from the database
 */
class GroupConversationRunnable internal constructor(
        internal val activity: ConversationDetailActivity,
        internal val conversation: Conversation) : Runnable {

    override fun run() {
        // set this conversation to the global variable

        this.activity.conversation = this.conversation

        // if the activity has been destroyed, don't do anything.
        if (activity.isDestroyed) {
            // The conversation was already assigned above, so the activity keeps it even when this
            // return skips all view work.
            return
        }

        activity.findViewById<CardView>(R.id.block).visibility = View.GONE
        activity.findViewById<CardView>(R.id.contact_details).visibility = View.GONE
        activity.findViewById<CardView>(R.id.delete_broadcast).visibility = View.GONE

        // listener for checkbox, if there is an changes made, put this chat
        // into muted notification settings
        activity.setMute(conversation.id)

        activity.setFavoriteClick(conversation.id)
        activity.setCustomNotificationClick(conversation.id)

        activity.presenter.fetchUsers(conversation)

        activity.findViewById<FloatingActionButton>(R.id.change_picture)
                .setOnClickListener(GroupPictureClickListener(this))

        Glide.with(activity.findViewById<ImageView>(R.id.expandedImage))
                .load(conversation.groupPicture)
                .placeholder(R.drawable.group_icon)
                .into(activity.findViewById<ImageView>(R.id.expandedImage))

        // Only a non-empty picture URL gets a tap-to-preview listener; Glide still shows
        // group_icon as the placeholder.
        if (conversation.groupPicture != "")
            activity.findViewById<ImageView>(R.id.expandedImage).setOnClickListener(GroupImageClickListener(this))

        activity.findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).title = conversation.name(activity)
        // The subtitle shows the group's creation time, not member presence.
        activity.findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).subtitle = DateUtils.getBriefRelativeTimeSpanString(activity, Locale.getDefault(), conversation.createDate)

        // Admin rights mean the local user's jid is in groupAdmins; non-admins lose the edit and
        // change-picture buttons.
        if (!conversation.groupAdmins.contains(AuthManager.getJid(activity))) {
            activity.findViewById<FloatingActionButton>(R.id.edit).visibility = View.GONE
            activity.findViewById<FloatingActionButton>(R.id.change_picture).visibility = View.GONE

        }

        // The listener is set regardless of admin status; for non-admins the button is already
        // GONE.
        activity.findViewById<FloatingActionButton>(R.id.edit).setOnClickListener(GroupEditClickListener(this))

        // Same admin check, repeated to hide the add-user row.
        if (!conversation.groupAdmins.contains(AuthManager.getJid(activity))) {
            activity.findViewById<LinearLayout>(R.id.add_user).visibility = View.GONE
        }
        // exit group onClick
        activity.findViewById<CardView>(R.id.exit_group).setOnClickListener(ExitGroupClickListener(this))
    }
}
