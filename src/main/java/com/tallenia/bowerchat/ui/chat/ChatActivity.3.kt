package com.tallenia.bowerchat.ui.chat

import android.content.DialogInterface
import android.media.MediaPlayer
import android.os.AsyncTask
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.DeleteConversationEvent
import com.tallenia.bowerchat.events.MessageDeleteEvent
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.CustomNotificationHelper
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.text.OutcomingTextViewHolder
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailActivity
import com.tallenia.bowerchat.ui.send_asistant_message.SendAssistantActivity
import com.tallenia.bowerchat.utils.AudioFile
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import com.tallenia.bowerchat.widget.AudioRecordView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashSet
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatActivity : BaseActivity<ChatPresenter>(), ChatView,
    AttachmentClickHelper.OnClickItem, AttachmentSelector.AttachmentListener, ChatItems,
    MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {


    /**
     * Request code for ConversationDetailActivity.
     */
    private val CONVERSATION_DETAIL: Int = 0

    private var messageBeingReplied: LocalMessage? = null

    var adapter: MessagesListAdapter<LocalMessageUi>? = null

    private var conversation: Conversation? = null

    private var editingMessage: LocalMessage? = null

    private var lastPlayedTime: Long = 0
    @Volatile
    var isSoundPlaying = false



    /**
     * Needs editingMessage to be non-null; it throws otherwise. Afterwards it also resets the
     * static editing id shared with OutcomingTextViewHolder.
     */
    private fun sendEditMessage() {

        val editText = findViewById<AudioRecordView>(R.id.recordingView).messageView.text.toString()
        presenter.editMessage(editText, editingMessage!!)
        editingMessage = null
        OutcomingTextViewHolder.editingMessaageId = ""
    }



    override fun setUserIsUnknown(hasRecord: Boolean) {
        runOnUiThread(UserUnknownRunnable(this, hasRecord))
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * getUsersSync runs on the calling thread before the post; only the view updates go to the UI
     * thread. Nothing is set once the activity is destroyed.
     */
    override fun setFetchedConversation(conversation: Conversation) {
        if (isDestroyed) {
            return
        }

        this.conversation = conversation
        val users = conversation.getUsersSync(presenter.database.userDao())

        runOnUiThread(object : Runnable {
            override fun run() {
                if (isChannel) {
                    findViewById<TextView>(R.id.title_name).text = conversation.name(this@ChatActivity)
                    findViewById<TextView>(R.id.subtitle_name).text = users.toContactNamesString(this@ChatActivity)
                    Glide.with(this@ChatActivity)
                        .load("file:///android_asset/images/announce.png")
                        .into(findViewById<CircleImageView>(R.id.profile_image))
                    findViewById<CircleImageView>(R.id.is_online).visibility = View.GONE
                }
                if (isGroup) {
                    findViewById<TextView>(R.id.title_name).text = conversation.name(this@ChatActivity)
                    findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.tap_to_group_info)
                    Glide.with(this@ChatActivity)
                        .load(conversation.groupPicture)
                        .placeholder(R.drawable.group_icon).into(findViewById<CircleImageView>(R.id.profile_image))
                    findViewById<CircleImageView>(R.id.is_online).visibility = View.GONE

                    // A user no longer in the group loses the recorder and gets the unused_group
                    // panel; the title click listener is set only in this case.
                    if (!conversation.users.contains(AuthManager.getJid(this@ChatActivity))) {
                        findViewById<AudioRecordView>(R.id.recordingView).visibility = View.GONE
                        findViewById<FrameLayout>(R.id.unused_group).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.title_container).setOnClickListener(FetchedConversationClickListener)

                    } else {
                        findViewById<AudioRecordView>(R.id.recordingView).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.unused_group).visibility = View.GONE
                    }
                    // Rebuilds the menu now that conversation is set, so onCreateOptionsMenu can
                    // apply the membership check.
                    supportInvalidateOptionsMenu()
                }
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletedConversation(event: DeleteConversationEvent) {
        // Closes only when the deleted conversation is the one on screen.
        if (event.conversation.id == conversationId) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletedMessage(event: MessageDeleteEvent) {
        deleteMessage(event.localMessage)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserBlockedUpdateEvent(event: UserBlockedUpdateEvent) {
        // Ends the progress shown by onClickBlockMenu, then refreshes the menu and the contact
        // state.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        updateMenu()
        presenter.updateOnlineStatus()
        presenter.setFriendToView()
    }

    /**
     * Posts to the UI thread, so callers on any thread may use it.
     */
    override fun deleteMessage(localMessage: LocalMessage) {
        runOnUiThread(object : Runnable {
            override fun run() {
                adapter?.deleteById(localMessage.id)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat_menu, menu)
        val blockMenu = menu.findItem(R.id.block)
        if (isChannel || isGroup) {
            blockMenu.isVisible = false
        } else {
            blockMenu.isVisible = true
            refreshBlockMenuItem(blockMenu)
        }
        if (isGroup) {
            val conversation = this.conversation
            // While the conversation is still unfetched, assistant and view_contact keep their
            // visibility from the menu resource.
            if (conversation != null) {
                // Members who left the group lose the assistant and contact entries
                if (!conversation.users.contains(AuthManager.getJid(this))) {
                    menu.findItem(R.id.assistant).isVisible = false
                    menu.findItem(R.id.view_contact).isVisible = false
                } else {
                    menu.findItem(R.id.assistant).isVisible = true
                    menu.findItem(R.id.view_contact).isVisible = true
                }
            }
        }
        return true
    }

    override fun updateMenu() {
        invalidateOptionsMenu()
    }

    /**
     * The lock only covers starting the thread; the duplicate, mute and isSoundPlaying checks all
     * run on the new thread, outside it.
     */
    @Synchronized
    fun playNotificationSound(message: LocalMessage) {
        Thread (object : Runnable{
            override fun run() {
                if (isSoundPlaying) return

                if (playedMessages.contains(message.id)) {
                    Log.d("PlaySound","played before = " + message.content)
                    return
                }

                if (CustomNotificationHelper.isMuted(message.fromId)) return

                // This flag is true only until start() returns below, and start() does not wait
                // for playback to finish.
                isSoundPlaying = true

                // A message whose sender is the signed-in user counts as outgoing and gets the
                // outgoing sound.
                val isIncoming = message.fromId != AuthManager.getJid(this@ChatActivity)
                val mediaPlayer = MediaPlayer.create(
                    this@ChatActivity, if (isIncoming)
                        R.raw.incoming_message else R.raw.outgoing_message
                )
                // The id is recorded before playback starts, so a second call for the same message
                // is skipped from here on.
                playedMessages.add(message.id)
                mediaPlayer.start() // no need to call prepare(); create() does that for you

                Log.d("PlaySound","message content " + message.content)

                lastPlayedTime = System.currentTimeMillis()
                isSoundPlaying = false
            }
        }).start()

    }


    /**
     * Block state is toggled off the UI thread; the progress bar shown here is hidden in
     * onUserBlockedUpdateEvent.
     */
    private fun onClickBlockMenu(blockMenu: MenuItem) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        AsyncTask.THREAD_POOL_EXECUTOR.execute(object : Runnable {
            override fun run() {
                if (presenter.isOpponentBlocked()) {
                    presenter.unBlockOpponent()
                } else {
                    presenter.blockOpponent()
                }
            }
        })
    }

    /**
     * isOpponentBlocked runs on the calling thread; only the title change is posted to the UI
     * thread.
     */
    private fun refreshBlockMenuItem(blockMenu: MenuItem) {
        if (presenter.isOpponentBlocked()) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    blockMenu.title = getString(R.string.unblock)
                }
            })
        } else {
            runOnUiThread(object : Runnable {
                override fun run() {
                    blockMenu.title = getString(R.string.block)
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.view_contact) {
            this.startActivityForResult(
                ConversationDetailActivity.getIntent(this, conversationId), CONVERSATION_DETAIL)
        }
        if (item.itemId == R.id.block) {
            onClickBlockMenu(item)
        }
        if (item.itemId == R.id.assistant) {
            onClickAssistant()
        }
        if (item.itemId == R.id.clear) {
            onClickClearChat()
        }
        // Every item, handled or not, still goes on to the superclass.
        return super.onOptionsItemSelected(item)
    }


    /**
     * Only a positive button is set. The visible list is cleared first, then the presenter removes
     * the stored messages.
     */
    private fun onClickClearChat() {
        val alertDialog = AlertDialog.Builder(this).create()

        alertDialog.setMessage(getString(R.string.confirm_clear_chat))
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
            DialogInterface.OnClickListener { dialog, which ->
                this.adapter?.clear()
                this.presenter.removeAllMessagesInTheConversation()
            })
        alertDialog.show()
    }



    private fun onClickAssistant() {
        val isAssistantPro = AuthManager.getIsPremium(this)
        if (isAssistantPro) {
            if (isNetworkAvailable(this)) {
                val intent = SendAssistantActivity.getIntent(this, conversationId)
                startActivity(intent)
            } else {
                val networkNoAvailable = getString(R.string.network_not_available)
                showError(networkNoAvailable)
            }
        } else {
            showBuyAssistantDialog()
        }
    }


    override fun scrollBottom() {
        // ChatKit's list puts the newest message at position 0, so this shows the bottom.
        findViewById<MessagesList>(R.id.messagesList).scrollToPosition(0)
    }

    override fun showInviteDialog() {
        runOnUiThread(InviteDialogRunnable(this))
    }

    /**
     * Queued seen receipts go out after the presenter has resumed.
     */
    override fun onResume() {
        super.onResume()
        readNotificationMessages()
        presenter.onResume()
        sendSeenBackgroundMessages()
    }
    val backgroundMessages = ArrayList<LocalMessage>()
    /**
     * Each queued message gets one seen call, then the queue is emptied so it is not sent again on
     * the next resume.
     */
    fun sendSeenBackgroundMessages() {
        for (message in backgroundMessages) {
            this.presenter.sendSeenMessage(message)
        }
        backgroundMessages.clear()
    }

    /**
     * Clears the composing state and stops audio and the outgoing text holders before the
     * presenter pauses.
     */
    override fun onPause() {
        super.onPause()
        presenter.onComposing(false)
        AudioFile.flushPlayers(null)
        OutcomingTextViewHolder.flush()
        presenter.onPause()
    }

    fun sendMessage() {

        var message = findViewById<AudioRecordView>(R.id.recordingView).messageView.text.toString()

        // Blank input sends nothing and keeps the pending reply, but the field below is still
        // cleared.
        if (message.isBlank()) {
            // do nothing
        } else {
            // Only text that is entirely a valid URL goes as LINK; anything else goes as TEXT.
            if (URLUtil.isValidUrl(message)) {
                presenter.sendMessage(message, conversationId, MessageType.LINK, messageBeingReplied)
            } else {
                presenter.sendMessage(message, conversationId, MessageType.TEXT, messageBeingReplied)
            }
            messageBeingReplied = null
            findViewById<AudioRecordView>(R.id.recordingView).findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        }

        findViewById<AudioRecordView>(R.id.recordingView).messageView.setText("")
    }

    /**
     * Unlike sendMessage, blank text is not filtered. When offline, the text and the pending reply
     * are kept so the user can retry.
     */
    fun sendAssistantMessage(date: Date) {
        val isNetworkAvailable = isNetworkAvailable(this)
        if (isNetworkAvailable) {
            val message = findViewById<AudioRecordView>(R.id.recordingView).messageView.text.toString()
            presenter.sendAssistantMessage(message, conversationId, MessageType.TEXT, date,
                messageBeingReplied)
            findViewById<AudioRecordView>(R.id.recordingView).messageView.setText("")
            messageBeingReplied = null
            findViewById<AudioRecordView>(R.id.recordingView).findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        } else {
            val networkNoAvailable = getString(R.string.network_not_available)
            showError(networkNoAvailable)
        }
    }


    companion object {
        /**
         * Shared by every ChatActivity instance and never cleared here, so each message id plays a
         * sound at most once while the process lives, even across reopened chats.
         */
        private val playedMessages = Collections.synchronizedSet(HashSet<String>())
    }
}
