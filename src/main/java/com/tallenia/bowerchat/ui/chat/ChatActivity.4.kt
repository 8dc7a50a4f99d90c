package com.tallenia.bowerchat.ui.chat

import android.graphics.Canvas
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.ui.chat.adapter.ChatAdapter
import com.tallenia.bowerchat.ui.chat.adapter.NewMessagesIncomingHolder
import com.tallenia.bowerchat.ui.chat.adapter.NewMessagesOutcomingHolder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.group_notification.IncomingGroupNotificationHolder
import com.tallenia.bowerchat.ui.chat.adapter.group_notification.OutcomingGroupNotificationHolder
import com.tallenia.bowerchat.utils.isVideoFile
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_chat.*
import java.io.File

/**
 * Chat screen for one conversation, chosen by the conversation_id extra. A swipe right on a
 * message marks it as the reply target for the next text or attachment sent.
 */
class ChatActivity : BaseActivity<ChatPresenter>(), ChatView, AttachmentClickHelper.OnClickItem,
    AttachmentSelector.AttachmentListener, ChatItems,
    MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {
    var adapter: MessagesListAdapter<LocalMessageUi>? = null
    lateinit var attachmentSelector: AttachmentSelector
    private val bottomScrollListener: RecyclerView.OnScrollListener
    var messageBeingReplied: LocalMessage? = null

    override fun getConversationId(): String {
        // Throws if the intent has no conversation_id extra.
        return intent.getStringExtra("conversation_id") as String
    }

    override fun getFocusRequestedMessageId(): String? {
        return intent.getStringExtra("focus_message_id")
    }

    private fun setAnimator() {
        val animator = DefaultItemAnimator()
        // Turning off change animations means in-place updates do not cross-fade the row.
        animator.supportsChangeAnimations = false
        messagesList.itemAnimator = animator
    }

    /**
     * True when the timestamp is after XmppPacketBuilder.timestampLong and does not fall on today.
     */
    fun isNotTodayAssistantMessaages(localMessageUi: LocalMessageUi) =
        localMessageUi.localMessage.messageTimeStamp > XmppPacketBuilder.timestampLong && !DateUtils.isToday(
            localMessageUi.localMessage.messageTimeStamp
        )

    override fun addToEnd(uiMessages: List<LocalMessageUi>, reverse: Boolean) {
        runOnUiThread {
            try {
                adapter?.addToEnd(uiMessages, reverse)
                adapter?.notifyDataSetChanged()
                // Focus mesajı varsa, mesajlar yüklendikten sonra flash başlat
                val focusId = getFocusRequestedMessageId()
                // Runs after every page added, not only the first.
                if (focusId != null) {
                    flashForegroundMessage(focusId)
                }
            } catch (ex: Exception) {
                // Sessizce yok say
            }
        }
    }

    private fun initAdapter() {
        // The adapter, scroll listener and swipe helper are set up only once. Later calls do
        // nothing.
        if (adapter == null) {
            adapter = presenter.getAdapter()
            adapter?.setOnMessageClickListener(this)
            messagesList.setAdapter(adapter)
            messagesList.itemAnimator = null
            messagesList.addOnScrollListener(bottomScrollListener)

            // Sağa kaydırınca mesaja yanıt verilir
            val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
                // Returning 0 disables swiping for that row. This applies to rows with no adapter
                // position, view type 130, group notifications and new-messages rows. All other
                // rows keep the right swipe set in the constructor.
                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    return if (viewHolder.adapterPosition == -1) {
                        0
                    } else {
                        if (adapter?.getItemViewType(viewHolder.adapterPosition) == 130) {
                            return 0
                        } else if (
                            viewHolder is IncomingGroupNotificationHolder
                            || viewHolder is OutcomingGroupNotificationHolder
                            || viewHolder is NewMessagesIncomingHolder
                            || viewHolder is NewMessagesOutcomingHolder
                        ) return 0
                        super.getMovementFlags(recyclerView, viewHolder)
                    }
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Rows are never reordered by dragging.
                    return false
                }

                // The reply is started from onChildDraw, so a finished swipe needs no action here.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    //check direction !!
                    if (dX > 200 && viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                        val item = getItems()[viewHolder.adapterPosition]
                        if (item.item is LocalMessageUi) {
                            messageBeingReplied = (item.item as LocalMessageUi).localMessage
                        }
                        adapter?.notifyDataSetChanged()
                        triggerReply()
                    } else {
                        super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }

                }
            }

            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(messagesList)
        }
    }

    override fun updateMessage(it: LocalMessage) {
        runOnUiThread {
            adapter?.update(LocalMessageUi(it))
        }
    }

    /**
     * The presenter may call this off the main thread.
     */
    override fun setFriendUser(friendUser: FriendUser) = runOnUiThread {
        // Posted work can run after the activity is destroyed. Views and Glide are then left
        // alone.
        if(!isDestroyed){
            setUser(friendUser)
            findViewById<TextView>(R.id.title_name).text =
                getContactName(this, friendUser.phoneNumber)

            // If the other side has blocked this user, the placeholder is shown instead of their
            // photo.
            if (BlockingHelper.checkIGotAlreadyBlocked(getConversationId())
            ) updateProfilePhoto(null) else updateProfilePhoto(friendUser)
        }
    }

    private fun updateProfilePhoto(friendUser: FriendUser?) {
        if (friendUser == null) Glide.with(profile_image).load(R.drawable.profile_placeholder)
            .into(profile_image)
        else
            Glide.with(profile_image)
                .load(friendUser.profilePictureURL)
                .error(R.drawable.profile_placeholder)
                .placeholder(R.drawable.profile_placeholder)
                .into(profile_image)
    }

    override fun addMessage(localMessageUi: LocalMessageUi){
        runOnUiThread {
            // On the first call, initAdapter right after this sets itemAnimator to null. Only
            // later calls keep this animator.
            setAnimator()
            presenter.sendSeenMessage(localMessageUi.localMessage)
            initAdapter()
            // A scheduled message for another day is not shown in the list; only a toast appears.
            // Scheduled messages for today are inserted like normal ones.
            if (localMessageUi.localMessage.isScheduledMessage) {
                if (isNotTodayAssistantMessaages(localMessageUi)) {
                    Toast.makeText(
                        BaseApplication.application,
                        "Asistan mesaji oluşturuldu. Asistan sekmesinden ulaşabilirsiniz.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    adapter?.upsert(localMessageUi, true)
                    adapter?.notifyDataSetChanged()
                }
            } else {
                adapter?.upsert(localMessageUi, true)
                adapter?.notifyDataSetChanged()
            }
            // Keeps only today's messages with timestamps after XmppPacketBuilder.timestampLong,
            // sorted oldest first. Each one is then moved to the start, so the newest ends up
            // first. For timestamps 10 and 20, the start holds 20, then 10.
            val localMessageUiList = toLocalMessageUiList(getItems()).filter {
                it.localMessage.messageTimeStamp > XmppPacketBuilder.timestampLong && DateUtils.isToday(
                    it.localMessage.messageTimeStamp
                )
            }.sortedBy { it.localMessage.messageTimeStamp }
            localMessageUiList.forEach {
                adapter?.updateAndMoveToStart(it)
            }
            // Casting to ChatAdapter throws ClassCastException if the presenter's adapter is
            // another type.
            if (localMessageUiList.isNotEmpty()) {
                (adapter as ChatAdapter).refreshDates()
            }
        }
    }

    override fun onClick(item: AttachmentClickHelper.AttachmentItem) {
        attachmentSelector.select(item)
        hideKeyboard()
    }

    override fun onAttachmentSelected(attachment: AttachmentSelector.Attachment) {
        if (attachment.attachmentItem == AttachmentClickHelper.AttachmentItem.GALLERY) {
            val file = File(attachment.data)
            if (file.isVideoFile(this)) {
                Toasty.info(this, getString(R.string.video_upload_will_start), Toast.LENGTH_LONG).show()
                presenter.sendVideo(file, attachment.title, attachment.sentTime, messageBeingReplied)
            } else {
                presenter.sendImage(file, attachment.title, attachment.sentTime, messageBeingReplied)
            }
            // Every branch clears the reply target and hides the reply bar, so the next message is
            // not sent as a reply.
            messageBeingReplied = null
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        } else if (attachment.attachmentItem == AttachmentClickHelper.AttachmentItem.AUDIO) {
            val file = File(attachment.data)
            // Audio gets only the replied message's id, while the other senders get the whole
            // message.
            messageBeingReplied?.let {
                 presenter.sendAudioMessage(file, it.id)
            } ?:  presenter.sendAudioMessage(file,null)
            messageBeingReplied = null
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        } else if (attachment.attachmentItem == AttachmentClickHelper.AttachmentItem.FILE) {
            val file = File(attachment.data)
            presenter.sendDocument(file, messageBeingReplied)
            messageBeingReplied = null
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        } else {
            presenter.sendMessage(
                attachment.data, getConversationId(),
                attachment.messageType, messageBeingReplied
            )
            messageBeingReplied = null
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        }
    }

    fun getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        // Reads the library's private field named items by reflection. If MessagesListAdapter has
        // no such field, getDeclaredField throws NoSuchFieldException.
        val itemsField = MessagesListAdapter::class.java.getDeclaredField("items")
        itemsField.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return itemsField.get(adapter) as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    }


}
