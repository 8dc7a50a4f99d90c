/*
 * Pushes an edit of a group message to each of its stored sub-messages. Each copy found under the
 * root id gets the new content and type and is sent as its own update stanza. Failures are
 * recorded asynchronously per sub-message.
 */
package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.util.ExceptionCallback

internal fun XmppSender.updateGroupMessageTask(groupMessage: LocalMessage) {
    // The group message's id is the root id the sub-messages are looked up by.
    val rootMessageId = groupMessage.id
    val subMessages = database.groupSubMessageDao().getSubMessagesSync(rootMessageId)
    for (subMessage in subMessages) {
        subMessage.content = groupMessage.content
        subMessage.type = groupMessage.type
        // The third argument is true for every type except UNDO_MESSAGE. The scheduled flag
        // follows the group message.
        val message = xmppPacketBuilder.messageUpdate(subMessage.toId, subMessage, subMessage.type != MessageType.UNDO_MESSAGE, groupMessage.isScheduledMessage)

        // Smack matches the reply by stanza id and fails the future if none arrives within
        // Constants.stanzaCustomTimeout.
        val future = xmppClient.connection.sendAsync(
            message,
            StanzaIdFilter(message.stanzaId),
            Constants.stanzaCustomTimeout
        )
        future.onSuccess(UpdateGroupMessageCallback(subMessage, this))
        future.onError(object : ExceptionCallback<Exception> {
            override fun processException(exception: Exception?) {
                // A failed sub-message is saved as FAIL and posted as a clone, so subscribers do
                // not share the object this loop changed.
                subMessage.status = MessageStatus.FAIL
                database.groupSubMessageDao().insertMessageSync(subMessage)
                EventBus.getDefault().post(MessageUpdateEvent("updateGroupMessage", subMessage.clone()))
            }
        })
    }
}
