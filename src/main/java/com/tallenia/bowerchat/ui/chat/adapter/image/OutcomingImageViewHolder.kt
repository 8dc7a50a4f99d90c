/*
 * Binds an outgoing image or video message and lets the user resend it after a failure. onBind
 * loads the thumbnail, picks the play icon by type and maps the status to the progress and retry
 * controls. failState wires the retry button to the retry method, which marks the message WAITING,
 * updates the view at once and posts events on the default EventBus for other components to
 * handle.
 */
package com.tallenia.bowerchat.ui.chat.adapter.image

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.RetryImageMessageEvent
import com.tallenia.bowerchat.events.RetryVideoMessageEvent
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.setDuration
import com.tallenia.bowerchat.ui.chat.adapter.setTitle
import org.greenrobot.eventbus.EventBus

class OutcomingImageViewHolder(itemView: View, payload: Any) :
    BaseOutcomingMessageViewHolder(itemView, payload) {
    val progress = itemView.findViewById<ProgressBar>(R.id.progress)
    val retry = itemView.findViewById<ImageView>(R.id.retry)
    val video_play = itemView.findViewById<ImageView>(R.id.video_play)
    val title: TextView = itemView.findViewById(R.id.title)
    val duration: TextView = itemView.findViewById(R.id.duration)
    val durationContainer: View = itemView.findViewById(R.id.duration_container)

    override fun onBind(message: LocalMessageUi) {
        super.onBind(message)
        if (image != null && imageLoader != null) {
            imageLoader.loadImage(image, message.imageUrl, message)
        }

        if (message.localMessage.type == MessageType.VIDEO || message.localMessage.type == MessageType.VIDEO_WITH_TEXT) {
            video_play.visibility = View.VISIBLE
        } else {
            video_play.visibility = View.GONE
        }
        time.setTextColor(Color.WHITE)

        // Unlike the incoming holder, retry is not reset before this switch, so for a status
        // outside the listed ones it keeps its last visibility.
        when (message.localMessage.status) {
            MessageStatus.WAITING -> {
                waitState()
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

        // Title and duration are set after the status switch; neither state method touches them.
        setTitle(message.localMessage)
        setDuration(message.localMessage)
    }

    private fun successState() {
        progress.visibility = View.GONE
        retry.visibility = View.GONE
    }

    private fun waitState() {
        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE
    }

    private fun failState(message: LocalMessageUi) {
        progress.visibility = View.GONE
        retry.visibility = View.VISIBLE
        // The listener captures this message; a later bind in FAIL state replaces it, while other
        // states leave the old listener on the hidden button.
        retry.setOnClickListener {
            retry(message)
        }
    }

    private fun retry(message: LocalMessageUi) {
        // The status is changed on the shared message object before clone() is taken, so the
        // update event is built from a message already marked WAITING.
        message.localMessage.status = MessageStatus.WAITING
        waitState()

        EventBus.getDefault().post(MessageUpdateEvent("OutcomingImageViewHolder", message.localMessage.clone()))

        // Video and video-with-text go to the video retry event; every other type is treated as an
        // image.
        if (message.localMessage.type == MessageType.VIDEO || message.localMessage.type == MessageType.VIDEO_WITH_TEXT) {
            EventBus.getDefault().post(RetryVideoMessageEvent(message.localMessage))
        } else {
            EventBus.getDefault().post(RetryImageMessageEvent(message.localMessage))
        }
    }
}
