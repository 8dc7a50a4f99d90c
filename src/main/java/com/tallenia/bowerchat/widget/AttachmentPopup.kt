package com.tallenia.bowerchat.widget

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.tallenia.bowerchat.R

/**
 * The attachment items, shown in the soft keyboard's place at the bottom of the chat.
 */
class AttachmentPopup(private val rootView: View, context: Context) :
    PopupWindow(LayoutInflater.from(context).inflate(R.layout.attachment_popup, null), ViewGroup.LayoutParams.MATCH_PARENT,
        context.resources.getDimensionPixelSize(R.dimen.keyboard_height), false) {

    interface OnSoftKeyboardOpenCloseListener {
        fun onKeyboardOpen(keyBoardHeight: Int)
        fun onKeyboardClose()
    }

    var isKeyBoardOpen = false
        private set
    private var isPendingOpen = false
    private var listener: OnSoftKeyboardOpenCloseListener? = null

    fun setOnSoftKeyboardOpenCloseListener(listener: OnSoftKeyboardOpenCloseListener) {
        this.listener = listener
    }

    /**
     * Watches the root's visible height: a loss of more than a quarter of the root is taken as
     * the keyboard, whose height the popup then takes.
     */
    fun setSizeForSoftKeyboard() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            rootView.getWindowVisibleDisplayFrame(visible)
            val keyboardHeight = rootView.rootView.height - visible.bottom
            if (keyboardHeight > rootView.rootView.height / 4) {
                height = keyboardHeight
                if (!isKeyBoardOpen) listener?.onKeyboardOpen(keyboardHeight)
                isKeyBoardOpen = true
                if (isPendingOpen) {
                    showAtBottom()
                    isPendingOpen = false
                }
            } else if (isKeyBoardOpen) {
                isKeyBoardOpen = false
                listener?.onKeyboardClose()
            }
        }
    }

    fun showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Shows the popup once the keyboard has opened.
     */
    fun showAtBottomPending() {
        if (isKeyBoardOpen) showAtBottom() else isPendingOpen = true
    }
}
