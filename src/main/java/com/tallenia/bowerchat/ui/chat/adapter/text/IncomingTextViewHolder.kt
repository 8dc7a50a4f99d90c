/*
 * Shows a received text message. onBind adds nothing to what the incoming base holder already
 * binds.
 */
package com.tallenia.bowerchat.ui.chat.adapter.text

import android.view.View

import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseIncomingMessageViewHolder

class IncomingTextViewHolder(itemView: View, payload: Any) : BaseIncomingMessageViewHolder(itemView, payload)
{
    override fun onBind(message: LocalMessageUi)
    {
        super.onBind(message)
    }


}
