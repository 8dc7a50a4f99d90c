/*
 * Shows one message, decoded from JSON in the launch intent, as a one-item chat list, and opens a
 * bottom-sheet date-and-time picker that accepts only future times. onCreate turns the message
 * into a one-to-one message for the given conversation. It then sets the layout, fills the list
 * and shows the picker, so adapter, localMessage and assistantDialog exist only after onCreate.
 * Picking a time passes the message and date to the presenter. onMessageSended returns RESULT_OK
 * and closes the screen. Forwarding goes through ForwardActivity, and its result either shows a
 * success message or opens the chosen chat.
 */
package com.tallenia.bowerchat.ui.single_assistant_message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.chat.adapter.AdapterBuilder
import com.tallenia.bowerchat.ui.chat.adapter.ScreenWidthHelper
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.ui.forward.removeTitle

import java.util.Date

class SingleAssistantMessageActivity : BaseActivity<SingleAssistantMessagePresenter>(),
    SingleAssistantMessageView, MessagesListAdapter.SelectionListener, ChatItems {
    /**
     * Any selection change turns selection mode straight back off, so items cannot stay selected
     * on this screen.
     */
    override fun onSelectionChanged(count: Int) {
        adapter.disableSelectionMode()
    }

    /**
     * All of these are set in onCreate, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var conversation_id: String
    lateinit var adapter: MessagesListAdapter<LocalMessageUi>
    lateinit var assistantDialog: SingleDateAndTimePickerDialog
    lateinit var jsonMessage: String
    lateinit var localMessage: LocalMessage

    companion object {
        /**
         * The extra keys here must match the ones read in onCreate.
         */
        fun getIntent(context: Context, json_message: String, conversationId: String): Intent {
            val i = Intent(context, SingleAssistantMessageActivity::class.java)
            i.putExtra("json_message", json_message)
            i.putExtra("conversation_id", conversationId)
            return i
        }
    }

    override fun instantiatePresenter(): SingleAssistantMessagePresenter {
        return SingleAssistantMessagePresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.jsonMessage = intent.getStringExtra("json_message")
        this.conversation_id = intent.getStringExtra("conversation_id")
        // Gson fills the message from the JSON, and the next lines overwrite its target and group
        // flags, so it is always sent as a plain single message to this conversation.
        localMessage = jsonMessage.toLocalMessage()
        localMessage.toId = conversation_id
        localMessage.groupJID = null
        localMessage.isGroupMessage = false
        localMessage.isMultiMessage = false
        // Only the two text-with-media types have their content passed through removeTitle, and
        // every other type keeps its content as decoded.
        if (localMessage.type == MessageType.VIDEO_WITH_TEXT || localMessage.type == MessageType.IMAGE_WITH_TEXT) {
            localMessage.content = localMessage.content.removeTitle()
        }
        presenter.setWindowBackground(window)
        setContentView(R.layout.single_assistant_message)
        showBackButton()
        presenter.onViewCreated()
        // The list and the picker are built after setContentView because both look up views from
        // this layout.
        setMessageList()
        showAssistantDialog()
    }

    override fun onMessageSended() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun setFriendUser(friendUser: FriendUser) {
        // The title is the send_to text followed directly by the contact name for the friend's
        // jid.
        showTitle(getString(R.string.send_to) + getContactName(this, friendUser.jid))
    }

    override fun setFetchedConversation(conversation: Conversation) {
        showTitle(conversation.name(this))
    }

    private fun setMessageList() {
        val payloadAsistant = ChatPayload(this)
        // The adapter gets the signed-in user's jid so it can tell the user's own messages from
        // others.
        adapter = AdapterBuilder.build(AuthManager.getJid(this), payloadAsistant, this)
        findViewById<MessagesList>(R.id.messagesList).setAdapter(adapter)
        // ChatKit's false argument adds the only item without scrolling the list.
        adapter.addToStart(
            LocalMessageUi(localMessage),
            false
        )
    }

    override fun getConversationId(): String {
        return conversation_id
    }

    private fun showAssistantDialog() {
        // In the display listener, the sheet's title is hidden and its OK button becomes a green
        // Send button with a send icon on its left. The sheet height is keyboard_height plus a
        // tenth of the screen height, for example 300 px plus 2000 / 10 gives 500 px.
        assistantDialog = SingleDateAndTimePickerDialog.Builder(this)
            .bottomSheet()
            .curved()
            .displayListener {
                (it.parent as LinearLayout).apply {
                    // Swallows clicks on the sheet container
                    (parent as FrameLayout).setOnClickListener { }
                    // INVISIBLE keeps the title's space in the layout, so the sheet's height and
                    // layout stay the same.
                    findViewById<View>(R.id.sheetTitle).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.buttonOk).apply {
                        setText(R.string.send)
                        setTextColor(this@SingleAssistantMessageActivity.resources.getColor(R.color.bowerGreen))

                        setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(
                                this@SingleAssistantMessageActivity,
                                R.drawable.ic_send_black_24dp
                            ), null, null, null
                        )
                    }
                }
            }
            .title("")
            .listener {
                // The chosen Date goes straight to the presenter together with the prepared
                // localMessage.
                sendAssistantMessage(it)
            }
            .mainColor(resources.getColor(R.color.black))
            .displayAmPm(false)
            .minutesStep(1)
            .mustBeOnFuture()
            .bottomSheetHeight(
                resources.getDimensionPixelSize(R.dimen.keyboard_height) + (ScreenWidthHelper.getHeight(
                    this
                ) / 10)
            )
            .build()

        assistantDialog.display(true)
    }

    private fun sendAssistantMessage(it: Date) {
        presenter.sendAssistantMessage(localMessage, it)
    }

    override fun onBackPressed() {
        // The picker is dismissed before the default back handling finishes the activity.
        assistantDialog.dismiss()
        super.onBackPressed()
    }

    override fun getDatabase(): BowerDatabase {
        return presenter.database
    }

    // Reads the adapter's private item list via reflection
    fun getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        // This reads ChatKit's private items field by name. The cast is unchecked, so a
        // differently named or typed field fails here at runtime.
        val field = MessagesListAdapter::class.java.getDeclaredField("items")
        field.isAccessible = true

        return field.get(adapter) as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    }

    /**
     * ChatItems gets its items from the adapter's internal list.
     */
    override fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        return getItemsFromAdapter(adapter)
    }

    override fun onClickForward(message: LocalMessage) {
        // Only this one message id is forwarded, and REPLY_ACTIVITY marks the result for
        // onActivityResult.
        startActivityForResult(
            ForwardActivity.getIntent(
                this,
                arrayListOf(message.id)
            ), REPLY_ACTIVITY
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REPLY_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // A missing extra throws at the !!. With two or more recipients the screen stays and
            // shows a success message. With exactly one, that chat opens and this screen finishes.
            // An empty list throws at get(0).
            var data = data?.getStringArrayListExtra("sended_users")!!
            if (data.size > 1) {
                showSuccess(getString(R.string.forward_success))
            } else {
                startActivity(ChatActivity.getIntent(this, data.get(0)))
                finish()
            }
        }
    }

    /**
     * This request code only has to match between startActivityForResult and onActivityResult.
     */
    private val REPLY_ACTIVITY = 232
    /**
     * Editing is turned off on this screen, and the edit and reply-click callbacks below do
     * nothing.
     */
    override fun isEditEnabled(): Boolean {
        return false
    }

    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {

    }

    override fun repliedMessageClicked(messageId: String) {
    }
}
