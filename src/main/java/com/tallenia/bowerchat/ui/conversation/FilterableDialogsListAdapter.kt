/*
 * Backs the conversation list with ChatKit's DialogsListAdapter, loading avatars through Glide and
 * adding name filtering and a multi-select mode. Taps and long-presses share one selection list
 * kept in the companion object; each change redraws the affected row and reports the whole list
 * through DialogsCallback. The reminder conversation is kept out of selection and has its own
 * click callback. filter() works on a snapshot of the full list and swaps the shown items between
 * that snapshot and a filtered copy.
 */
package com.tallenia.bowerchat.ui.conversation

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.dialogs.DialogsListAdapter
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.ConversationUi

/**
 * Avatars with a null URL, or that fail to load, fall back to the profile placeholder.
 */
class FilterableDialogsListAdapter(val callback: DialogsCallback) : DialogsListAdapter<ConversationUi>(R.layout.item_custom_dialog, ConversationHolder::class.java, ImageLoader { imageView: ImageView, url: String?, _: Any? ->
    Glide.with(imageView).load(url).placeholder(R.drawable.profile_placeholder).error(R.drawable.profile_placeholder).into(imageView)
}) {

    // Full unfiltered list, captured by filter() whenever the shown list is not a filtered result
    lateinit var originalItems: List<ConversationUi>
    // Holds the last filtered list so filter() can tell, by reference, whether items was replaced
    // since then.
    private var filteredItems: List<ConversationUi>? = null
    var isSelectionEnable = false

    init {
        // A long-press on any conversation except the reminder turns selection mode on and toggles
        // that row in or out of the selection.
        setOnDialogLongClickListener { ui ->
            if (Constants.reminder_conversation_id != ui.conversation.id) {
                isSelectionEnable = true
                if (selecteds.contains(ui))
                    selecteds.remove(ui)
                else
                    selecteds.add(ui)
                updateItemById(ui)
                callback.onSelectionChanged(selecteds)
            }

        }
        setOnDialogClickListener { ui ->
            when (ui.conversation.id) {
                Constants.reminder_conversation_id -> {
                    callback.onReminderConversationClicked()
                }
                else ->
                    if (!isSelectionEnable) {
                        callback.openConversation(ui)
                    } else {
                        if (selecteds.contains(ui))
                            selecteds.remove(ui)
                        else
                            selecteds.add(ui)
                        updateItemById(ui)
                        if (selecteds.isEmpty())
                            isSelectionEnable = false
                        callback.onSelectionChanged(selecteds)
                    }
            }
        }
    }

    // Returns the list currently shown, which is the filtered copy while a filter is active.
    fun getItems(): List<ConversationUi> = items

    fun filter(filter: String) {
        val app = BaseApplication.application
        // The full list is captured on the first call and again whenever the items were replaced
        // since the last filter. Every filter works on that snapshot.
        if (!this::originalItems.isInitialized || items !== filteredItems)
            originalItems = items
        if (filter.isEmpty()) {
            items = originalItems
            notifyDataSetChanged()
        } else {
            val searched = ArrayList<ConversationUi>()
            for (conversationUi in originalItems) {
                // The match ignores case and checks only the start of the display name, so "al"
                // matches "Alice" but not "Sally".
                if (conversationUi.conversation.name(app!!).toLowerCase()
                        .startsWith(filter.toLowerCase())
                )
                    searched.add(conversationUi)
            }
            items = searched
            filteredItems = searched
            notifyDataSetChanged()
        }
    }

    // Clears the selection and selection mode, then reports an empty selection. unSelectNoCallback
    // does the same without the callback.
    fun unSelect() {
        isSelectionEnable =false
        FilterableDialogsListAdapter.clearSelection()
        notifyDataSetChanged()
        callback.onSelectionChanged(ArrayList())
    }

    fun unSelectNoCallback() {
        isSelectionEnable =false
        FilterableDialogsListAdapter.clearSelection()
        notifyDataSetChanged()
    }

    interface DialogsCallback {
        fun onReminderConversationClicked()
        fun openConversation(it: ConversationUi)
        fun onSelectionChanged(selecteds: java.util.ArrayList<ConversationUi>)
    }

    companion object {

        /**
         * Because it lives in the companion object, this list is shared by every adapter instance
         * and outlives any one adapter.
         */
        val selecteds = java.util.ArrayList<ConversationUi>()
        fun clearSelection() = selecteds.clear()
    }
}
