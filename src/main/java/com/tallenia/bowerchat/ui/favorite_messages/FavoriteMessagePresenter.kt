/*
 * Reads favorite messages from the local database on an IO coroutine, either across all
 * conversations or for one conversation id, and passes them to the view. Both injected fields must
 * be set before either fetch runs, or lateinit access throws.
 */
package com.tallenia.bowerchat.ui.favorite_messages

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FavoriteMessagePresenter(view: FavoriteMessagesView) : BasePresenter<FavoriteMessagesView>(view) {
   @Inject
   lateinit var  authManager: AuthManager
   @Inject
   lateinit var  database: BowerDatabase

    fun fetchAllFavoriteMessages() = GlobalScope.launch(Dispatchers.IO) {
        val messages = database.messageDao().getAllFavoriteMessages()
        // The view receives the list on the IO thread.
        view.setMessaages(messages.toMutableList())
    }

    fun fetchFavoriteMessages(conversationId: String) = GlobalScope.launch(Dispatchers.IO) {
        val messages = database.messageDao().getFavoriteMessages(conversationId)
        view.setMessaages(messages.toMutableList())
    }
}
