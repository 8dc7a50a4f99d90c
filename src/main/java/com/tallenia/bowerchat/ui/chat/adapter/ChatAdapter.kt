/*
 * Chat list adapter over ChatKit's item wrappers, each holding either a LocalMessageUi or a Date
 * for a date header.
 */
package com.tallenia.bowerchat.ui.chat.adapter

import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.model.room.LocalMessageUi
import java.util.ArrayList
import java.util.Date

/**
 * Use this Adapter show chatMessages.
 */
class ChatAdapter(
    senderId: String, holdersConfig: MessageHolders, imageLoader: ImageLoader
) : MessagesListAdapter<LocalMessageUi>(senderId, holdersConfig, imageLoader) {
    init {
        items = ArrayList()
    }

    /**
     * Returns a copy, so later changes to the adapter do not alter the list handed out.
     */
    @Suppress("UNCHECKED_CAST")
    fun getAllItems(): List<MessagesListAdapter<IMessage>.Wrapper<Any>> =
        this.items.toMutableList() as List<MessagesListAdapter<IMessage>.Wrapper<Any>>

    @Suppress("UNCHECKED_CAST")
    fun setAllItems(value: List<MessagesListAdapter<IMessage>.Wrapper<Any>>) {
        // Replaces the backing list without notifying, so callers must trigger a redraw.
        items = value as List<Wrapper<*>>
    }

    fun setMessageUiItems(value: List<LocalMessageUi>) {
    }

    /**
     * Date header wrappers are dropped, leaving only messages in adapter order.
     */
    fun getMessageUiItems() = this.items
            .filter { it.item is LocalMessageUi }.map { it.item as LocalMessageUi }

    /**
     * Удаляет заголовки дат, у которых date > now
     */
    fun refreshDates() {
        val list = this.items
            .filter { it.item is Date && (it.item as Date).after(Date()) }
        items.removeAll(list)
        // A full notify is used because the removed headers can be scattered across the list.
        notifyDataSetChanged()
    }

    fun addAssistantMessages(){
    }

}
