/*
 * Runs a camera screen that takes photos, or videos of up to a minute, and returns the saved file
 * paths to the caller as the activity result. The camera gets its lifecycle binding and Listener
 * only after the camera permission is granted. Listener's picture and video callbacks both lead to
 * setResultAndFinish, which returns one "file" extra or collects paths in multipleFiles for a
 * "files" extra. A main-thread Handler drives the recording timer between startDuration and
 * stopDuration, and the flash and cancel flags live in the companion object, shared by all
 * instances.
 */
package com.tallenia.bowerchat.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.welledex.camerabutton.CameraButton
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.FileCallback
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.chat.getQuickPermissionOptions

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.Serializable
import java.util.ArrayList

class CameraActivity : AppCompatActivity() {
    companion object {
        /**
         * These flags are companion fields, so they outlive a single activity instance;
         * startCamera resets flashModeOn, but cancelVideo is cleared only when a video result
         * arrives.
         */
        private var flashModeOn = false
        private var cancelVideo = false
        /**
         * isMultiple turns on multi-capture mode, and count is the number of files already
         * attached, which caps new captures at 15 minus count.
         */
        fun getIntent(context: Context, isMultiple: Boolean, count: Int): Intent {
            return Intent(context, CameraActivity::class.java).apply {
                putExtra("is_multiple", isMultiple)
                putExtra("count", count)
            }
        }
    }

    var startTime = 0L
    val handler = Handler(Looper.getMainLooper())
    /**
     * Each tick shows whole elapsed seconds as mm:ss, so 47 s shows "00:47", and reposts itself
     * every 500 ms; from 59 s on it shows a warning and stops reposting, so the label stays at
     * 00:59.
     */
    val durationRunnable = object : Runnable {
        override fun run() {
            val duration = (System.currentTimeMillis() - startTime) / 1000
            findViewById<TextView>(R.id.duration).text = "${"%02d".format(duration / 60)}:${"%02d".format(duration % 60)}"
            if (duration >= 59) {
                Toasty.warning(this@CameraActivity, R.string.max_video_size_reached, Toast.LENGTH_SHORT)
                        .apply { setGravity(Gravity.CENTER, 0, 0) }
                        .show()
            } else {
                handler.postDelayed(this, 500)
            }

        }
    }

    /**
     * Paths captured in multi mode, kept in capture order.
     */
    var multipleFiles = ArrayList<String>()

    /**
     * startTime must be set when recording starts, because every tick measures from it; post runs
     * the first tick at once.
     */
    private fun startDuration() {
        startTime = System.currentTimeMillis()
        findViewById<CardView>(R.id.durationContainer).visibility = View.VISIBLE
        handler.post(durationRunnable)
    }

    private fun isMultiple() = intent.getBooleanExtra("is_multiple", false)
    private fun getCount() = intent.getIntExtra("count", 0)

    /**
     * Removing pending ticks keeps a finished recording from updating the hidden label.
     */
    private fun stopDuration() {
        startTime = 0
        findViewById<CardView>(R.id.durationContainer).visibility = View.GONE
        handler.removeCallbacks(durationRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)


        startCamera()


        findViewById<ImageView>(R.id.change_camera).setOnClickListener {
            toggleCamera()
        }
        // In multi mode the next button returns only once at least one file is captured, and the
        // count label starts at 0.
        if (isMultiple()) {
            findViewById<FrameLayout>(R.id.multiple_next).visibility = View.VISIBLE
            findViewById<TextView>(R.id.count).text = "0"
            findViewById<FrameLayout>(R.id.multiple_next).setOnClickListener {
                if (multipleFiles.isNotEmpty()) {
                    setMultipleResultAndFinish()
                }
            }
        } else {
            findViewById<FrameLayout>(R.id.multiple_next).visibility = View.GONE
        }

        // Each tap keeps the icon, the camera's flash and flashModeOn in step, and the video
        // methods read flashModeOn to swap ON for TORCH.
        findViewById<ImageView>(R.id.flash).setOnClickListener {
            if (flashModeOn) {
                flashModeOn = false
                findViewById<ImageView>(R.id.flash).setImageResource(R.drawable.ic_flash_off_black_24dp)
                findViewById<CameraView>(R.id.camera).flash = Flash.OFF
            } else {
                flashModeOn = true
                findViewById<ImageView>(R.id.flash).setImageResource(R.drawable.ic_flash_on_black_24dp)
                findViewById<CameraView>(R.id.camera).flash = Flash.ON
            }
        }

        // The button's video limit is in milliseconds, and durationRunnable warns at 59 seconds; a
        // tap takes a photo, a hold starts a video, releasing finishes it, and a cancel marks it
        // so onVideoTaken drops it.
        findViewById<CameraButton>(R.id.btn_take_picture).videoDuration = 60_000
            findViewById<CameraButton>(R.id.btn_take_picture).setOnPhotoEventListener(object : CameraButton.OnPhotoEventListener {
                override fun onClick() {
                    takePhoto()
                }
            })
            findViewById<CameraButton>(R.id.btn_take_picture).setOnVideoEventListener(object : CameraButton.OnVideoEventListener {
                override fun onFinish() {
                    stopRecordVideo()
                }

                override fun onCancel() {
                    cancelVideo = true
                    stopRecordVideo()
                }

                override fun onStart() {
                    startRecordVideo()
                }
            })
    }

    /**
     * Facing changes only when no picture or video is being taken, and the icon shows the new
     * facing that toggleFacing returns.
     */
    private fun toggleCamera() {
        if (!findViewById<CameraView>(R.id.camera).isTakingPicture && !findViewById<CameraView>(R.id.camera).isTakingVideo) {
            when (findViewById<CameraView>(R.id.camera).toggleFacing()) {
                Facing.BACK -> {
                    findViewById<ImageView>(R.id.change_camera).setImageResource(R.drawable.ic_camera_rear_black_24dp)
                }
                Facing.FRONT -> {
                    findViewById<ImageView>(R.id.change_camera).setImageResource(R.drawable.ic_camera_front_black_24dp)
                }
                else -> {
                }
            }
        }

    }

    /**
     * The block runs only after the permission is granted; the lifecycle owner lets CameraView
     * open and close with the activity.
     */
    private fun startCamera() = runWithPermissions(Manifest.permission.CAMERA,
            options = getQuickPermissionOptions(this)) {
        flashModeOn = false
        findViewById<CameraView>(R.id.camera).flash = Flash.OFF
        findViewById<CameraView>(R.id.camera).setLifecycleOwner(this)
        findViewById<CameraView>(R.id.camera).addCameraListener(Listener())
    }

    /**
     * The photo is a snapshot of the preview, and mode is set to PICTURE first because a recording
     * leaves the view in VIDEO.
     */
    private fun takePhoto() {
        findViewById<CameraView>(R.id.camera).mode = Mode.PICTURE
        findViewById<CameraView>(R.id.camera).takePictureSnapshot()
    }


    /**
     * TORCH keeps the light on for the whole recording; the video goes to the current chat's
     * attachment path, named by the current time in ms, and chatId must be non-null or the !!
     * throws.
     */
    private fun startRecordVideo() {
        findViewById<CameraView>(R.id.camera).mode = Mode.VIDEO
        if (flashModeOn) {
            findViewById<CameraView>(R.id.camera).flash = Flash.TORCH
        }

        findViewById<CameraView>(R.id.camera).takeVideo(File(Constants.getAttachmentPath(Constants.MimeType.VIDEO, ChatActivity.chatId!!, "${System.currentTimeMillis()}.mp4")))
        startDuration()
    }

    /**
     * Setting ON again after the torch keeps the flash for later photos.
     */
    private fun stopRecordVideo() {
        findViewById<CameraView>(R.id.camera).stopVideo()
        if (flashModeOn) {
            findViewById<CameraView>(R.id.camera).flash = Flash.ON
        }
        stopDuration()
    }

    /**
     * The list goes back to the caller as a Serializable extra.
     */
    private fun setMultipleResultAndFinish() {

        val returnIntent = Intent()
        returnIntent.putExtra("files", multipleFiles as Serializable)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * With count 12, the screen finishes after the third capture, because 15 - 12 = 3; the label
     * is updated after that check.
     */
    private fun setResultAndFinish(file: File) {
        if (isMultiple()) {
            multipleFiles.add(file.path)
            // Finish once the total of already attached and newly captured files reaches 15
            if (multipleFiles.size == 15 - getCount()) {
                setMultipleResultAndFinish()
            }
            findViewById<TextView>(R.id.count).text = multipleFiles.size.toString()
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("file", file.path)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }

    }

    /**
     * Removing ticks here keeps the handler from touching views after the activity is destroyed.
     */
    override fun onDestroy() {
        handler.removeCallbacks(durationRunnable)
        super.onDestroy()
    }

    /**
     * Results from CameraView reach setResultAndFinish through this listener.
     */
    inner class Listener : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            super.onPictureTaken(result)
            if (findViewById<CameraView>(R.id.camera).isTakingVideo) {
                // Pictures taken while a video is recording are ignored
                return
            } else {
                // The image is written in the background to a timestamped .jpg, and a null file
                // from the callback is ignored.
                val file = File(Constants.getAttachmentPath(Constants.MimeType.IMAGE, ChatActivity.chatId, "${System.currentTimeMillis()}.jpg"))
                result.toFile(file, object : FileCallback {
                    override fun onFileReady(file: File?) {
                        if (file != null) setResultAndFinish(file)
                    }

                })
            }
        }

        /**
         * When cancelVideo is set, the flag is reset so the next recording is delivered.
         */
        override fun onVideoTaken(result: VideoResult) {
            super.onVideoTaken(result)
            // A cancelled hold's video is dropped, not sent.
            if (cancelVideo) cancelVideo = false else setResultAndFinish(result.file!!)
        }

    }


}
