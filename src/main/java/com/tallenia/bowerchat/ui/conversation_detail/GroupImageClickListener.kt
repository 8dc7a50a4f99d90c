package com.tallenia.bowerchat.ui.conversation_detail

import android.view.View

import com.tallenia.bowerchat.ui.single_image_preview.SingleImageActivity

/**
 * OnClick group image event handler
 */
class GroupImageClickListener internal constructor(private val outer: GroupConversationRunnable) : View.OnClickListener {
    /**
     * Attached only when the group has a non-empty picture value, so the preview always gets one.
     */
    override fun onClick(v: View) {
        // start the image preview activity on click.
        this.outer.activity.startActivity(SingleImageActivity.getIntent(this.outer.activity, this.outer.conversation.groupPicture))
    }
}
