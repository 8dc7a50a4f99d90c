/*
 * Callback through which the presenter asks the screen to redraw reminders.
 */
package com.tallenia.bowerchat.ui.reminder

import com.tallenia.bowerchat.base.BaseView

interface ReminderMessagesView : BaseView {
    fun setRemindMessagesView()
}
