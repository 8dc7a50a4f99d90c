/*
 * The presenter uses this contract to deliver loaded favorite messages to the screen.
 */
package com.tallenia.bowerchat.ui.favorite_messages

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.LocalMessage

interface FavoriteMessagesView : BaseView {
    fun setMessaages(list: List<LocalMessage>)
}
