package com.tallenia.bowerchat.ui.chat.adapter.base

import android.content.Context

import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi

interface ChatItems {
    val items: MutableList<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    val context: Context
    val database: BowerDatabase
    val isEditEnabled: Boolean
    val isFavoriteMode: Boolean
        get() = false

    fun onClickForward(message: LocalMessage)
    fun onEditMessage(message: LocalMessage, isEdit: Boolean)
    fun repliedMessageClicked(messageId: String)

}
