package com.tallenia.bowerchat.ui.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.widget.TextView
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.vanniktech.emoji.EmojiEditText
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.ComposingEvent
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewConversationEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.events.RemovedGroupEvent
import com.tallenia.bowerchat.events.UserOnlineEvent
import com.tallenia.bowerchat.model.room.LocalGroupSubMessage
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.utils.DateUtils
import com.tallenia.bowerchat.utils.DocumentUtils
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import com.tallenia.bowerchat.widget.AudioRecordView
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseActivity<ChatPresenter>(), ChatView, AttachmentClickHelper.OnClickItem
    , AttachmentSelector.AttachmentListener, ChatItems
    , MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {

    private var adapter: MessagesListAdapter<LocalMessageUi>? = null
    lateinit var attachmentSelector: AttachmentSelector
    private lateinit var handler: Handler

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        attachmentSelector.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REPLY_ACTIVITY && resultCode == Activity.RESULT_OK) {
            val sendedUsers = data?.getStringArrayListExtra("sended_users")
            // With more than one recipient, the forward is confirmed in place. With exactly one,
            // that chat opens and this one closes.
            if (sendedUsers!!.size > 1) {
                showSuccess(getString(R.string.forward_success))
            } else if (sendedUsers.size == 1) {
                startActivity(Companion.getIntent(this, sendedUsers[0]))
                finish()
            }
        }
        if (requestCode == CONVERSATION_DETAIL && resultCode == Activity.RESULT_OK) {
            // If we were removed from the conversation, this screen closes.
            if (data!!.getBooleanExtra("isRemoved", false)) {
                finish()
            }
            data.getBooleanExtra("isChanged", false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onRemovedGroup(event: RemovedGroupEvent) {
        if (event.conversation.id == conversationId) {
            // A removal reloads the conversation instead of closing the screen.
            presenter.getConversation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onConversationUpdated(event: NewConversationEvent) {
        if (event.con.id == conversationId) {
            findViewById<TextView>(R.id.title_name).text = event.con.name(this)
        }
    }

    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {
        val editTextMessage = findViewById<AudioRecordView>(R.id.recordingView)
            .findViewById<EmojiEditText>(R.id.editTextMessage)
        if (isEdit) {
            editTextMessage.setText(message.content)
            // Places the cursor after the loaded text.
            editTextMessage.setSelection(editTextMessage.text!!.length)
            // editingMessage marks edit mode. Clearing it together with the text leaves edit mode.
            editingMessage = message
        } else {
            editingMessage = null
            editTextMessage.setText("")
        }
    }

    private var editingMessage: LocalMessage? = null

    override fun onClickLastMedia(
        mimeType: String,
        uri: Uri
    ) {
        // The content Uri is resolved to a file path for the gallery preview.
        val f = File(DocumentUtils.getPath(this@ChatActivity, uri))
        attachmentSelector.openGaleryPreview(arrayListOf(f), false)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    @Synchronized
    fun onNewMessageEvent(message: NewMessageEvent) {
        if (conversationId == message.message.conversationId) {
            addMessage(LocalMessageUi(message.message))
            // In the foreground the notification sound plays. Otherwise the message is queued in
            // backgroundMessages.
            if (BaseApplication.isForeground) {
                playNotificationSound(message.message)
            } else {
                backgroundMessages.add(message.message)
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    val backgroundMessages = ArrayList<LocalMessage>()

    val composingMap = HashMap<String, Boolean>()


    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageUpdateEvent(message: MessageUpdateEvent) {
        if (conversationId == message.message.conversationId) {
            val localMessageUi =
                if (message.message.isGroup && message.message is LocalGroupSubMessage) {
                    presenter.getDatabase().messageDao()
                        .getMessageSyncNullable((message.message as LocalGroupSubMessage).rootId)
                } else {
                    presenter.getDatabase().messageDao()
                        .getMessageSyncNullable(message.message.id)
                }
            // If no stored row is found, nothing is updated or played.
            localMessageUi?.let { it ->
                val ui = LocalMessageUi(it)
                Log.d(
                    TAG,
                    "message update event coming from ${message.where} ${message.message.id} -> ${ui.localMessage.status}"
                )
                // The sound plays only for our own one-to-one upload-wait message once it reaches
                // SENT.
                if (message.isStatusUpdate && message.message.fromId == AuthManager.getJid(
                        this
                    )
                    && it.isUploadWaitType
                    && it.status == MessageStatus.SENT && !it.isGroupMessage
                ) {
                    playNotificationSound(message.message)
                }
                // An incoming upload-wait message that reaches RECEIVED while this chat is open is
                // marked as seen.
                if (message.message.isUploadWaitType && message.message.fromId != AuthManager.getJid(
                        this
                    ) && message.message.status == MessageStatus.RECEIVED
                ) {
                    presenter.sendSeenMessage(message.message)
                }
                // This handler runs on a background thread so the database read stays off the main
                // thread; only the adapter update is posted to the UI thread.
                runOnUiThread {
                    adapter?.update(ui)
                }
            }
        }
    }

    override fun setIsOnline(isOnline: Boolean) {
        runOnUiThread {
            if (isOnline) {
                findViewById<CircleImageView>(R.id.is_online).setImageResource(R.color.green_color_picker)
                findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.online)
            } else {
                findViewById<CircleImageView>(R.id.is_online).setImageResource(R.color.red)
                findViewById<TextView>(R.id.subtitle_name).setText(R.string.click_for_details)
            }
        }
    }

    override fun setLastSeen(lastSeen: Long) {
        runOnUiThread {
            // A value of 0 means no last-seen time is known.
            if (lastSeen == 0L) {
                findViewById<TextView>(R.id.subtitle_name).setText(R.string.click_for_details)
            } else {
                val text = getString(R.string.last_seen) + " " + DateUtils.getBriefRelativeTimeSpanString(this,
                    Locale.getDefault(), lastSeen)
                findViewById<TextView>(R.id.subtitle_name).text = text
            }
        }
    }

    var lastOnlineStatus: Boolean? = null
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onUserOnlineChangedEvent(event: UserOnlineEvent) {
        if (isChannel) return
        if (isGroup) return
        Log.d(TAG, "event user online ${event.fromJid} --> ${event.isOnline}")
        // The match works in both directions, so one id may be a longer form of the other.
        if (conversationId.contains(event.fromJid) || event.fromJid.contains(conversationId)) {
            // The status is fetched again after one second instead of being taken from the event.
            handler.postDelayed({ presenter.updateOnlineStatus() }, 1000)
        }
        // This is recorded for every one-to-one event, even one from another contact.
        lastOnlineStatus = event.isOnline
    }


    // Shows in the subtitle who is typing in a group conversation.
    private fun setGroupComposingText() {
        var size = 0
        // The subtitle is rewritten on each entry, so the text left showing reflects the count
        // after the last entry, where only entries whose value is true are counted. With an empty
        // map the subtitle is left unchanged.
        composingMap.forEach {
            if (it.value) size++
            if (size == 1) {
                findViewById<TextView>(R.id.subtitle_name).text =
                    (getContactName(it.key) + ": " + getString(R.string.composing))
            } else if (size > 1) {
                findViewById<TextView>(R.id.subtitle_name).text =
                    (size.toString() + " " + getString(R.string.users) + " " + getString(
                        R.string.composing
                    ))
            } else if (size == 0) {
                findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.tap_to_group_info)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onComposingEvent(event: ComposingEvent) {
        // Composing events from our own jid are ignored.
        if (event.fromId == AuthManager.getJid(this)) return
        if (isChannel) return
        if (isGroup) {
            if (conversationId == event.groupJid) {
                // Each sender keeps one entry that is overwritten on every event, so a sender who
                // stops typing no longer adds to the count.
                composingMap[event.fromId!!] = event.composing
                setGroupComposingText()
            }
            return
        }
        if ((conversationId.contains(event.fromId!!) || event.fromId!!.contains(conversationId)) && !event.isGroup) {
            if (event.composing) {
                // The text is set only when it differs from the current subtitle.
                if (findViewById<TextView>(R.id.subtitle_name).text != getString(R.string.composing)) {
                    findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.composing)
                }
            } else {
                // When typing stops, the subtitle falls back to online.
                findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.online)
            }
        }
    }

    override fun updateOfflineLastSeen(lastSeen: Long) {
        if (lastSeen == 0L) {
            findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.click_for_details)
            return
        }
        val text = getString(R.string.last_seen) + " " + DateUtils.getBriefRelativeTimeSpanString(
            this,
            Locale.getDefault(), lastSeen
        )
        findViewById<TextView>(R.id.subtitle_name).text = text
        // The updated user is written to the database on the IO dispatcher.
        GlobalScope.launch(Dispatchers.IO) {
            user_2?.lastSeen = lastSeen
            if (user_2 != null) presenter.getDatabase().userDao().insertUserSync(user_2!!)
        }
    }

    override fun onDestroy() {
        // Unregistering first stops events from reaching this activity while it is being torn
        // down.
        EventBus.getDefault().unregister(this)
        chatId = null
        super.onDestroy()
    }


}
