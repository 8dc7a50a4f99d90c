/*
 * Binds an outgoing undo row by showing the message's creation time as a time of day in white;
 * super.onBind is not called, so only the time label is set here.
 */
package com.tallenia.bowerchat.ui.chat.adapter.undo

import android.graphics.Color
import android.view.View
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.utils.DateFormatter
import com.tallenia.bowerchat.model.room.LocalMessageUi

class OutcomingUndoHolder(view: View) :
    MessageHolders.OutcomingTextMessageViewHolder<LocalMessageUi>(view) {
    override fun onBind(message: LocalMessageUi) {
        time.text = DateFormatter.format(
            message.createdAt,
            DateFormatter.Template.TIME
        )
        time.setTextColor(Color.WHITE)
    }
}
