package com.tallenia.bowerchat.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.DownloadImageFileEvent
import com.tallenia.bowerchat.events.DownloadVideoFileEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.FileDownloader
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.openFile
import com.tallenia.bowerchat.ui.chat.adapter.toJson
import com.tallenia.bowerchat.ui.fullscreen_media.FullscreenMediaActivity
import com.tallenia.bowerchat.widget.AttachmentClickHelper

import java.lang.reflect.Method
import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus

class ChatActivity :
    BaseActivity<ChatPresenter>(),
    ChatView,
    AttachmentClickHelper.OnClickItem,
    AttachmentSelector.AttachmentListener,
    ChatItems,
    MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {

    private val TAG = ChatActivity::class.java.simpleName
    private var adapter: MessagesListAdapter<LocalMessageUi>? = null

    override fun onMessageClick(m: LocalMessageUi) {
        Log.d(TAG, "onMessageClick")
        val message = m.localMessage
        when (message.type) {
            MessageType.CURRENT_LOCATION -> openLocation(message)
            MessageType.PLACE_LOCATION -> openLocation(message)
            MessageType.CONTACT -> openContact(message)
            else -> {
            }
        }
        // Location and contact messages are also checked here. For a WAITING attachment, the
        // download is started and the method returns before any viewer opens.
        if (message.isUploadWaitType()) {
            // Attachment not yet on the device: fetch it first
            if (message.status == MessageStatus.WAITING) {
                FileDownloader.getInstance(this, presenter.xmppSender).downloadAttachments(message)
                return
            }
            when (message.type) {
                MessageType.IMAGE, MessageType.IMAGE_WITH_TEXT -> {
                    if (message.hasExtra()) {
                        startActivity(FullscreenMediaActivity.getIntent(this, getConversationId(), message))
                    } else {
                        EventBus.getDefault().post(DownloadImageFileEvent(message))
                    }
                }
                MessageType.VIDEO, MessageType.VIDEO_WITH_TEXT -> {
                    if (message.hasExtra()) {
                        startActivity(FullscreenMediaActivity.getIntent(this, getConversationId(), message))
                    } else {
                        EventBus.getDefault().post(DownloadVideoFileEvent(message))
                    }
                }
                MessageType.DOCUMENT -> {
                    if (message.hasExtra()) {
                        val extraFile = message.extraFile
                        if (extraFile != null) {
                            openFile(extraFile)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun openContact(message: LocalMessage) {
        // Opens a chat whose conversation id is the JID built from the contact's phone number.
        startActivity(getIntent(this, Constants.getJid(message.phoneFromContactMessage)))
    }

    private fun openLocation(localMessage: LocalMessage) {
        try {
            // A missing or non-numeric coordinate throws, is caught below, and opens no map. For
            // example, latitude 52.5 and longitude 13.4 give "q=loc:52.5,13.4", with latitude
            // first.
            val jsonObject = toJson(localMessage.content)
            val longitude = jsonObject.getDouble("longitude")
            val latitude = jsonObject.getDouble("latitude")
            val uri =
                Uri.parse(
                    "http://maps.google.com/maps?q=loc:"
                        + latitude
                        + ","
                        + longitude,
                )
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getDatabase(): BowerDatabase {
        return presenter.database
    }

    override fun repliedMessageClicked(messageId: String) {
        val constraintLayout = findViewById<FrameLayout>(R.id.selection_toolbar)
        // Jumping to the quoted message happens only while the selection toolbar is hidden.
        if (constraintLayout.visibility == View.GONE) {
            flashForegroundMessage(messageId)
        }
    }

    private fun flashForegroundMessage(messageId: String) {
        try {
            // getMessagePositionById is not public in MessagesListAdapter, so it is reached through reflection
            val method: Method = MessagesListAdapter::class.java.getDeclaredMethod("getMessagePositionById", String::class.java)
            method.isAccessible = true
            val position = method.invoke(adapter, messageId)
            // The reflective call returns an untyped result, so only an Int position leads to
            // scrolling and highlighting.
            if (position is Int) {
                try {
                    // Scrolls to three rows past the message rather than to the message itself. A
                    // scroll failure is ignored so the highlight below is still scheduled.
                    findViewById<MessagesList>(R.id.messagesList).smoothScrollToPosition(position + 3)
                } catch (_: Exception) {
                }
                // Highlight the message briefly once scrolling has settled
                findViewById<MessagesList>(R.id.messagesList).postDelayed(
                    {
                        try {
                            val v: RecyclerView.ViewHolder? = findViewById<MessagesList>(R.id.messagesList).findViewHolderForAdapterPosition(position)
                            // Setting foreground on a View requires API 23. Below that, the jump
                            // still happens without a highlight. The holder is looked up again
                            // because a row off screen has none, and then nothing is drawn.
                            if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) v.itemView.foreground = resources.getDrawable(R.drawable.message_selection)
                        } catch (_: Exception) {
                        }
                    },
                    700,
                )

                // Clears the highlight 1300 ms after it was set, that is 2000 ms after the jump
                // started. The holder is fetched again because the row may have been rebound in
                // between.
                findViewById<MessagesList>(R.id.messagesList).postDelayed(
                    {
                        try {
                            val v: RecyclerView.ViewHolder? = findViewById<MessagesList>(R.id.messagesList).findViewHolderForAdapterPosition(position)
                            if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) v.itemView.foreground = null
                        } catch (_: Exception) {
                        }
                    },
                    2000,
                )
            }
        } catch (_: Exception) {
        }
    }

    override fun isGroup(): Boolean {
        // A conversation counts as a group only if its id contains "@conference".
        return getConversationId().contains("@conference")
    }

    override fun isEditEnabled(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        var chatId: String? = null

        @JvmStatic
        fun getIntent(
            context: Context,
            conversationId: String,
        ): Intent {
            val intent = Intent(context, ChatActivity::class.java)
            // This key and "focus_message_id" must match the names used when the extras are read
            // back.
            intent.putExtra("conversation_id", conversationId)
            return intent
        }

        @JvmStatic
        fun getIntent(
            context: Context,
            focusMessageId: String,
            conversationId: String,
        ): Intent {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("conversation_id", conversationId)
            intent.putExtra("focus_message_id", focusMessageId)
            return intent
        }
    }
}
