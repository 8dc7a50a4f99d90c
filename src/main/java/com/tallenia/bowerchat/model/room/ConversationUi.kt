package com.tallenia.bowerchat.model.room

import com.stfalcon.chatkit.commons.models.IDialog
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.network.xmpp.ConversationType

/**
 * One row of the conversation list. members holds the conversation's users (for a one-to-one chat,
 * the other user); it is null for the reminder row.
 */
class ConversationUi(
    val conversation: Conversation,
    val members: ArrayList<FriendUser>?,
    private var message: LocalMessage?,
    val unreadMessageCount: Int
) : IDialog<LocalMessage?> {

    var composing = false

    // Shown before "composing" in a group
    var composingUser: String? = null

    val isComposing: Boolean
        get() = composing

    override fun getId(): String = conversation.id

    override fun getDialogPhoto(): String? =
        if (conversation.conversationType == ConversationType.USER) members?.firstOrNull()?.avatar else conversation.getImage()

    override fun getDialogName(): String = conversation.name(BaseApplication.application!!)

    override fun getUsers(): List<FriendUser> = members ?: ArrayList()

    override fun getLastMessage(): LocalMessage? = message

    override fun setLastMessage(message: LocalMessage?) {
        this.message = message
    }

    override fun getUnreadCount(): Int = unreadMessageCount
}
