/*
 * Binds an incoming image or video message: it loads the thumbnail, shows a play icon for video
 * types, sets the title and duration, and then switches the progress and retry controls to match
 * the message status. Each bind sets visibility explicitly, since the same holder can be bound to
 * different messages in turn.
 */
package com.tallenia.bowerchat.ui.chat.adapter.image

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseIncomingMessageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.setDuration
import com.tallenia.bowerchat.ui.chat.adapter.setTitle

class IncomingImageViewHolder(itemView: View, payload: Any) :
    BaseIncomingMessageViewHolder(itemView, payload) {
    private var progress: ProgressBar = itemView.findViewById(R.id.progress)
    private var video_play: ImageView = itemView.findViewById(R.id.video_play)
    private var retry: ImageView = itemView.findViewById(R.id.retry)
    private var download: ImageView = itemView.findViewById(R.id.download)
    var title: TextView = itemView.findViewById(R.id.title)
    val duration: TextView = itemView.findViewById(R.id.duration)
    val durationContainer: View = itemView.findViewById(R.id.duration_container)

    override fun onBind(message: LocalMessageUi) {
        super.onBind(message)
        // image and imageLoader come from the base holder and may be absent, in which case the
        // picture is not loaded.
        if (image != null && imageLoader != null) {
            imageLoader.loadImage(image, message.imageUrl, message)
        }

        if (message.localMessage.type == MessageType.VIDEO || message.localMessage.type == MessageType.VIDEO_WITH_TEXT) {
            video_play.visibility = View.VISIBLE
        } else {
            video_play.visibility = View.GONE
        }
        // Retry starts hidden on every bind; only the FAIL branch shows it again.
        retry.visibility = View.GONE
        time.setTextColor(Color.WHITE)

        setTitle(message.localMessage)
        setDuration(message.localMessage)

        // Statuses not listed fall to the empty else branch and leave progress as the previous
        // bind left it.
        when (message.localMessage.status) {
            MessageStatus.WAITING -> {
                waitState(message)
            }
            MessageStatus.SENT, MessageStatus.RECEIVED, MessageStatus.SEEN -> {
                successState()
            }
            MessageStatus.FAIL -> {
                failState(message)
            }
            else -> {
            }
        }
    }

    private fun successState() {
        progress.visibility = View.GONE
        retry.visibility = View.GONE
    }

    private fun waitState(message: LocalMessageUi) {
        // While waiting, the play and download icons are hidden even for video, overriding the
        // choice made earlier in onBind.
        video_play.visibility = View.GONE

        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE
        download.visibility = View.GONE
    }

    private fun failState(message: LocalMessageUi) {
        progress.visibility = View.GONE
        retry.visibility = View.VISIBLE
    }
}
