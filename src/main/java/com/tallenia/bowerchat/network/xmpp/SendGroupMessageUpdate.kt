/*
 * Announces a group sub-message change to EventBus subscribers under the "sendGroupMessage" tag,
 * posting clone() rather than the argument.
 */
package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.LocalGroupSubMessage
import org.greenrobot.eventbus.EventBus

internal fun postSubGroupMessageUpdate(message: LocalGroupSubMessage) {
    EventBus.getDefault().post(MessageUpdateEvent("sendGroupMessage", message.clone()))
}
