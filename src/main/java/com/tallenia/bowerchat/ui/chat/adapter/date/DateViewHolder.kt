/*
 * Binds a chat date header, using the holder's date header formatter when one is set and otherwise
 * falling back to the library's DateFormatter with the holder's dateFormat pattern.
 */
package com.tallenia.bowerchat.ui.chat.adapter.date

import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.utils.DateFormatter
import android.view.View
import java.util.Date

class DateViewHolder (itemView: View) : MessageHolders.DefaultDateHeaderViewHolder(itemView) {

    override fun onBind(date: Date) {
        if (text != null) {
            var dateText: String?
            if (dateHeadersFormatter != null)
                dateText = dateHeadersFormatter.format(date)
            else
                dateText = null

            // A formatter that returns null also falls back to the default pattern.
            text.text = dateText ?: DateFormatter.format(date, dateFormat)
        }
    }
}
