/*
 * Loads a stored message on the IO dispatcher and passes it to the view, with per-recipient detail
 * for channel and group messages. The root message is read first. For channel and group messages,
 * submessages are collected into a map from recipient user to submessage, calling a status-update
 * helper on each pass, and the map goes to setChannelMessage. Any other message goes to setMessage
 * unchanged. View callbacks are made from the IO coroutine, not the main thread.
 */
package com.tallenia.bowerchat.ui.message_info

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.updateChannelMessageStatus
import com.tallenia.bowerchat.network.xmpp.updateGroupMessageStatus

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MessageInfoPresenter(view: MessageInfoView) : BasePresenter<MessageInfoView>(view) {

    /**
     * Both fields must be injected before getMessage or getCurrentUserJid runs, since reading a
     * lateinit property before assignment throws.
     */
    @Inject lateinit var authManager: AuthManager
    @Inject lateinit var database: BowerDatabase

    fun getMessage(messageId: String) {

        // Keeps the blocking DAO calls off the main thread, so every view callback below is made
        // from an IO thread.
        GlobalScope.launch(Dispatchers.IO) {
            val rootMessage = database.messageDao().getMessageSync(messageId)
            if (rootMessage.isChannelMessage()) {
                // Channel submessages are link rows; each row's messageId is looked up again to
                // get the full per-recipient LocalMessage.
                val subMessages = database.channelMessageDao().getChannelSubmessages(rootMessage.id)
                val mapToReturn = HashMap<FriendUser, LocalMessage>()
                subMessages.forEach {
                    val submessage = database.messageDao().getMessageSync(it.messageId)
                    updateChannelMessageStatus(database, rootMessage)
                    // The key is the user the submessage was sent to (toId); an unknown jid gets a
                    // placeholder user, so the entry is still kept.
                    val sender = database.userDao().getUserByJidSyncNullable(submessage.toId) ?: FriendUser.createEmptyUser(submessage.toId)
                    // If two submessages resolve to equal FriendUser keys, the later one replaces
                    // the earlier in the map.
                    mapToReturn.put(sender, submessage)
                }
                view.setChannelMessage(rootMessage, mapToReturn)
            } else if (rootMessage.isGroup()) {
                // Group submessages already come back as LocalMessage rows, so no second lookup is
                // needed.
                val submessages = database.groupSubMessageDao().getSubMessagesSync(rootMessage.id)
                val mapToReturn = HashMap<FriendUser, LocalMessage>()
                submessages.forEach {
                    val submessage = it
                    updateGroupMessageStatus(database, submessage)
                    val sender = database.userDao().getUserByJidSyncNullable(submessage.toId) ?: FriendUser.createEmptyUser(submessage.toId)
                    mapToReturn.put(sender!!, submessage)
                }
                // Group messages reuse setChannelMessage with the same map shape as channels.
                view.setChannelMessage(rootMessage, mapToReturn)
            } else {
                view.setMessage(rootMessage)
            }
        }
    }

    fun getCurrentUserJid(): String {
        return authManager.jid
    }
}
