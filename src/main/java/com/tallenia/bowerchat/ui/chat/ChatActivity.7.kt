package com.tallenia.bowerchat.ui.chat

import android.content.Intent
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.vanniktech.emoji.EmojiEditText
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.getMimeType
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.ui.message_info.MessageInfoActivity
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import com.tallenia.bowerchat.widget.AudioRecordView
import kotlin.math.abs

class ChatActivity : BaseActivity<ChatPresenter>(), ChatView, AttachmentClickHelper.OnClickItem,
    AttachmentSelector.AttachmentListener, ChatItems, MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {

    private val REPLY_ACTIVITY = 0

    var adapter: MessagesListAdapter<LocalMessageUi>? = null

    private fun setSelectionClickListeners() {
        findViewById<ImageView>(R.id.share).setOnClickListener {
            // Only the first selected message is shared, and its extraFile must be non-null or the
            // !! throws.
            val localMessage = selectedItems[0].localMessage
            val messageMediaShareIntent = Intent(Intent.ACTION_SEND)
            messageMediaShareIntent.type = getMimeType(localMessage.extraFile!!.path)
            // The authority must equal the FileProvider authority declared for this app, or
            // getUriForFile throws IllegalArgumentException.
            val photoURI = FileProvider.getUriForFile(this, this.applicationContext.packageName + ".provider", localMessage.extraFile!!)
            messageMediaShareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            // Without this grant the receiving app cannot open the content URI.
            messageMediaShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(messageMediaShareIntent, getString(R.string.share)))
        }

        findViewById<ImageView>(R.id.delete).setOnClickListener {
            val list = selectedItems.toLocalMessageList()
            // canUndo stays true only if every selected message is at or after
            // XmppPacketBuilder.timestampLong; one older message switches to the other delete
            // path. An empty selection keeps it true.
            var canUndo = true
            for (localMessageUi in list)
                if (localMessageUi.messageTimeStamp < XmppPacketBuilder.timestampLong)
                    canUndo = false

            if (canUndo)
                assistantMessageDeleteDialog(list)
            else
                showDeleteOrUndoMessage(list)
        }

        findViewById<ImageView>(R.id.info).setOnClickListener {
            if (selectedItems.isNotEmpty()) {
                // Only the first selected message is shown, even when several are selected.
                val id = selectedItems[0].localMessage.id
                startActivity(MessageInfoActivity.getIntent(this, id))
                adapter?.unselectAllItems()
                hideKeyboard()
            }
        }

        findViewById<ImageView>(R.id.reply).setOnClickListener {
            if (selectedItems.isNotEmpty()) {
                messageBeingReplied = selectedItems[0].localMessage
                triggerReply()
            }
        }

        findViewById<ImageView>(R.id.reminder).setOnClickListener {
            if (selectedItems.isNotEmpty()) {
                val localMessage = selectedItems[0].localMessage
                prepareReminder(localMessage)
                adapter?.unselectAllItems()
            }
        }

        findViewById<ImageView>(R.id.forward).setOnClickListener {
            val list = selectedItems
            // All selected ids are forwarded; the result returns with request code REPLY_ACTIVITY
            // (0).
            startActivityForResult(ForwardActivity.getIntent(getContext(), list.toIdArrayList()), REPLY_ACTIVITY);
            adapter?.unselectAllItems()
        }

        findViewById<ImageView>(R.id.selection_back).setOnClickListener {
            adapter?.unselectAllItems()
            onItemSelectedChanged()
        }


        findViewById<ImageView>(R.id.copy).setOnClickListener {
            adapter?.copySelectedMessagesText(this, MessagesListAdapter.Formatter<LocalMessageUi> { it.text }, true)
            adapter?.unselectAllItems()

        }
        findViewById<ImageView>(R.id.star).setOnClickListener {
            val list = selectedItems
            presenter.setFavorites(list)
            adapter?.unselectAllItems()
        }
        findViewById<ImageView>(R.id.edit).setOnClickListener {
            val selectedMessage = selectedItems[0]
            // Editing is refused only for a message already SEEN whose seen time is more than 15 *
            // 60 * 1000 = 900000 ms from now; abs counts either direction, and unseen messages
            // stay editable at any age.
            val isOlderThanFifteenMinutes = selectedMessage.localMessage.status == MessageStatus.SEEN && abs(selectedMessage.localMessage.seenTimeStamp - System.currentTimeMillis()) > 15 * 60 * 1000
            if (isOlderThanFifteenMinutes) {
                Toast.makeText(this, getString(R.string.message_edit_warn), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            findViewById<AudioRecordView>(R.id.recordingView).findViewById<EmojiEditText>(R.id.editTextMessage).setText(selectedMessage.localMessage.content)
            // Puts the cursor at the end of the text just loaded.
            findViewById<AudioRecordView>(R.id.recordingView).findViewById<EmojiEditText>(R.id.editTextMessage).setSelection(findViewById<AudioRecordView>(R.id.recordingView).findViewById<EmojiEditText>(R.id.editTextMessage).text!!.length)
            editingMessage = selectedMessage.localMessage
            adapter?.unselectAllItems()

        }

    }
}
