package com.tallenia.bowerchat.utils.video_smplr

import android.net.Uri
import android.util.Log
import java.io.File

/**
 * Stands in for a video transcoder, which this build does not have: the video is kept as it is,
 * at its own size, and the log says so.
 */
class VideoResampler {
    private lateinit var input: Uri
    private lateinit var output: Uri

    fun addSamplerClip(clip: SamplerClip) {
        input = clip.uri
    }

    fun setOutput(uri: Uri) {
        output = uri
    }

    fun setOutputResolution(width: Int, height: Int) {
        Log.i("VideoResampler", "no transcoder here: the video keeps its size instead of ${width}x$height")
    }

    fun start() {
        File(input.path!!).copyTo(File(output.path!!), true)
    }

    fun mux(video: File, output: File, muxed: File) {
        output.copyTo(muxed, true)
    }
}
