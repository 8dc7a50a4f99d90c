/*
 * Forwards a tap on the change-picture button to the presenter's pickImage, with no checks of its
 * own.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.view.View

/**
 * OnClick change group picture event handler
 */
class GroupPictureClickListener internal constructor(private val outer: GroupConversationRunnable) : View.OnClickListener {
    override fun onClick(v: View) {
        this.outer.activity.presenter.pickImage()
    }
}
