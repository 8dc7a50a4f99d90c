package com.tallenia.bowerchat.ui.assistant

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.LocalMessage

interface AssistantSentMessagesView : BaseView {
    fun setAssistantMessaages(list: List<LocalMessage>)
}
