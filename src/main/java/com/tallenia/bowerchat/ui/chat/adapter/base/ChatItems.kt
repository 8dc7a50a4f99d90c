/*
 * Everything the chat view holders need from their host: the adapter's items, the context, the
 * database, mode flags, and handlers for forwarding, editing and clicking a replied message.
 */
package com.tallenia.bowerchat.ui.chat.adapter.base

import android.content.Context

import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi

interface ChatItems {
    fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    fun getContext(): Context
    fun getDatabase(): BowerDatabase
    fun isEditEnabled(): Boolean
    /**
     * Implementers that don't override this stay out of favorite mode.
     */
    fun isFavoriteMode(): Boolean = false

    fun onClickForward(message: LocalMessage)
    fun onEditMessage(message: LocalMessage, isEdit: Boolean)
    fun repliedMessageClicked(messageId: String)

}
