/*
 * View holder for group system messages on the outgoing side of the chat list; it fills group_text
 * with the line built by getGroupTextMessage.
 */
package com.tallenia.bowerchat.ui.chat.adapter.group_notification

import android.view.View
import android.widget.TextView
import com.stfalcon.chatkit.messages.MessageHolders
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi

class OutcomingGroupNotificationHolder(view: View, payload: Any) : MessageHolders.BaseOutcomingMessageViewHolder<LocalMessageUi>(view, payload) {

    val view: View = view
    val group_text: TextView = view.findViewById(R.id.group_text)

    override fun onBind(message: LocalMessageUi) {
        // The base bind runs first, and then group_text is set.
        super.onBind(message)
        group_text.text = getGroupTextMessage(message.localMessage)
    }
}
