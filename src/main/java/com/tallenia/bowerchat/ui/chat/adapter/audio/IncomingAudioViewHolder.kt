/*
 * Binds an incoming voice message row and drives its play/pause button from the message status.
 * onBind clears players through AudioFile, then setPlayer picks one of three states: a spinner for
 * WAITING, a retry icon that posts a download request for FAIL, or a play/pause toggle otherwise.
 * Playing and pausing go through AudioFile, which gets this row's views and play flag through the
 * AudioPlayer overrides. isWaitingDownload links a download request to a later bind: once that
 * bind finds extras on the message, playback starts after one second.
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
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseIncomingMessageViewHolder
import com.tallenia.bowerchat.utils.AudioFile

import org.greenrobot.eventbus.EventBus

class IncomingAudioViewHolder(itemView: View, payload: Any) : BaseIncomingMessageViewHolder(itemView, payload), AudioPlayer {
    /**
     * Looked up once per holder; the AudioPlayer getters below hand these same views to AudioFile.
     */
    private val seekBar = itemView.findViewById<SeekBar>(R.id.seekbar)
    private val playPause = itemView.findViewById<ImageView>(R.id.play_pause)
    private val progress = itemView.findViewById<ProgressBar>(R.id.progress)
    private val duration = itemView.findViewById<TextView>(R.id.duration)
    /**
     * Both flags live on the holder, not the message, so they carry over when a recycled holder is
     * bound to another row.
     */
    private var isPlay = false
    private var isWaitingDownload = false

    override fun onBind(message: LocalMessageUi) {
        super.onBind(message)

        // Runs on every bind, before this row's listeners and icon are set; this row's own player goes on.
        AudioFile.flushPlayers(this)
        // Restores the button that an earlier WAITING bind of this holder may have hidden;
        // setPlayer hides it again if the message is still WAITING.
        playPause.visibility=View.VISIBLE
        setPlayer(message.localMessage)
    }

    private fun setPlayer(message: LocalMessage) {
        if (message.status === MessageStatus.WAITING) {
            progress.visibility = View.VISIBLE
            playPause.visibility = View.GONE
        } else if (message.status === MessageStatus.FAIL) {
            progress.visibility = View.GONE
            playPause.setImageResource(R.drawable.ic_refresh_black_24dp)
            playPause.setOnClickListener {
                // Remembers that a download was asked for, so the next bind that finds extras
                // starts playback.
                isWaitingDownload = true
                EventBus.getDefault().post(DownloadAudioFileEvent(message))
            }
        } else {

            progress.visibility = View.GONE

            playPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
            playPause.setOnClickListener {
                // The toggle follows the isPlay flag, not the player, and flips the flag only
                // after the AudioFile call.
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

            // Without extras the duration text is not touched, so it keeps whatever the view last
            // showed.
            if (message.hasExtra()) {
                duration.text = AudioFile.getDuration(message.audiofileFromExtras)
            }

            // If isPlay is still true when the row is bound again, the pause icon replaces the
            // play icon set above.
            if (isPlay) {
                playPause.setImageResource(R.drawable.ic_pause_black_24dp)
            } else {
                playPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
            }

        }
        // Runs after every status branch. Example: a tap on a row without extras sets
        // isWaitingDownload, the download completes, the row is bound again with extras, and
        // playSound runs 1000 ms later on the binding thread's looper.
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
            // If the file is not on disk, nothing is played here.
            if (audioFile.exists()) {
                AudioFile.playAudio(this, audioFile)
            }
        } else {
            // send request to download file
            isWaitingDownload = true
            // This object is set to WAITING, and a copy is posted as a MessageUpdateEvent tagged
            // "playSound" before the download request goes out.
            message.status = MessageStatus.WAITING
            EventBus.getDefault().post(MessageUpdateEvent("playSound", message.clone()))
            EventBus.getDefault().post(DownloadAudioFileEvent(message))
        }
    }

    // Pause Song
    private fun pauseSound(message: LocalMessage) {
        AudioFile.pauseAudio(this)
    }

    override fun getSeekBar(): SeekBar {
        return seekBar
    }

    override fun getPlayPause(): ImageView {
        return playPause
    }

    override fun getDurationText(): TextView {
        return duration
    }

    /**
     * Lets code that holds this row as an AudioPlayer set the flag that the click handler and
     * setPlayer read.
     */
    override fun setPlay(play: Boolean) {
        isPlay = play
    }
}
