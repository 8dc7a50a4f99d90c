/*
 * Runs as the success callback for a sent group message: it stores the sub-message and then
 * announces it on the default EventBus under the "updateGroupMessage" tag.
 */
package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.LocalGroupSubMessage
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.SuccessCallback

/**
 * Stores the group sub-message and posts an update once it has been sent.
 */
internal class UpdateGroupMessageCallback(
    private val subMessage: LocalGroupSubMessage,
    private val sender: XmppSender
) : SuccessCallback<Message> {
    override fun onSuccess(response: Message?) {
        // The insert finishes before the event is posted, so subscribers that read the database
        // can already see the row.
        sender.database.groupSubMessageDao().insertMessageSync(subMessage)
        EventBus.getDefault().post(MessageUpdateEvent("updateGroupMessage", subMessage.clone()))
    }
}
