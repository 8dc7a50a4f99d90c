/*
 * Header row shown above assistant messages. Its text is a brief relative time span built from the
 * message timestamp in the default locale.
 */
package com.tallenia.bowerchat.ui.chat.adapter

import android.view.View
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseIncomingMessageViewHolder
import com.tallenia.bowerchat.utils.DateUtils
import java.util.Locale

class AssistantMessagesHeaderHolder(itemView: View, payload: Any) :
    BaseIncomingMessageViewHolder(itemView, payload) {

    var messageText: TextView = itemView.findViewById(R.id.messageText)

    override fun onBind(uiMessage: LocalMessageUi) {
        // Any exception is printed and swallowed, which leaves the recycled TextView's previous
        // text in place.
        try {
            val s = DateUtils.getAssistantBriefRelativeTimeSpanString(messageText.context,
                Locale.getDefault(), uiMessage.localMessage.messageTimeStamp)
            messageText.text = s
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
