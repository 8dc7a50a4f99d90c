/*
 * Adds no members beyond BaseView; ReminderPurchasePresenter is typed by it.
 */
package com.tallenia.bowerchat.ui.reminder

import com.tallenia.bowerchat.base.BaseView

interface ReminderPurchaseView : BaseView
