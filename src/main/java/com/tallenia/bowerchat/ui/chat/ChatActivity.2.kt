package com.tallenia.bowerchat.ui.chat

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.google.gson.Gson
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.vanniktech.emoji.EmojiEditText
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.ui.chat.adapter.ScreenWidthHelper
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailActivity
import com.tallenia.bowerchat.ui.reminder.ReminderNotificationScheduleWorker
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import com.tallenia.bowerchat.widget.AttachmentPopup
import com.tallenia.bowerchat.widget.setSafeOnClickListener
import java.util.Date
import kotlinx.android.synthetic.main.activity_chat.*
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.greenrobot.eventbus.EventBus

class ChatActivity : BaseActivity<ChatPresenter>(), ChatView, AttachmentClickHelper.OnClickItem,
    AttachmentSelector.AttachmentListener, ChatItems
    , MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {

    companion object {
        private var chatId: String? = null
    }

    lateinit var attachmentSelector: AttachmentSelector


    lateinit var attachmentPopup: AttachmentPopup


    // Request code used to match the result from the conversation detail screen.
    private val CONVERSATION_DETAIL = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EventBus.getDefault().register(this)

        val window = window
        presenter.setWindowBackground(window)

        setContentView(R.layout.activity_chat)

        initAdapter()
        presenter.onViewCreated()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Stored in the companion, so it is shared by every instance of this screen; the most
        // recently created chat overwrites it.
        chatId = conversationId

        attachmentSelector = AttachmentSelector(this, this)

        dateText = findViewById(R.id.messageText)

        recordingView.setRecordingListener(presenter)
        recordingView.sendView.setSafeOnClickListener {
            // One send button serves both paths: while a message is being edited it submits the
            // edit instead of a new message, and the input is cleared either way.
            if (editingMessage != null) {
                sendEditMessage()
                recordingView.messageView.setText("")

            } else {
                sendMessage()
                recordingView.messageView.setText("")
            }

        }




        attachmentPopup = AttachmentPopup(root, this)
        attachmentPopup.animationStyle = R.style.popup_window_animation

        presenter.setAttachmentPopup(
            attachmentPopup,
            recordingView.attachmentView,
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage)
        )


        recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).setOnClickListener {
            attachmentPopup.dismiss()
        }






        recordingView.findViewById<View>(R.id.camera_attachment).setSafeOnClickListener {
            //dismiss the keyboard.
            hideKeyboard()
            attachmentSelector.select(AttachmentClickHelper.AttachmentItem.CAMERA)
        }



        recordingView.findViewById<View>(R.id.send_assistant).setSafeOnClickListener {
            // Scheduled sending with the assistant is ignored while a message is being edited.
            if (editingMessage == null) {
                sendWithAssistant()
            }
        }

        val view = attachmentPopup.contentView

        AttachmentClickHelper(this, view, this)

        back.setOnClickListener {
            onBackPressed()
        }

        scrollBottom.setOnClickListener {
            scrollBottom()
        }

        title_container.setSafeOnClickListener {
            startActivityForResult(
                ConversationDetailActivity.getIntent(
                    this,
                    conversationId
                ), CONVERSATION_DETAIL
            )
        }

        setSelectionClickListeners()

        setKeyboardListener()


    }

    var assistantDialog : SingleDateAndTimePickerDialog? = null
    var reminderDialog : SingleDateAndTimePickerDialog? = null

    private fun setKeyboardListener() {

        // Hiding the keyboard also closes any open date picker, since the picker's bottom sheet is
        // sized to sit in the keyboard's space.
        KeyboardVisibilityEvent.setEventListener(
            this,
            KeyboardVisibilityEventListener { isOpen ->
                if (!isOpen) {
                    if (assistantDialog != null && assistantDialog!!.isDisplaying)
                        assistantDialog?.dismiss()
                    if (reminderDialog != null && reminderDialog!!.isDisplaying)
                        reminderDialog?.dismiss()
                }
            }
        )
    }


    private var dateText: TextView? = null
    private fun sendWithAssistant(){
        // The premium check comes before the network check, so a user without premium sees the
        // purchase dialog even when offline.
        if (!AuthManager.getIsPremium(this)) {
            showBuyAssistantDialog()
        } else if (!isNetworkAvailable(this)) {
            showError(getString(R.string.network_not_available))
        } else {
            // The sheet height is the keyboard height plus a tenth of the screen height, for
            // example 300 px + 2000 / 10 = 500 px. Only future times can be picked, in one-minute
            // steps on a 24-hour clock.
            assistantDialog = SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .curved()
                .displayListener(SendWithAssistantDisplayListener(this))
                .title("")
                .listener { date ->
                    sendAssistantMessage(date)
                }
                .mainColor(resources.getColor(R.color.black))
                .displayAmPm(false)
                .minutesStep(1)
                .mustBeOnFuture()
                .bottomSheetHeight(resources.getDimensionPixelSize(R.dimen.keyboard_height) + ScreenWidthHelper.getHeight(this)/10)
                .build()

           assistantDialog ?. display(false)
        }
    }

    private fun prepareReminder(messageToBeReminded: LocalMessage){
        if (!AuthManager.getIsPremiumReminder(this)) {
            showBuyReminderDialog()
        } else {
            reminderDialog = SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .curved()
                .displayListener(PrepareReminderDisplayListener(this))
                .title("")
                .listener { date ->
                    setReminder(date, messageToBeReminded)
                }
                .mainColor(resources.getColor(R.color.black))
                .displayAmPm(false)
                .minutesStep(1)
                .mustBeOnFuture()
                .bottomSheetHeight(resources.getDimensionPixelSize(R.dimen.keyboard_height) + ScreenWidthHelper.getHeight(this)/10)
                .build()

            reminderDialog ?. display(false)
        }
    }

    private fun setReminder(date: Date?, messageToBeReminded: LocalMessage) {

        // A null date schedules nothing.
        date?.let {

            // The worker reads these keys: the action name, the whole message as Gson JSON, and
            // the time in epoch milliseconds as a string.
            val data = Data.Builder().run {
                putString("ACTION", ReminderNotificationScheduleWorker.Action.INIT_SCHEDULE.name)
                putString("LOCAL_MESSAGE", Gson().toJson(messageToBeReminded))
                putString("SCHEDULE_TIME", date.time.toString())
                build()
            }

            val workRequest = OneTimeWorkRequestBuilder<ReminderNotificationScheduleWorker>()
                .setInputData(data)
                .build()

            WorkManager.getInstance(this).enqueue(workRequest)
            // The observer is bound to this activity's lifecycle, so it stops receiving updates
            // once the activity is destroyed.
            WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(workRequest.id).observe(this, SetReminderObserver(this, messageToBeReminded))

        }


    }

    override fun onBackPressed() {
        // A draft is saved only for a new, non-empty message; text typed while editing an existing
        // message is not kept as a draft.
        if (editingMessage == null) {
            if (recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).text.toString().isNotEmpty()) {
                presenter.saveLastComposingMessage(
                    conversationId,
                    recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).text.toString()
                )
            }
        }

        super.onBackPressed()
    }

    override fun setComposingMessage(composing: String?) {
        // Posted to the view's queue so the text is set after pending layout work, and the cursor
        // is placed after the last character.
        recordingView.post {
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).setText(composing)
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).setSelection(
                recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).text!!.length
            )
        }
    }

    private var messageBeingReplied: LocalMessage? = null

    override fun getMessageBeingRepliedId(): String? {
        return messageBeingReplied?.id
    }

    override fun resetMessageBeingReplied() {
        messageBeingReplied = null
        // Hides the reply preview together with clearing the replied-to message, so the two stay
        // in step.
        recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
    }

    override fun finish() {
        // Runs on every path that closes the screen, not just the back button, so unread messages
        // are reported as seen before leaving.
        presenter.sendSeenUnreadMessages()
        super.finish()
    }
}
