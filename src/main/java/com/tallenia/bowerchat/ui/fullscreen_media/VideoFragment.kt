/*
 * Plays one video file in a VideoView with a play/pause button, a Glide-loaded cover and a seek
 * bar driven by a Handler poll. initVideoView wires all controls, both when the view is created
 * and when refresh changes the file. play hides the cover, starts playback and begins polling
 * every 100 ms. Pause only stops playback. Completion and onPause go through reset, which also
 * cancels the poll and returns to position 0. Dragging the seek bar cancels polling, seeks to the
 * released position and polls again.
 */
package com.tallenia.bowerchat.ui.fullscreen_media

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView
import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.media_preview.BaseMediaFragment
import java.io.File

/**
 * Plays a single video of the fullscreen media pager.
 */
class VideoFragment : BaseMediaFragment(), SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Cancelling the poll stops it overwriting the thumb while it is being dragged.
        handler.removeCallbacks(updateTimeTask)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        handler.removeCallbacks(updateTimeTask)
        // Progress is in milliseconds, because the poll sets max to duration and progress to
        // currentPosition.
        videoView.seekTo(requireView().findViewById<SeekBar>(R.id.seekbar).progress);
        // Polling resumes here even when playback is paused.
        updateProgressBar()
    }

    companion object {
        /**
         * Creates a fragment for the given video file and pager position.
         */
        fun  newInstance(file: File,pos:Int): VideoFragment {
            val fragment = VideoFragment()
            val bundle=Bundle()
            bundle.putString("path",file.path)
            bundle.putInt("pos",pos)
            fragment.arguments=bundle
            return fragment
        }
    }
    lateinit var path:File
    var pos=-1
    lateinit var videoView:VideoView
    /**
     * Holds the play/pause toggle state. Both click listeners read this flag rather than asking
     * the VideoView.
     */
    var isPlaying=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        path = File(arguments?.getString("path")!!)
        pos =arguments?.getInt("pos")!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fullscreen_video_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoView =view.findViewById(R.id.player)
        initVideoView(path)
    }

    private fun initVideoView(path: File) {

        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_play_arrow_black_24dp)
        // Cancels any poll left from the previous file before the bar is zeroed.
        handler.removeCallbacks(updateTimeTask)
        requireView().findViewById<SeekBar>(R.id.seekbar).progress =0
        videoView.setVideoURI(Uri.fromFile(path))
        videoView.requestFocus()
        videoView.setOnCompletionListener {
            // At the end of the video, reset returns everything to the start state.
            reset()

        }
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_play_arrow_black_24dp)
        // Glide decodes a frame of the video file and shows it as a still cover until play hides
        // it.
        Glide.with(this).load(path).into(requireView().findViewById<ImageView>(R.id.cover))
        videoView.setOnClickListener {
            if (isPlaying) pause() else play()
        }

        requireView().findViewById<ImageView>(R.id.imageView).setOnClickListener {
            if (isPlaying) pause() else play()
        }

        videoView.seekTo(0)
        requireView().findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(this)
    }

    /**
     * Pauses, shows the play icon, cancels polling and puts both the video and the bar back at 0.
     */
    private fun reset() {
        videoView.pause()
        isPlaying =false
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_play_arrow_black_24dp)
        handler.removeCallbacks(updateTimeTask)
        videoView.seekTo(0)
        requireView().findViewById<SeekBar>(R.id.seekbar).progress = 0
    }


    /**
     * Handler() binds to the looper of the thread that constructs the fragment.
     */
    val handler = Handler()

    /**
     * Copies the position and duration into the bar and reposts itself every 100 ms. Any
     * exception, such as requireView throwing once the view is gone, ends the loop.
     */
    private val updateTimeTask = object : Runnable {
        override fun run() {
            try{
                val progress = videoView.currentPosition
                requireView().findViewById<SeekBar>(R.id.seekbar).progress = progress
                requireView().findViewById<SeekBar>(R.id.seekbar).max = videoView.duration
                handler.postDelayed(this, 100)
            }catch (e:Exception){
                handler.removeCallbacks(this)
            }

        }
    }

    private fun updateProgressBar() {
        // The first tick arrives after 100 ms; from then on the task reposts itself.
        handler.postDelayed(updateTimeTask, 100)

    }

    override fun play(){
        // The cover stays hidden after this, even when reset or pause run later.
        requireView().findViewById<ImageView>(R.id.cover).visibility=View.GONE
        isPlaying =true
        videoView.start()
        updateProgressBar()
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_pause_black_24dp)
    }
    private fun pause(){
        isPlaying=false
        videoView.pause()
        requireView().findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_play_arrow_black_24dp)

    }

    override fun onPause() {
        super.onPause()
        // The adapter uses BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so paging away pauses this
        // fragment and playback rewinds to 0.
        reset()
    }

    override fun refresh(file: File) {
        // The path changes even without a view, so onViewCreated later initialises with the new
        // file.
        super.refresh(file)
        path=file
        if(view != null){
            // Rewires every control for the new file and starts again from position 0 with the
            // play icon.
            initVideoView(path)
        }
    }
}
