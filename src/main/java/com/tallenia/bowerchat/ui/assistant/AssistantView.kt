package com.tallenia.bowerchat.ui.assistant

import com.tallenia.bowerchat.base.BaseView

interface AssistantView : BaseView
