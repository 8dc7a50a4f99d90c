/*
 * Contract that lets the presenter read the conversation id and push the loaded conversation, the
 * contact and the finished message JSON back to the screen.
 */
package com.tallenia.bowerchat.ui.send_asistant_message

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser

interface SendAssistantView : BaseView {
    val conversationId: String
    fun isChannel(): Boolean
    fun isGroup(): Boolean
    fun setFetchedConversation(conversation: Conversation)
    fun setFriendUser(friendUser: FriendUser)
    fun startAssistantPreviewActivity(jsonMessage: String)

}
