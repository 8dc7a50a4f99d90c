package com.tallenia.bowerchat.ui.conversation_detail

import android.view.View

import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.ui.single_image_preview.SingleImageActivity

/**
 * OnClick contact picture event handler
 */
internal class FriendPictureClickListener(private val outer: FriendUserRunnable, private val user: FriendUser) : View.OnClickListener {
    /**
     * Opens the full-size picture, as the detail screen shows it.
     */
    override fun onClick(v: View) {
        outer.activity.startActivity(SingleImageActivity.getIntent(outer.activity, user.profilePictureURL?.replace("-100x100", "")))
    }
}
