/*
 * Callback the presenter uses to deliver a loaded message and optional sender photo URL.
 */
package com.tallenia.bowerchat.ui.reminder

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.LocalMessage

interface ReminderMessageInfoView : BaseView {
    fun setMessage(localMessage: LocalMessage, profilePhotoURL: String?)
}
