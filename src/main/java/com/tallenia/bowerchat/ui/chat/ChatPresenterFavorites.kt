/*
 * Flips a message's favorite flag in place, saves the row with insertMessageSync, and posts a
 * cloned copy in a MessageUpdateEvent tagged "ChatPresenter".
 */
package com.tallenia.bowerchat.ui.chat

import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.LocalMessageUi

import org.greenrobot.eventbus.EventBus

internal fun ChatPresenter.toggleFavorite(ui: LocalMessageUi) {
    ui.localMessage.isFavoriteMessage = !ui.localMessage.isFavoriteMessage
    database.messageDao().insertMessageSync(ui.localMessage)
    EventBus.getDefault().post(MessageUpdateEvent("ChatPresenter", ui.localMessage.clone()))
}
