/*
 * Holds one AttachmentPopup and reacts only to keyboard-close events, with the same close logic as
 * the anonymous listener in ChatPresenter.setAttachmentPopup.
 */
package com.tallenia.bowerchat.ui.chat

import com.tallenia.bowerchat.widget.AttachmentPopup

/**
 * Dismisses the attachment popup when the soft keyboard closes.
 */
class ChatPresenterAttachmentListener(private val attachmentPopup: AttachmentPopup) : AttachmentPopup.OnSoftKeyboardOpenCloseListener {
    @Override
    override fun onKeyboardOpen(keyBoardHeight: Int) {

    }

    @Override
    override fun onKeyboardClose() {
        // Checking isShowing first means a popup that is not showing is never dismissed.
        if (attachmentPopup.isShowing) {
            attachmentPopup.dismiss()
        }
    }
}
