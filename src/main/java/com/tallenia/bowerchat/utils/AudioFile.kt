/*
 * Plays chat audio files through one shared MediaPlayer that is tied to the bubble and file
 * currently loaded. playAudio resumes that player when the same bubble and file come back.
 * Otherwise it flushes the old player and prepares a new one. While audio plays, a main-thread
 * handler copies the position onto the bubble's seek bar every 200 ms. pauseAudio stops those
 * updates. flushPlayers releases everything and resets the bubble, and playback completion calls
 * it as well. getDuration formats the whole seconds that getDurationSecond returns.
 */
package com.tallenia.bowerchat.utils

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.chat.adapter.audio.AudioPlayer
import java.io.File

/**
 * One MediaPlayer for the audio bubbles: starting another bubble stops the one playing.
 */
object AudioFile {
    private var mediaPlayer: MediaPlayer? = null
    private var audioPlayer: AudioPlayer? = null
    private var playingFile: File? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The updater reposts itself every 200 ms and stops once mediaPlayer is null or its callbacks
     * are removed from the handler.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            audioPlayer?.seekBar?.progress = player.currentPosition
            handler.postDelayed(this, 200)
        }
    }

    @JvmStatic
    fun playAudio(player: AudioPlayer, file: File) {
        // A different bubble or a different file needs a new player, while the same pair continues
        // from where it was paused.
        if (audioPlayer !== player || playingFile != file) {
            flushPlayers(null)
            mediaPlayer = MediaPlayer().apply {
                try {
                    setDataSource(file.path)
                    prepare()
                } catch (e: Exception) {
                    // A failed prepare releases the new player and returns before mediaPlayer is
                    // assigned, so nothing plays and the old player has already been flushed.
                    release()
                    return
                }
                setOnCompletionListener { flushPlayers(null) }
            }
            audioPlayer = player
            playingFile = file
            player.seekBar.max = mediaPlayer!!.duration
        }
        mediaPlayer!!.start()
        handler.post(progressUpdater)
    }

    @JvmStatic
    fun pauseAudio(player: AudioPlayer) {
        if (audioPlayer === player) mediaPlayer?.pause()
        handler.removeCallbacks(progressUpdater)
    }

    /**
     * Stops and releases the player unless it belongs to the given bubble, and resets that bubble.
     */
    @JvmStatic
    fun flushPlayers(except: AudioPlayer?) {
        val player = audioPlayer ?: return
        // The bubble named as the exception keeps its player and its on-screen state untouched.
        if (player === except) return
        handler.removeCallbacks(progressUpdater)
        mediaPlayer?.release()
        mediaPlayer = null
        audioPlayer = null
        playingFile = null
        player.setPlay(false)
        player.playPause.setImageResource(R.drawable.ic_play_arrow_black_24dp)
        player.seekBar.progress = 0
    }

    @JvmStatic
    fun getDurationSecond(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000
        } catch (e: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }

    /**
     * The duration as m:ss, e.g. "1:05".
     */
    @JvmStatic
    fun getDuration(file: File): String {
        val seconds = getDurationSecond(file)
        // The minutes are not padded, while the seconds always have two digits, so for example 605
        // s becomes "10:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }
}
