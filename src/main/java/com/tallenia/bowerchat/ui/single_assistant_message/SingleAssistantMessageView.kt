/*
 * Callbacks the presenter uses to read the conversation id and to deliver the loaded conversation,
 * the friend user and send completion.
 */
package com.tallenia.bowerchat.ui.single_assistant_message

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser

interface SingleAssistantMessageView : BaseView {

    fun onMessageSended()
    fun getConversationId(): String
    fun setFetchedConversation(conversation: Conversation)
    fun setFriendUser(friendUser: FriendUser)
}
