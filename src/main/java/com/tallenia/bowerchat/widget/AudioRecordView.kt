package com.tallenia.bowerchat.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.tallenia.bowerchat.R
import com.vanniktech.emoji.EmojiEditText

/**
 * The chat's input bar (its children come from activity_chat): the text field, the send and
 * attachment buttons, and a record button to hold for a voice note. Sliding left while holding
 * cancels the recording; sliding up locks it until the button is tapped again.
 */
class AudioRecordView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface RecordingListener {
        fun onRecordingStarted()
        fun onRecordingLocked()
        fun onRecordingCompleted()
        fun onRecordingCanceled()
        fun onComposing(composing: Boolean)
    }

    lateinit var messageView: EmojiEditText
    lateinit var sendView: View
    lateinit var attachmentView: View
    private lateinit var recordButton: View
    private var recordingListener: RecordingListener? = null
    private var isComposing = false
    private var isRecording = false
    private var isLocked = false
    private val stopComposing = Runnable { setComposing(false) }

    fun setRecordingListener(listener: RecordingListener) {
        recordingListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onFinishInflate() {
        super.onFinishInflate()
        messageView = findViewById(R.id.editTextMessage)
        sendView = findViewById(R.id.sendView)
        attachmentView = findViewById(R.id.attachmentView)
        recordButton = findViewById(R.id.recordButton)
        sendView.visibility = View.GONE
        messageView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val hasText = !s.isNullOrEmpty()
                sendView.visibility = if (hasText) View.VISIBLE else View.GONE
                recordButton.visibility = if (hasText) View.GONE else View.VISIBLE
                removeCallbacks(stopComposing)
                setComposing(hasText)
                // Typing that stops for three seconds ends the composing state.
                if (hasText) postDelayed(stopComposing, 3000)
            }
        })
        recordButton.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> if (isLocked) {
                    isLocked = false
                    recordingListener?.onRecordingCompleted()
                } else {
                    isRecording = true
                    recordingListener?.onRecordingStarted()
                }
                MotionEvent.ACTION_MOVE -> if (isRecording && event.y < -v.height) {
                    isRecording = false
                    isLocked = true
                    recordingListener?.onRecordingLocked()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isRecording) {
                    isRecording = false
                    if (event.action == MotionEvent.ACTION_CANCEL || event.x < -v.width) recordingListener?.onRecordingCanceled()
                    else recordingListener?.onRecordingCompleted()
                }
            }
            true
        }
    }

    private fun setComposing(composing: Boolean) {
        if (composing != isComposing) {
            isComposing = composing
            recordingListener?.onComposing(composing)
        }
    }
}
