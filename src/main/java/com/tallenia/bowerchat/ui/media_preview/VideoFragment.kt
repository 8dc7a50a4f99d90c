/*
 * Plays one local video file in the media preview, with a play/pause icon, a cover image and a
 * seekbar. The file path and position come from the bundle built by newInstance and are read in
 * onCreate. onViewCreated binds the VideoView and calls initVideoView, and refresh calls it again
 * only once a view exists. While playback runs, a Handler repeatedly runs updateTimeTask to copy
 * the playback position into the seekbar. Leaving the fragment or reaching the end calls reset,
 * which pauses, rewinds and clears the seekbar.
 */
package com.tallenia.bowerchat.ui.media_preview

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R

import kotlinx.android.synthetic.main.video_fragment.view.*

import java.io.File

class VideoFragment: BaseMediaFragment(), SeekBar.OnSeekBarChangeListener {

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Stops the update loop so it does not move the thumb while the user drags it.
        handler.removeCallbacks(updateTimeTask)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        handler.removeCallbacks(updateTimeTask)
        // updateTimeTask sets the seekbar max to the duration, so progress is in milliseconds and
        // can be passed straight to seekTo.
        videoView.seekTo(requireView().seekbar.progress)
        // Restarts the update loop after 100 ms, whether or not playback is running.
        updateProgressBar()
    }

    override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    var isPlaying = false
    lateinit var videoView: VideoView

    lateinit var path: File
    var pos = -1

    companion object {
        fun newInstance(file: File, pos: Int): VideoFragment {
            val fragment = VideoFragment()
            val bundle = Bundle()
            bundle.putString("path", file.getPath())
            bundle.putInt("pos", pos)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    val handler: Handler = Handler()

    private fun initVideoView(path: File) {

        requireView().imageView.setImageResource(R
            .drawable.ic_play_arrow_black_24dp)
        // Clears any pending update so that a refresh does not leave an earlier loop running.
        handler.removeCallbacks(updateTimeTask)
        requireView().seekbar.progress = 0

        videoView.setVideoURI(Uri.fromFile(path))
        videoView.requestFocus()

        videoView.setOnCompletionListener { reset() }

        requireView().imageView.setImageResource(R
            .drawable.ic_play_arrow_black_24dp)

        // Shows a still image of the video until play hides the cover.
        Glide.with(this)
            .load(path)
            .into(requireView().cover)

        videoView.setOnClickListener {
            if(isPlaying) pause()
            else play()
        }

        requireView().imageView.setOnClickListener {
            if(isPlaying) pause()
            else play()
        }

        videoView.seekTo(0)
        requireView().seekbar.setOnSeekBarChangeListener(this)
    }

    // Keeps the seekbar in sync with playback, re-posting itself every 100 ms
    private val updateTimeTask = object : Runnable {

        override fun run() {
            // For example, at 2,500 ms into a 10,000 ms video the bar is a quarter full.
            requireView().seekbar.progress = videoView.currentPosition
            requireView().seekbar.max = videoView.duration
            handler.postDelayed(this, 100)
        }
    }

    private fun updateProgressBar() {
        // The first seekbar update happens 100 ms later; the task then keeps re-posting itself.
        handler.postDelayed(updateTimeTask, 100)
    }


    override fun play() {
        requireView().cover.visibility = View.GONE
        isPlaying = true
        videoView.start()
        updateProgressBar()
        requireView().imageView.setImageResource(R
            .drawable.ic_pause_black_24dp)
    }

    private fun pause() {
        isPlaying = false
        videoView.pause()
        requireView().imageView.setImageResource(R
            .drawable.ic_play_arrow_black_24dp)

    }

    override fun onPause() {
        super.onPause()
        reset()
    }

    private fun reset() {
        videoView.pause()
        isPlaying = false
        requireView().imageView.setImageResource(R
            .drawable.ic_play_arrow_black_24dp)
        handler.removeCallbacks(updateTimeTask)
        videoView.seekTo(0)
        requireView().seekbar.progress = 0
    }
    override fun refresh(file: File) {
        super.refresh(file)
        path = file
        // refresh may arrive before the view exists; onViewCreated then starts from the updated
        // path.
        if(view != null)
            initVideoView(path)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getString("path")?.let {
            path = File(it)
        }?: throw NullPointerException()

        // Arguments cannot be null here, because a null bundle has already thrown above.
        pos = arguments?.getInt("pos")!!
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,

        ): View? {

        return inflater.inflate(R.layout.video_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        videoView = view.findViewById(R.id.player)

        initVideoView(path)

    }

}
