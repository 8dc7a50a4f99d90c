/*
 * Gives the chat list adapter the string to show for a message, built from the message's text
 * alone.
 */
package com.tallenia.bowerchat.ui.chat

import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.model.room.LocalMessageUi
import java.text.SimpleDateFormat
import java.util.Locale

internal object MessageTextFormatter : MessagesListAdapter.Formatter<LocalMessageUi> {
    override fun format(message: LocalMessageUi): String {
        val df = SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
        df.format(message.createdAt)
        return "${message.text}"
    }
}
