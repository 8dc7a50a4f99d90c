/*
 * Contract for the media screen, declaring nothing beyond what BaseView declares.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import com.tallenia.bowerchat.base.BaseView

interface ConversationMediaView : BaseView
