/*
 * Shows an incoming document message by reading the file name and size from the message content as
 * JSON. It fills in the name, a "size - extension" line and an icon, then sets the progress bar
 * and action button from the message status and whether the message has an extra. Pressing the
 * download button posts a DownloadDocumentFileEvent on the default EventBus, and the subscribers
 * to that event do the work. Any exception while binding is caught and ignored, so the remaining
 * views are not updated for that item.
 */
package com.tallenia.bowerchat.ui.chat.adapter.document

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.events.DownloadDocumentFileEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.ui.chat.adapter.getDocumentSize
import com.tallenia.bowerchat.ui.chat.adapter.setDocumentIcon
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseIncomingMessageViewHolder
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class IncomingDocumentViewHolder(itemView: View, payload: Any) : BaseIncomingMessageViewHolder(itemView, payload) {

    var documentIcon: ImageView = itemView.findViewById(R.id.document_icon)
    var progress: ProgressBar = itemView.findViewById(R.id.progress)
    var action_button: ImageView = itemView.findViewById(R.id.action_button)
    var filename: TextView = itemView.findViewById(R.id.file_name)

    var detail: TextView = itemView.findViewById(R.id.detail)

    override fun onBind(uiMessage: LocalMessageUi) {
        super.onBind(uiMessage)
        try {
            // Content must be a JSON object with a string "fileName" and a numeric "fileSize". A
            // missing or malformed key throws, and the catch below absorbs it.
            val details = JSONObject(uiMessage.localMessage.content)
            filename.text = details.getString("fileName")
            val size = getDocumentSize(details.getLong("fileSize"))
            // A name with no dot gives a single element, so last() returns the whole name as the
            // format.
            val documentFormat = details.getString("fileName").split(".")

            // The text after the last dot is the format: "report.pdf" shows "<size> - pdf".
            detail.text = "$size - ${documentFormat.last()}"
            documentIcon.setDocumentIcon(details.getString("fileName"))

            // Only WAITING shows progress. FAIL shows the button set to download this message.
            if (uiMessage.localMessage.status == MessageStatus.WAITING) {
                //Loading
                progress.visibility = View.VISIBLE
                action_button.visibility = View.GONE
            } else if (uiMessage.localMessage.status == MessageStatus.FAIL) {
                //Retry
                progress.visibility = View.GONE
                action_button.visibility = View.VISIBLE
                action_button.setImageResource(R.drawable.ic_file_download_black_24dp)
                action_button.setOnClickListener { downloadFile(uiMessage.localMessage) }
            } else {
                progress.visibility = View.GONE
                action_button.visibility = View.GONE
            }

            // Runs after the status branch and can override it. With no extra, the download button
            // is shown whatever the status, including WAITING, where the progress bar stays
            // visible beside it.
            if (!uiMessage.localMessage.hasExtra()) {
                action_button.visibility = View.VISIBLE
                action_button.setImageResource(R.drawable.ic_file_download_black_24dp)
                action_button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        downloadFile(uiMessage.localMessage)

                    }
                })

            }
        } catch (e: Exception) {
        }

    }

    /**
     * Does not download itself: it passes the message to whatever subscribes to
     * DownloadDocumentFileEvent on the default bus.
     */
    private fun downloadFile(message: LocalMessage) {
        EventBus.getDefault().post(DownloadDocumentFileEvent(message))
    }

}
