/*
 * Lets the user compose one assistant message, either typed text or a single attachment, for the
 * conversation whose id the launch intent carries, and opens a preview of it. On creation the
 * presenter looks up the conversation in the background and calls back setFetchedConversation or
 * setFriendUser, which set the title and fill the fields that getProfileImage and getProfileName
 * read. Typed text is built into a message here. An attachment goes from AttachmentSelector to
 * onAttachmentSelected, then to a presenter method that builds the message and calls
 * startAssistantPreviewActivity. When the preview returns RESULT_OK, this screen closes as well.
 */
package com.tallenia.bowerchat.ui.send_asistant_message

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.AttachmentSelector
import com.tallenia.bowerchat.ui.chat.AttachmentSelector.Attachment
import com.tallenia.bowerchat.ui.chat.adapter.getUrlForResource
import com.tallenia.bowerchat.ui.single_assistant_message.SingleAssistantMessageActivity
import com.tallenia.bowerchat.utils.isVideoFile
import com.tallenia.bowerchat.widget.AttachmentClickHelper.AttachmentItem
import java.io.File

class SendAssistantActivity : BaseActivity<SendAssistantPresenter>(), SendAssistantView, AttachmentSelector.AttachmentListener {
    lateinit var attachmentSelector: AttachmentSelector
    var conversation: Conversation? = null
    var user: FriendUser? = null
    /**
     * Request code for the preview screen, which onActivityResult checks to close this screen
     * after the message is accepted.
     */
    val SEND_ASSISTANT_MESSAGE = 134
    /**
     * Keeps the contact for getProfileImage and getProfileName, and titles the screen with the
     * send_to text followed by the name resolved from the contact's jid.
     */
    override fun setFriendUser(friendUser: FriendUser) {
        this.user = friendUser
        showTitle(getString(R.string.send_to) + getContactName(this, friendUser.jid))
    }

    /**
     * For a USER conversation the presenter calls this before setFriendUser, so the contact name
     * replaces the conversation name in the title.
     */
    override fun setFetchedConversation(conversation: Conversation) {
        this.conversation = conversation
        showTitle(getString(R.string.send_to) + conversation.name(this))
    }

    override fun instantiatePresenter(): SendAssistantPresenter {
        return SendAssistantPresenter(this)
    }


    companion object {
        /**
         * Puts the id under CONVERSATION_ID_KEY, the key the conversationId getter reads back, so
         * launches should be built here.
         */
        fun getIntent(context: Context, conversationId: String): Intent {
            val intent = Intent(context, SendAssistantActivity::class.java)
            intent.putExtra(CONVERSATION_ID_KEY, conversationId)
            return intent
        }

        private const val CONVERSATION_ID_KEY = "conversation_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the background lookup whose results come back through setFetchedConversation or
        // setFriendUser.
        presenter.onViewCreated()
        showBackButton()
        setContentView(R.layout.send_assistant_activity)
        // The selector reports picks to onAttachmentSelected and depends on onActivityResult
        // forwarding every result to it.
        attachmentSelector = AttachmentSelector(this, this)
        findViewById<ImageView>(R.id.camera).setOnClickListener {
            attachmentSelector.selectWithCameraSingle()
        }
        findViewById<ImageView>(R.id.gallery).setOnClickListener {
            attachmentSelector.selectWithGallerySingle()
        }
        findViewById<ImageView>(R.id.other).setOnClickListener {
            showSelectAttachmentDialog()
        }
        findViewById<Button>(R.id.next).setOnClickListener {
            // Empty text does nothing. Otherwise the text becomes a TEXT message from the
            // signed-in jid and goes only to the preview. Unlike the attachment paths, it does not
            // go through presenter.updateConversation.
            if (findViewById<EditText>(R.id.editText).text.isNotEmpty()) {
                val message = XmppPacketBuilder.createMessage(
                    findViewById<EditText>(R.id.editText).text.toString(),
                    AuthManager.getJid(this),
                    conversationId,
                    MessageType.TEXT
                )
                startAssistantPreviewActivity(message.toJson())
            }

        }
    }

    /**
     * Uses startActivityForResult so the preview's outcome reaches onActivityResult under
     * SEND_ASSISTANT_MESSAGE.
     */
    override fun startAssistantPreviewActivity(jsonMessage: String) {
        startActivityForResult(
            SingleAssistantMessageActivity.getIntent(this, jsonMessage, conversationId),
            SEND_ASSISTANT_MESSAGE
        )
    }

    fun showSelectAttachmentDialog() {
        // The index the dialog returns follows the order of this labels array: 0 is audio, 1 file,
        // 2 contact, 3 location. Reordering the array means changing the when below to match.
        AlertDialog.Builder(this).setItems(
            arrayOf(getString(R.string.audio), getString(R.string.file), getString(R.string.contact), getString(R.string.location))
        ) { _, i ->
            when (i) {
                0 -> attachmentSelector.select(AttachmentItem.AUDIO)
                1 -> attachmentSelector.select(AttachmentItem.FILE)
                2 -> attachmentSelector.select(AttachmentItem.CONTACT)
                3 -> attachmentSelector.select(AttachmentItem.LOCATION)
            }
        }.show()
    }

    /**
     * A gallery pick is read as a file and sent as a video or an image according to isVideoFile.
     * Audio and file picks are also read from their path. Any other item passes its raw data and
     * message type straight to sendMessage.
     */
    override fun onAttachmentSelected(attachment: Attachment) {
        if (attachment.attachmentItem == AttachmentItem.GALLERY) {
            val file = File(attachment.data)
            if (file.isVideoFile(this)) {
                presenter.sendVideo(file, attachment.title)
            } else {
                presenter.sendImage(file, attachment.title)
            }
        } else if (attachment.attachmentItem == AttachmentItem.AUDIO) {
            val file = File(attachment.data)
            presenter.sendAudioMessage(file)
        } else if (attachment.attachmentItem == AttachmentItem.FILE) {
            val file = File(attachment.data)
            presenter.sendDocument(file)
        } else {
            presenter.sendMessage(attachment.data, attachment.messageType)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the preview closes this screen. A cancel leaves the draft open.
        if (requestCode == SEND_ASSISTANT_MESSAGE && resultCode == Activity.RESULT_OK) {
            finish()
        }
        // Runs for every result, including the preview's, so the selector must ignore request
        // codes it did not issue.
        attachmentSelector.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The id is read from the intent on every access, and the String type requires the launch
     * intent to carry it.
     */
    override val conversationId: String
        get() = intent.getStringExtra(CONVERSATION_ID_KEY)

    override fun isChannel(): Boolean {
        return conversationId.endsWith("@channel")
    }

    override fun isGroup(): Boolean {
        return conversationId.contains("@conference")
    }

    /**
     * Channels get a fixed drawable URL, groups get the loaded conversation's image, and
     * everything else gets the contact's picture. This returns null until the presenter's callback
     * has run.
     */
    override fun getProfileImage(): String? {
        if (isChannel()) {
            return getUrlForResource(R.drawable.ic_people_black_24dp)
        } else if (isGroup()) {
            return conversation?.getImage()
        }
        return user?.profilePictureURL
    }

    /**
     * A one-to-one conversation uses the contact name found by phone number, so setFriendUser must
     * already have run. Groups and channels use the conversation name, which is null before
     * loading.
     */
    override fun getProfileName(): String? {
        if (!isGroup() && !isChannel()) {
            return getContactName(this, user!!.phoneNumber)
        }

        return conversation?.name(this)

    }
}
