/*
 * Callbacks the reply presenter uses to deliver loaded messages and close the screen.
 */
package com.tallenia.bowerchat.ui.forward

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.LocalMessage

interface ReplyView : BaseView {
    fun setMessages(messages: ArrayList<LocalMessage>)
    fun setResultAndFinish()
    fun finish()
}
