/*
 * Callbacks for the message-info presenter: one for a single message, one for a root message with
 * its per-recipient submessages.
 */
package com.tallenia.bowerchat.ui.message_info

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage

interface MessageInfoView : BaseView {
    fun setMessage(msg: LocalMessage)
    fun setChannelMessage(rootMessage: LocalMessage, messagesWithReceivers: HashMap<FriendUser, LocalMessage>)
}
