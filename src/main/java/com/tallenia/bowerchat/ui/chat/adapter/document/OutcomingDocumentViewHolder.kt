/*
 * Shows an outgoing document message. When the message has an extra, the name, size and icon are
 * taken from the local file in extraDocumentFile. The status then picks between a progress bar, a
 * retry button, or neither. Pressing retry posts a RetryDocumentMessageEvent on the default
 * EventBus for its subscribers to handle. Unlike the incoming holder, parsing is not wrapped in a
 * try, so an exception here propagates to the caller.
 */
package com.tallenia.bowerchat.ui.chat.adapter.document

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.events.RetryDocumentMessageEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.ui.chat.adapter.getDocumentSize
import com.tallenia.bowerchat.ui.chat.adapter.setDocumentIcon
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder
import org.greenrobot.eventbus.EventBus

class OutcomingDocumentViewHolder(itemView: View, payload: Any) : BaseOutcomingMessageViewHolder(itemView, payload) {

    var documentIcon: ImageView = itemView.findViewById(R.id.document_icon)
    var progress: ProgressBar = itemView.findViewById(R.id.progress)
    var action_button: ImageView = itemView.findViewById(R.id.action_button)
    var filename: TextView = itemView.findViewById(R.id.file_name)

    var detail: TextView = itemView.findViewById(R.id.detail)

    override fun onBind(message: LocalMessageUi) {
        super.onBind(message)

        // Without an extra, the name, detail and icon views are not set, so they keep whatever an
        // earlier bind put there.
        if (message.localMessage.hasExtra()) {
            val file=message.localMessage.extraDocumentFile!!.document.localFile
            filename.text =  file.name
            val size = getDocumentSize(file.length())
            val documentFormat = file.name.split(".")
            // Same format as the incoming holder: "report.pdf" shows "<size> - pdf".
            detail.text = "$size - ${documentFormat.last()}"
            documentIcon.setDocumentIcon(file.name)

        }

        if (message.localMessage.status == MessageStatus.WAITING) {
            //Loading
            progress.visibility = View.VISIBLE
            action_button.visibility = View.GONE
        } else if (message.localMessage.status == MessageStatus.FAIL) {
            //Retry
            progress.visibility = View.GONE
            action_button.setImageResource(R.drawable.fetch_notification_retry)
            action_button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    retry(message.localMessage)
                }

            })

            // Only FAIL makes the button visible, so the retry listener set above can only be
            // pressed in this state.
            action_button.visibility = View.VISIBLE

        } else if (message.localMessage.status == MessageStatus.SEEN || message.localMessage.status == MessageStatus.SENT || message.localMessage.status == MessageStatus.RECEIVED) {
            action_button.visibility = View.GONE
            progress.visibility = View.GONE

        }

    }


    /**
     * Hands the message to the subscribers of RetryDocumentMessageEvent rather than resending it
     * here.
     */
    private fun retry(message: LocalMessage) {
        EventBus.getDefault().post(RetryDocumentMessageEvent(message))
    }
}
