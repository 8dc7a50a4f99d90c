/*
 * Outgoing side of the new-messages divider; binding only runs the base outgoing holder's onBind
 * and adds nothing of its own.
 */
package com.tallenia.bowerchat.ui.chat.adapter

import android.view.View
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder

class NewMessagesOutcomingHolder(itemView: View, payload: Any) :
    BaseOutcomingMessageViewHolder(itemView, payload) {

        override fun onBind(uiMessage: LocalMessageUi) {
            super.onBind(uiMessage)
        }
}
