/*
 * Label-refresh callbacks the presenter calls after saving each notification choice.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import com.tallenia.bowerchat.base.BaseView

interface CustomNotificationView : BaseView {
    fun updateToneName()
    fun updateVibrateName()
    fun updateNotificationLightName()
}
