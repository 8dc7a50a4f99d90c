/*
 * Copies every field of a LocalMessage into a new LocalGroupSubMessage that also carries the id of
 * the root message it belongs to.
 */
package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.model.room.LocalGroupSubMessage
import com.tallenia.bowerchat.model.room.LocalMessage

/**
 * Arguments are positional, so their order must match the LocalGroupSubMessage constructor:
 * rootMessageId first, then the message's own id.
 */
fun LocalMessage.toSubGroupMessage(rootMessageId: String): LocalGroupSubMessage {
    return LocalGroupSubMessage(
        rootMessageId,
        this.id,
        this.fromId,
        this.toId,
        this.conversationId,
        this.messageTimeStamp,
        this.arrivedTimeStamp,
        this.seenTimeStamp,
        this.stts,
        this.type,
        this.content,
        this.stanzaType,
        this.isFavoriteMessage,
        this.isMultiMessage,
        this.isScheduledMessage,
        this.extras,
        this.isGroupMessage,
        this.groupJID,
        this.remindedTimeStamp
    )
}
