package com.tallenia.bowerchat.ui.chat

import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.widget.AttachmentClickHelper

class ChatActivity : BaseActivity<ChatPresenter>(), ChatView, AttachmentClickHelper.OnClickItem,
    AttachmentSelector.AttachmentListener, MessagesListAdapter.OnMessageClickListener<LocalMessageUi>, ChatItems {
    private val REPLY_ACTIVITY = 0

    private var conversation: Conversation? = null
    private var user: FriendUser? = null
    private var adapter: MessagesListAdapter<LocalMessageUi>? = null
    private var chatPayloadInstance: ChatPayload? = null

    lateinit var bottomScrollListener: RecyclerView.OnScrollListener

    /**
     * Created on first use and then reused for the life of the activity.
     */
    override fun getChatPayload(): ChatPayload {
        if (chatPayloadInstance == null) {
            chatPayloadInstance = ChatPayload(this)
        }
        return chatPayloadInstance!!
    }

    override fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        // Empty until the adapter exists.
        return adapter?.let { getItemsFromAdapter(it) } ?: emptyList()
    }

    override fun onClickForward(message: LocalMessage) {
        // Messages still WAITING cannot be forwarded, matching the forward icon hidden for them
        // during selection.
        if (message.status == MessageStatus.WAITING) {
            return
        }
        startActivityForResult(ForwardActivity.getIntent(getContext(), arrayListOf(message.id)), REPLY_ACTIVITY)
    }

    override fun getProfileImage(): String? {
        if (isChannel()) {
            return (conversation)?.image
        }
        if (isGroup()) {
            return (conversation)?.image
        }
        return user?.profilePictureURL
    }

    override fun getProfileName(): String? {
        if (isChannel()) {
            return (conversation)?.name(this).toString()
        }
        if (isGroup()) {
            return (conversation)?.name(this)
        }
        // Falls back to an empty name when no user is loaded.
        return if (user != null) this.getContactName(user!!.phoneNumber) else ""
    }

    override fun showSelectionToolbar(show: Boolean) {
        val selection = findViewById<FrameLayout>(R.id.selection_toolbar)
        selection.visibility = if (show) View.VISIBLE else View.GONE
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onItemSelectedChanged() {
        val list = getSelectedItems()
        findViewById<TextView>(R.id.selection_count).text = list.size.toString()
        // With an empty selection the normal toolbar comes back and the selection bar is hidden.
        showSelectionToolbar(list.size > 0)

        // Share, reply and reminder start hidden and are shown only when exactly one message is
        // selected.
        findViewById<ImageView>(R.id.share).visibility = View.GONE
        findViewById<ImageView>(R.id.reply).visibility = View.GONE
        findViewById<ImageView>(R.id.reminder).visibility = View.GONE

        if (list.size > 1) {
            findViewById<ImageView>(R.id.info).visibility = View.GONE
            findViewById<ImageView>(R.id.edit).visibility = View.GONE
        } else if (list.size == 1) {
            findViewById<ImageView>(R.id.reply).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.reminder).visibility = View.VISIBLE

            if (list[0].localMessage.type == MessageType.IMAGE
                || list[0].localMessage.type == MessageType.AUDIO
                || list[0].localMessage.type == MessageType.VIDEO
                || list[0].localMessage.type == MessageType.IMAGE_WITH_TEXT
                || list[0].localMessage.type == MessageType.VIDEO_WITH_TEXT
                || list[0].localMessage.type == MessageType.DOCUMENT
            ) {
                findViewById<ImageView>(R.id.share).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.share).visibility = View.GONE
            }

            // Info is shown only for an outgoing message whose timestamp is already in the past.
            if ((
                presenter.isOutcomingMessage(list[0])
                && list[0].localMessage.messageTimeStamp < System.currentTimeMillis()
            )) {
                findViewById<ImageView>(R.id.info).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.edit).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.info).visibility = View.GONE
                findViewById<ImageView>(R.id.edit).visibility = View.GONE
            }
        }

        findViewById<ImageView>(R.id.delete).visibility = View.VISIBLE
        // A timestamp exactly equal to the current value falls into neither list, so it never
        // blocks delete.
        val scheduledSelection = list.filter { it.localMessage.messageTimeStamp > XmppPacketBuilder.getTimestampLong() }
        val messageSelection = list.filter { it.localMessage.messageTimeStamp < XmppPacketBuilder.getTimestampLong() }

        // Scheduled and already sent messages cannot be deleted together
        if (scheduledSelection.isNotEmpty() && messageSelection.isNotEmpty()) {
            findViewById<ImageView>(R.id.delete).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.copy).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.forward).visibility = View.VISIBLE
        // Edit is shown again here, and the loop below decides its final state. It stays visible
        // only for one selected outgoing TEXT or LINK message that is not scheduled.
        findViewById<ImageView>(R.id.edit).visibility = View.VISIBLE
        if (list.size > 1) {
            findViewById<ImageView>(R.id.edit).visibility = View.GONE
        }
        list.forEach {
            if (it.localMessage.type != MessageType.TEXT
                && it.localMessage.type != MessageType.LINK
            ) {
                findViewById<ImageView>(R.id.copy).visibility = View.GONE
                findViewById<ImageView>(R.id.edit).visibility = View.GONE
            }

            if (it.localMessage.isScheduledMessage) {
                findViewById<ImageView>(R.id.edit).visibility = View.GONE
            }

            if (it.localMessage.status == MessageStatus.WAITING) {
                findViewById<ImageView>(R.id.forward).visibility = View.GONE
            }

            if (!presenter.isOutcomingMessage(list[0])) {
                findViewById<ImageView>(R.id.edit).visibility = View.GONE
            }
        }
    }

    private fun getSelectedItems(): ArrayList<LocalMessageUi> {
        // Requires the adapter to be set, since the !! throws otherwise. Undo markers and group
        // notifications are never counted or acted on.
        val list = adapter?.selectedMessages!!.filter {
            (it.localMessage.type != MessageType.UNDO_MESSAGE && it.localMessage.type != MessageType.GROUP_NOTIFICATION)
        }
        val list2 = ArrayList<LocalMessageUi>()
        list2.addAll(list)
        return list2
    }

    fun showDeleteOrUndoMessage(list: ArrayList<LocalMessage>) {
        // Removing for others is only offered for own messages sent within the last 15 minutes
        var isDeleteOption = true
        list.forEach {
            // The absolute difference also rejects timestamps more than 900000 ms in the future. A
            // single message outside the window, or not outgoing, removes the option for the whole
            // list.
            if (Math.abs(System.currentTimeMillis() - it.messageTimeStamp.toLong()) > (15 * 60 * 1000)) { // 15 minutes
                isDeleteOption = false
            }

            if (!presenter.isOutcomingMessage(LocalMessageUi(it))) {
                isDeleteOption = false
            }
        }
        val builder = android.app.AlertDialog.Builder(this)
        val builderMessage = builder.setMessage(String.format(getString(R.string.remove_message_warning), list.size.toString()))
        if (isDeleteOption) {
            builderMessage.setNeutralButton(getString(R.string.remove_from_others), DialogInterface.OnClickListener { _, _ ->
                presenter.undoMessages(list)
                adapter?.let {
                    it.unselectAllItems()
                }
            })
        }
        builderMessage.setPositiveButton(getString(R.string.remove_from_me), DialogInterface.OnClickListener { _, _ ->
            presenter.deleteMessages(getSelectedItems())
            adapter?.let {
                it.deleteSelectedMessages()
            }

            adapter?.let {
                it.unselectAllItems()
            }
        })
        builderMessage.setNegativeButton(android.R.string.cancel, null)
        builderMessage.show()
    }

    fun assistantMessageDeleteDialog(list: ArrayList<LocalMessage>) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setMessage(String.format(getString(R.string.remove_assistant_messaage), list.size.toString())).setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
            if (this.isNetworkAvailable()) {
                presenter.cancelAsssistantMessages(getSelectedItems())
                adapter?.let {
                    it.deleteSelectedMessages()
                }
                adapter?.let {
                    it.unselectAllItems()
                }
            } else {
                showError(getString(R.string.network_not_available))
            }
        }).setNegativeButton(android.R.string.cancel, null).show()
    }
}
