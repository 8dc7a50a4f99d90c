// Stand-in for rxandroidaudio's AudioRecorder (com.github.piasy.rxandroidaudio): records to a file with the framework's MediaRecorder.
package com.github.piasy.rxandroidaudio

import android.media.MediaRecorder
import java.io.File
import java.io.IOException

class AudioRecorder private constructor() {

    private var recorder: MediaRecorder? = null

    /** Returns false when the recorder could not be set up (then startRecord does nothing). */
    fun prepareRecord(audioSource: Int, outputFormat: Int, audioEncoder: Int, outputFile: File): Boolean {
        stopRecord()
        outputFile.parentFile?.mkdirs()
        val mediaRecorder = MediaRecorder()
        return try {
            mediaRecorder.setAudioSource(audioSource)
            mediaRecorder.setOutputFormat(outputFormat)
            mediaRecorder.setAudioEncoder(audioEncoder)
            mediaRecorder.setOutputFile(outputFile.absolutePath)
            mediaRecorder.prepare()
            recorder = mediaRecorder
            true
        } catch (e: IOException) {
            mediaRecorder.release()
            false
        } catch (e: RuntimeException) {
            mediaRecorder.release()
            false
        }
    }

    fun startRecord(): Boolean {
        val mediaRecorder = recorder ?: return false
        return try {
            mediaRecorder.start()
            true
        } catch (e: RuntimeException) {
            stopRecord()
            false
        }
    }

    /** Safe to call when nothing is recording. */
    fun stopRecord() {
        val mediaRecorder = recorder ?: return
        recorder = null
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // Stopping right after the start, before any data came, fails; the file is then empty.
        }
        mediaRecorder.release()
    }

    companion object {
        private val instance = AudioRecorder()

        fun getInstance() = instance
    }
}
