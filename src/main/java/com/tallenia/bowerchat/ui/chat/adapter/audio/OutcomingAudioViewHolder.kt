/*
 * Binds an outgoing voice message row, where the status chooses between an upload-retry button, a
 * spinner and the playback controls. Multi and group messages are forced to SENT first, so they
 * always get the player. For sent, seen or received messages, setPlayer sets up a play/pause
 * toggle that plays the local file through AudioFile, or posts a download request when the message
 * has no extras. isWaitingDownload, set by that request, makes a later bind that finds extras
 * start playback after one second.
 */
package com.tallenia.bowerchat.ui.chat.adapter.audio

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.events.DownloadAudioFileEvent
import com.tallenia.bowerchat.events.RetryAudioMessageEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder
import com.tallenia.bowerchat.utils.AudioFile

import org.greenrobot.eventbus.EventBus

class OutcomingAudioViewHolder(itemView: View, payload: Any) : BaseOutcomingMessageViewHolder(itemView, payload), AudioPlayer {
    /**
     * Holder-level state that carries over when a recycled holder is bound to another message.
     */
    private var isPlay = false
    private var isWaitingDownload = false
    /**
     * Assigned in the init block at the end; Kotlin runs property initializers and init blocks in
     * declaration order, so the views are set once construction finishes.
     */
    private val playpause: ImageView
    private val seekBar: SeekBar
    private val progress: ProgressBar
    private val duration: TextView
    override fun getSeekBar(): SeekBar {
        return seekBar
    }

    override fun getPlayPause(): ImageView {
        return playpause
    }

    override fun getDurationText(): TextView {
        return duration
    }

    override fun onBind(message: LocalMessageUi) {
        super.onBind(message)
        // Players are cleared through AudioFile on every bind, before any listener is set.
        AudioFile.flushPlayers(this)

        // INVISIBLE rather than GONE keeps the channel view's space in the layout.
        if (message.localMessage.isMultiMessage) channel.visibility = View.VISIBLE else channel.visibility = View.INVISIBLE

        if (message.localMessage.isMultiMessage || message.localMessage.isGroupMessage) {
            // This overwrites the status on the message object itself, so multi and group messages
            // never take the FAIL or WAITING branch below.
            message.localMessage.status = MessageStatus.SENT
        }

        when (message.localMessage.status) {
            MessageStatus.FAIL -> {
                playpause.visibility = View.VISIBLE
                progress.visibility = View.GONE
                playpause.setImageResource(R.drawable.ic_file_upload_black_24dp)
                // This retry posts the whole message as a RetryAudioMessageEvent, unlike the
                // download retry inside setPlayer.
                playpause.setOnClickListener { EventBus.getDefault().post(RetryAudioMessageEvent(message.localMessage)) }
            }
            MessageStatus.WAITING -> {
                playpause.visibility = View.GONE
                progress.visibility = View.VISIBLE
            }
            MessageStatus.SENT, MessageStatus.SEEN, MessageStatus.RECEIVED -> {
                playpause.visibility = View.VISIBLE
                progress.visibility = View.GONE
                setPlayer(message.localMessage)
            }
            else -> {
            }
        }

        // setPlayer ends with the same check and clears the flag, so this block fires only when
        // setPlayer did not run, as in the FAIL or WAITING branches. At most one delayed playSound
        // is posted per bind.
        if (message.localMessage.extras != null && isWaitingDownload) {
            isWaitingDownload = false
            Handler().postDelayed({ playSound(message.localMessage) }, 1000)
            progress.visibility = View.GONE
            playPause.visibility = View.VISIBLE
        }
    }

    private fun setPlayer(message: LocalMessage) {
        if (message.status === MessageStatus.WAITING) {
            progress.visibility = View.VISIBLE
            playPause.visibility = View.GONE
        } else if (message.status === MessageStatus.FAIL) {
            playPause.setImageResource(R.drawable.ic_refresh_black_24dp)
            playPause.setOnClickListener {
                isWaitingDownload = true
                EventBus.getDefault().post(DownloadAudioFileEvent(message))
            }
        } else {
            progress.visibility = View.GONE
            // The play icon is set first and may be replaced by the pause icon below if isPlay is
            // still true.
            playPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
            playPause.setOnClickListener {
                if (isPlay) {
                    playPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
                    pauseSound(message)
                    isPlay = false
                } else {
                    playPause.setImageResource(R.drawable.ic_pause_black_24dp)
                    playSound(message)
                    isPlay = true
                }
            }

            // Without extras the duration text keeps whatever the view last showed.
            if (message.hasExtra()) {
                duration.text = AudioFile.getDuration(message.audiofileFromExtras)
            }
            if (isPlay) {
                playPause.setImageResource(R.drawable.ic_pause_black_24dp)
            } else {
                playPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
            }
        }
        if (message.extras != null && isWaitingDownload) {
            isWaitingDownload = false
            Handler().postDelayed({ playSound(message) }, 1000)
            progress.visibility = View.GONE
            playPause.visibility = View.VISIBLE
        }
    }

    // Play song
    private fun playSound(message: LocalMessage) {
        if (message.extras != null) {
            val audioFile = message.audiofileFromExtras
            if (audioFile.exists()) {
                AudioFile.playAudio(this, audioFile)
            }
        } else {
            // send request to download file
            isWaitingDownload = true
            // Unlike the incoming row, this does not set the status to WAITING or post an update
            // event, so no spinner is shown while the download runs.
            EventBus.getDefault().post(DownloadAudioFileEvent(message))
        }
    }

    // Pause Song
    private fun pauseSound(message: LocalMessage) {
        AudioFile.pauseAudio(this)
    }

    /**
     * Lets code that holds this row as an AudioPlayer set the flag that the toggle and setPlayer
     * read.
     */
    override fun setPlay(play: Boolean) {
        isPlay = play
    }

    init {
        playpause = itemView.findViewById(R.id.play_pause)
        seekBar = itemView.findViewById(R.id.seekbar)
        progress = itemView.findViewById(R.id.progress)
        duration = itemView.findViewById(R.id.duration)
    }
}
