/*
 * Gray new-messages divider row. It fills the count view from the new_messages string, using the
 * message's extras as the format argument.
 */
package com.tallenia.bowerchat.ui.chat.adapter

import android.view.View
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseIncomingMessageViewHolder

class NewMessagesIncomingHolder(itemView: View, payload: Any) :
    BaseIncomingMessageViewHolder(itemView, payload) {

    var count: TextView = itemView.findViewById(R.id.count)

    override fun onBind(uiMessage: LocalMessageUi) {
        // If formatting fails, the error is printed and the view keeps its old text.
        try {
            val s = count.resources
                .getString(R.string.new_messages,
                    uiMessage.localMessage.extras)
            count.text = s
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
