/*
 * Loads one message and its sender's photo URL on an IO coroutine and hands both to the view.
 */
package com.tallenia.bowerchat.ui.reminder

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReminderMessageInfoPresenter(view: ReminderMessageInfoView): BasePresenter<ReminderMessageInfoView>(view) {
    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    fun getMessage(messageId: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val message = database.messageDao().getMessageSync(messageId)
            // For another sender the URL comes from the local user table and is null when no row
            // or picture exists. For the current user it comes from the signed-in profile.
            val photoURL =
                if (message.fromId != authManager.jid)
                database.userDao().getUserByJidSyncNullable(message.fromId)?.profilePictureURL else authManager.user.profilePictureURL
            view.setMessage(message, photoURL)
        }
    }

    val currentUserJid: String
        get() = authManager.jid
}
