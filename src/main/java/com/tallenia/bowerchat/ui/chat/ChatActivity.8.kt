package com.tallenia.bowerchat.ui.chat

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.vanniktech.emoji.EmojiEditText
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.ui.chat.adapter.toJson
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.utils.AudioFile
import com.tallenia.bowerchat.utils.ColorUtils
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import com.tallenia.bowerchat.widget.RoundLetterView
import kotlinx.android.synthetic.main.activity_chat.*
import org.json.JSONException
import org.json.JSONObject

class ChatActivity : BaseActivity<ChatPresenter>(), ChatView,
        AttachmentClickHelper.OnClickItem, AttachmentSelector.AttachmentListener, ChatItems,
        MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {

    /**
     * Set this before calling triggerReply. Null means no reply is pending.
     */
    var messageBeingReplied: LocalMessage? = null
    private var adapter: MessagesListAdapter<LocalMessageUi>? = null
    /**
     * Shows the reply bar for messageBeingReplied, builds its preview from the message type, and
     * focuses the input. It does nothing while messageBeingReplied is null.
     */
    private fun triggerReply(){
        if (messageBeingReplied != null) {
            // Focus is requested before showSoftInput, because the keyboard is shown for the
            // focused field.
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(recordingView.findViewById<EmojiEditText>(R.id.editTextMessage), InputMethodManager.SHOW_IMPLICIT)
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.VISIBLE

            recordingView.findViewById<TextView>(R.id.replayOriginalSender).text = messageBeingReplied?.fromId?.let { presenter.getNameWithJid(it) }

            // The same reply bar is reused for each reply, so the thumbnail, letter badge and pin
            // are hidden and the old bitmap cleared first. Each branch below turns back on only
            // what it needs.
            recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.GONE
            recordingView.findViewById<ImageView>(R.id.replyThumbnail).setImageBitmap(null)
            recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).visibility = View.GONE

            recordingView.findViewById<ImageView>(R.id.locationPin).visibility = View.GONE

            when (messageBeingReplied?.type) {
                MessageType.TEXT, MessageType.LINK -> {
                    try {
                        // Resource id 0 means no drawable, which clears any type icon left over
                        // from an earlier reply.
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = messageBeingReplied?.content
                }
                MessageType.IMAGE, MessageType.IMAGE_WITH_TEXT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_image, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.photo)
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    // The thumbnail URL is read through a LocalMessageUi wrapper of the message.
                    // The placeholder shows until the image loads.
                    Glide.with(this).load(LocalMessageUi(messageBeingReplied).imageUrl).placeholder(R.drawable.ic_reply_image).into(recordingView.findViewById<ImageView>(R.id.replyThumbnail))
                }
                MessageType.VIDEO, MessageType.VIDEO_WITH_TEXT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_video, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    Glide.with(this).load(LocalMessageUi(messageBeingReplied).imageUrl).placeholder(R.drawable.ic_reply_image).into(recordingView.findViewById<ImageView>(R.id.replyThumbnail))
                    // A duration without ':' is a number of seconds and is shown as mm:ss
                    if (messageBeingReplied!!.extras != null) {
                        val duration = messageBeingReplied!!.extraVideoFile?.video?.duration
                        // When extras are present, a video duration must be there too. A null here
                        // throws out of this method.
                        if (duration!!.contains(":")) {
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + duration + ")"
                        } else {
                            val dur = duration.toDouble()
                            // Worked example: "125" gives 125 / 60 = 2.08, shown as 02, and 125 %
                            // 60 = 5, shown as 05, so the result is "02:05". Fractional seconds
                            // are truncated. %02d only sets a minimum width, so 100 minutes or
                            // more shows three digits.
                            val minutes = String.format("%02d", (dur / 60).toInt())
                            val seconds = String.format("%02d", (dur % 60).toInt())
                            val total = minutes + ":" + seconds
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + total + ")"
                        }
                    } else {
                        // Without extras, the duration comes from the "duration" key of the JSON
                        // content. If that key is missing, getString throws, and nothing here
                        // catches it.
                        val durationObject = messageBeingReplied!!.content.toJson().getString("duration")
                        if (durationObject.contains(":")) {
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + durationObject + ")"
                        } else {
                            val dur = durationObject.toDouble()
                            val minutes = String.format("%02d", (dur / 60).toInt())
                            val seconds = String.format("%02d", (dur % 60).toInt())
                            val total = minutes + ":" + seconds
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + total + ")"
                        }
                    }
                }
                MessageType.DOCUMENT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_document, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    try {
                        // If the JSON fails to parse or has no fileName, the catch falls back to
                        // the bare "document" label.
                        val cont = JSONObject(messageBeingReplied!!.content)
                        val filename = cont.getString("fileName")
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.document) + ": " + filename
                    } catch (e: Exception) {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.document)
                    }

                }
                MessageType.CONTACT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_contact, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).visibility = View.VISIBLE
                    try {
                        val localMessageUi = LocalMessageUi(messageBeingReplied)
                        val contactJsonObject = JSONObject(localMessageUi.text)
                        var full_name = contactJsonObject.getString("name")
                        if (contactJsonObject.has("surname")) {
                            full_name = full_name + contactJsonObject.getString("surname")
                        }
                        // The upper-cased first letter is both the badge text and the key for its
                        // background colour. Only JSONException is caught, so the name must not be
                        // empty.
                        recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).setTitleText(full_name.substring(0, 1).toUpperCase())
                        recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).setBackgroundColor(ColorUtils.getRandomMaterialColor(full_name.substring(0, 1).toUpperCase()))
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.contact) + ": " + full_name
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                MessageType.CURRENT_LOCATION, MessageType.PLACE_LOCATION -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_location, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.location)
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    recordingView.findViewById<ImageView>(R.id.locationPin).visibility = View.VISIBLE
                    // The thumbnail was made visible above. On a JSON failure it is hidden again
                    // so an empty frame is not left showing.
                    try {
                        val localMessageUi = LocalMessageUi(messageBeingReplied)
                        val contactJsonObject = JSONObject(localMessageUi.text)
                        val lon = contactJsonObject.getDouble("longitude")
                        val lat = contactJsonObject.getDouble("latitude")
                        val imageUrl = "http://maps.google.com/maps/api/staticmap?center=$lat,$lon&zoom=15&size=500x300&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY"
                        Glide.with(this).load(imageUrl).into(recordingView.findViewById<ImageView>(R.id.replyThumbnail))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.GONE
                    }
                }
                MessageType.AUDIO -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_audio, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    // The audio duration is read from the message extras, not from its content.
                    val duration = AudioFile.getDuration(messageBeingReplied!!.audiofileFromExtras)
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.audio_message) + ": (" + duration + ")"
                }
                else -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                }
            }
            // The listener is set again on every call. Closing clears messageBeingReplied, so the
            // next triggerReply does nothing until a new message is chosen.
            recordingView.findViewById<ImageButton>(R.id.closeReplyView).setOnClickListener(View.OnClickListener {
                messageBeingReplied = null
                recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
            })
            // Any selection in the message list is cleared once the reply bar is open.
            adapter?.unselectAllItems()
        }
    }
}
