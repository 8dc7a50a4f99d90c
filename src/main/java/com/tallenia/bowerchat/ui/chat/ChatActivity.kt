package com.tallenia.bowerchat.ui.chat

import android.os.AsyncTask
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.service.NotificationStackHelper
import com.tallenia.bowerchat.ui.chat.adapter.getFormattedForChatText
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import com.tallenia.bowerchat.widget.AttachmentPopup
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashSet

class ChatActivity : BaseActivity<ChatPresenter>(), ChatView, AttachmentClickHelper.OnClickItem,
    AttachmentSelector.AttachmentListener, ChatItems, MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {

    companion object {
        /**
         * Held in the companion, so it is one value for all open instances, not one per screen.
         */
        private var chatId: String? = null
        /**
         * Shared by every instance of this activity and kept across recreation; the synchronized
         * wrapper allows adding and checking from worker threads as well as the main thread.
         */
        private val playedMessages: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    }

    private val REPLY_ACTIVITY: Int = 123
    private val CONVERSATION_DETAIL: Int = 12

    lateinit var attachmentPopup: AttachmentPopup

    lateinit var attachmentSelector: AttachmentSelector

    var chatPayloadInstance : ChatPayload? = null
    var assistantDialog: SingleDateAndTimePickerDialog? = null
    var reminderDialog: SingleDateAndTimePickerDialog? = null
    var adapter: MessagesListAdapter<LocalMessageUi>? = null
    var user: FriendUser? = null
    var editingMessage: LocalMessage? = null
    var conversation: Conversation? = null
    var dateText: TextView? = null
    val TAG = "ChatActivity"
    private var lastOnlineStatus: Boolean? = null
    /**
     * Marked volatile so a write on one thread is seen at once by reads on another.
     */
    @Volatile
    private var isSoundPlaying: Boolean = false
    private var lastPlayedTime: Long = 0
    var messageBeingReplied: LocalMessage? = null
    override fun instantiatePresenter(): ChatPresenter = ChatPresenter(this)


    override fun isFavoriteMode(): Boolean {
        return super<ChatItems>.isFavoriteMode()
    }

    override fun isChannel(): Boolean {
        // Channel ids are told apart only by this suffix.
        return conversationId.endsWith("@channel")
    }

    private fun readNotificationMessages() {
        // Runs on the shared AsyncTask pool, off the main thread; this@ChatActivity is needed
        // because a plain `this` here is the Runnable.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(object : Runnable {
            override fun run() {
                NotificationStackHelper.readMessagesByChat(conversationId, this@ChatActivity)
            }

        })
    }

    /**
     * Created during construction, so it posts to the main thread's looper.
     */
    var handler = Handler()
    private val backgroundMessages = ArrayList<LocalMessage>()
    private val composingMap = hashMapOf<String, Boolean>()

    // Shows the scroll-to-bottom button and the date header unless the newest item is visible,
    // and keeps the header showing the date of the oldest visible item.
    private val bottomScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            try {
                val messagesList = findViewById<MessagesList>(R.id.messagesList)
                val scrollBottom = findViewById<ImageView>(R.id.scrollBottom)
                val date_container = findViewById<FrameLayout>(R.id.date_container)
                val visibleItemCount = messagesList.layoutManager!!.childCount
                val totalItemCount = messagesList.layoutManager!!.itemCount
                val pastVisiblesItems =
                    (messagesList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

                if (pastVisiblesItems == 0) {
                    scrollBottom.visibility = View.GONE
                    date_container.visibility = View.GONE
                } else {
                    scrollBottom.visibility = View.VISIBLE
                    date_container.visibility = View.VISIBLE
                }

                // Position 0 is the newest item, so the last visible position is the oldest one on
                // screen. If the lookup fails, for instance with -1 when nothing is laid out, the
                // catch leaves the views as they were.
                val lastItem =
                    (messagesList.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                val lastItems: MessagesListAdapter.Wrapper<*> =
                    getItemsFromAdapter(adapter!!)[lastItem]

                // A wrapper holds either a Date header or a message; both give the date shown.
                if (lastItems.item is Date) {
                    dateText?.text = getFormattedForChatText(lastItems.item as Date, resources)
                } else if (lastItems.item is LocalMessageUi) {
                    dateText?.text =
                        getFormattedForChatText((lastItems.item as LocalMessageUi).createdAt, resources)
                }
            } catch (ex: Exception) {
            }
        }
    }

}
