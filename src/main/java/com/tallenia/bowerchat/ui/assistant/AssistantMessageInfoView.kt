/*
 * Lets the presenter hand a loaded message to the screen that shows it.
 */
package com.tallenia.bowerchat.ui.assistant

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.LocalMessage

interface AssistantMessageInfoView : BaseView {

    fun setMessage(localMessage: LocalMessage)
}
