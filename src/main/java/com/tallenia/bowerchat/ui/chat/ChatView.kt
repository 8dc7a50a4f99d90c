/*
 * Declares the calls ChatPresenter uses to read screen state and push results back. The presenter
 * makes many of them from IO coroutines, such as setLastSeen, addToEnd and setComposingMessage.
 * getConversationId is used as the opponent or group jid, and the part before "@" is treated as a
 * phone number.
 */
package com.tallenia.bowerchat.ui.chat

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload

/**
 * The view contract through which the [ChatPresenter] drives the chat screen
 */
interface ChatView : BaseView {

    fun getChatPayload(): ChatPayload

    fun getConversationId(): String

    fun getMessageBeingRepliedId(): String?

    fun getFocusRequestedMessageId(): String?

    fun isGroup(): Boolean

    fun isChannel(): Boolean

    fun scrollBottom()

    fun deleteMessage(localMessage: LocalMessage)

    fun updateMessage(localMessage: LocalMessage)

    fun addMessage(message: LocalMessageUi)

    /**
     * ChatPresenter always passes false for reverse.
     */
    fun addToEnd(messages: List<LocalMessageUi>, reverse: Boolean)

    fun setFetchedConversation(conversation: Conversation)

    fun showSelectionToolbar(show: Boolean)

    fun onItemSelectedChanged()

    fun resetMessageBeingReplied()

    fun setLastSeen(lastSeen: Long)

    fun setIsOnline(isOnline: Boolean)

    fun updateOfflineLastSeen(lastSeen: Long)

    fun setComposingMessage(composing: String)

    fun updateMenu()

    /**
     * Receives true when the contact name differs from the number part of the jid.
     */
    fun setUserIsUnknown(hasRecord: Boolean)

    fun setFriendUser(friendUser: FriendUser)

    fun showInviteDialog()
}
