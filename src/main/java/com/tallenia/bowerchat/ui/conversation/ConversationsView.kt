/*
 * Declares the calls the conversation list's presenter makes into its screen: adding conversation
 * rows, toggling progress, reporting a created channel and reading notification messages.
 */
package com.tallenia.bowerchat.ui.conversation

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.ConversationUi

import java.util.ArrayList

interface ConversationsView : BaseView {

    fun addConversations(it: ArrayList<ConversationUi>)

    fun showProgress(show: Boolean)

    fun onChannelCreated(channel: Conversation)

    fun readNotificationMessages()
}
