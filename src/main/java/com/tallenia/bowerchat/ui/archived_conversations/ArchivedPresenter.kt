/*
 * Loads archived conversations from the database on the IO dispatcher, wraps each with its users
 * and last message, and hands the list to the view. unarchive and remove change the database first
 * and then rerun the fetch, so the view always receives a full rebuilt list rather than a change.
 * authManager and database are lateinit injections, so they must be injected before any method
 * runs.
 */
package com.tallenia.bowerchat.ui.archived_conversations

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.ConversationUi
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ArchivedPresenter(view: ArchivedView) : BasePresenter<ArchivedView>(view) {
    @Inject
    lateinit var authManager: AuthManager
    @Inject
    lateinit var database: BowerDatabase

    fun unarchive(conversation: Conversation) = GlobalScope.launch(Dispatchers.IO) {
        database.conversationDao().updateIsArchived(conversation.id, false)
        // This starts a separate coroutine, but only after the archived flag update above has
        // returned, so the new list excludes this conversation.
        fetchArchivedConversations()
    }

    fun fetchArchivedConversations() = GlobalScope.launch(Dispatchers.IO) {
        val uis = ArrayList<ConversationUi>()
        database.conversationDao().getArchivedConversations().forEach {
            // Users are read synchronously, which works because this loop already runs on
            // Dispatchers.IO.
            val users: java.util.ArrayList<FriendUser> = it.getUsersSync(database.userDao())
            val lastMessage = getLastMessage(it)
            uis.add(ConversationUi(it, users, lastMessage, 0))
        }
        // This still runs on the IO thread, so the view is responsible for switching to the UI
        // thread.
        view.setConversations(uis)
    }

    fun getUsers(conversation: Conversation): ArrayList<FriendUser> {
        return conversation.getUserSync(database.userDao())
    }

    fun getLastMessage(conversation: Conversation): LocalMessage? {
        return conversation.getLastMessageSync(database.messageDao())?.clone()
    }

    fun remove(conversation: Conversation) = GlobalScope.launch(Dispatchers.IO){
        database.conversationDao().delete(conversation)
        // The messages are deleted by the conversation's id, and the list is refreshed only after
        // both deletes finish.
        database.messageDao().deleteMessages(conversation.id)
        fetchArchivedConversations()
    }

}
