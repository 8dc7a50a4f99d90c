// Stand-in for the CameraButton view (com.welledex.camerabutton): a round shutter button; a tap takes a photo, a hold records a video until release or videoDuration.
package com.welledex.camerabutton

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class CameraButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnPhotoEventListener {
        fun onClick()
    }

    interface OnVideoEventListener {
        fun onStart()
        fun onFinish()
        /** The touch was taken away (e.g. by a parent view) while recording. */
        fun onCancel()
    }

    /** The longest video in milliseconds; recording finishes by itself then. */
    var videoDuration = 10_000L

    private var photoListener: OnPhotoEventListener? = null
    private var videoListener: OnVideoEventListener? = null
    private var recordingSince = 0L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arc = RectF()

    private val startVideo = Runnable {
        recordingSince = SystemClock.uptimeMillis()
        videoListener?.onStart()
        postDelayed(finishVideo, videoDuration)
        invalidate()
    }

    private val finishVideo = Runnable { stopVideo()?.onFinish() }

    fun setOnPhotoEventListener(listener: OnPhotoEventListener) {
        photoListener = listener
    }

    fun setOnVideoEventListener(listener: OnVideoEventListener) {
        videoListener = listener
    }

    /** Returns the listener to tell, or null when no video was recording. */
    private fun stopVideo(): OnVideoEventListener? {
        removeCallbacks(finishVideo)
        if (recordingSince == 0L) return null
        recordingSince = 0L
        invalidate()
        return videoListener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isPressed = true
                postDelayed(startVideo, 500)
            }
            MotionEvent.ACTION_UP -> {
                isPressed = false
                removeCallbacks(startVideo)
                val listener = stopVideo()
                if (listener != null) listener.onFinish() else photoListener?.onClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                removeCallbacks(startVideo)
                stopVideo()?.onCancel()
            }
        }
        invalidate()
        return true
    }

    /** White ring and disc; the disc turns red while recording, with the elapsed share as an arc. */
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = minOf(cx, cy) * 0.9f
        val stroke = radius / 8
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, radius - stroke / 2, paint)
        paint.style = Paint.Style.FILL
        paint.color = if (recordingSince != 0L) Color.RED else if (isPressed) Color.LTGRAY else Color.WHITE
        canvas.drawCircle(cx, cy, radius - stroke * 2, paint)
        if (recordingSince != 0L) {
            val elapsed = (SystemClock.uptimeMillis() - recordingSince).toFloat() / videoDuration
            paint.style = Paint.Style.STROKE
            arc.set(cx - radius + stroke / 2, cy - radius + stroke / 2, cx + radius - stroke / 2, cy + radius - stroke / 2)
            canvas.drawArc(arc, -90f, 360f * minOf(elapsed, 1f), false, paint)
            postInvalidateDelayed(100)
        }
    }
}
