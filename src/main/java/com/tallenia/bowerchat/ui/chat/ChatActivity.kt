/*
 * Runs one conversation screen. The activity reads the conversation id from its intent, hands data
 * work to ChatPresenter, and shows the results in a ChatKit message list whose adapter comes from
 * the presenter. Updates arrive two ways. The presenter calls back through the ChatView methods,
 * which mostly wrap their view work in runOnUiThread; EventBus delivers events for new, updated or
 * deleted messages, presence, typing and group changes. User actions such as typing, swiping a
 * row, selecting rows, picking attachments and scheduling messages or reminders become presenter
 * calls, and the shared fields messageBeingReplied and editingMessage decide what a send means.
 * Top-level helpers at the end convert adapter wrapper lists and build short comma-separated name
 * strings.
 */
package com.tallenia.bowerchat.ui.chat

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils as TextDateUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.google.gson.Gson
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.ComposingEvent
import com.tallenia.bowerchat.events.DeleteConversationEvent
import com.tallenia.bowerchat.events.DownloadImageFileEvent
import com.tallenia.bowerchat.events.DownloadVideoFileEvent
import com.tallenia.bowerchat.events.MessageDeleteEvent
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewConversationEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.events.RemovedGroupEvent
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.events.UserOnlineEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalGroupSubMessage
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.FileDownloader
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.service.CustomNotificationHelper
import com.tallenia.bowerchat.service.NotificationStackHelper
import com.tallenia.bowerchat.ui.chat.adapter.ChatAdapter
import com.tallenia.bowerchat.ui.chat.adapter.NewMessagesIncomingHolder
import com.tallenia.bowerchat.ui.chat.adapter.NewMessagesOutcomingHolder
import com.tallenia.bowerchat.ui.chat.adapter.ScreenWidthHelper
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.ui.chat.adapter.getFormattedForChatText
import com.tallenia.bowerchat.ui.chat.adapter.getMimeType
import com.tallenia.bowerchat.ui.chat.adapter.group_notification.IncomingGroupNotificationHolder
import com.tallenia.bowerchat.ui.chat.adapter.group_notification.OutcomingGroupNotificationHolder
import com.tallenia.bowerchat.ui.chat.adapter.openFile
import com.tallenia.bowerchat.ui.chat.adapter.text.OutcomingTextViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.toJson
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailActivity
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.ui.fullscreen_media.FullscreenMediaActivity
import com.tallenia.bowerchat.ui.message_info.MessageInfoActivity
import com.tallenia.bowerchat.ui.reminder.ReminderNotificationScheduleWorker
import com.tallenia.bowerchat.ui.send_asistant_message.SendAssistantActivity
import com.tallenia.bowerchat.utils.AudioFile
import com.tallenia.bowerchat.utils.ColorUtils
import com.tallenia.bowerchat.utils.DateUtils
import com.tallenia.bowerchat.utils.DocumentUtils
import com.tallenia.bowerchat.utils.isVideoFile
import com.tallenia.bowerchat.widget.AttachmentClickHelper
import com.tallenia.bowerchat.widget.AttachmentPopup
import com.tallenia.bowerchat.widget.AudioRecordView
import com.tallenia.bowerchat.widget.RoundLetterView
import com.tallenia.bowerchat.widget.setSafeOnClickListener
import com.vanniktech.emoji.EmojiEditText
import de.hdodenhof.circleimageview.CircleImageView
import es.dmoral.toasty.Toasty
import java.io.File
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * The implemented interfaces are the callbacks through which the presenter, the attachment widgets
 * and the message list reach this screen. The presenter is built by instantiatePresenter and used
 * everywhere as presenter.
 */
class ChatActivity : BaseActivity<ChatPresenter>(), ChatView, AttachmentClickHelper.OnClickItem,
    AttachmentSelector.AttachmentListener, ChatItems, MessagesListAdapter.OnMessageClickListener<LocalMessageUi> {

    /**
     * These are request codes for startActivityForResult, and onActivityResult branches on them.
     * REPLY_ACTIVITY is used for both forward paths (the forward click and the selection toolbar).
     * CONVERSATION_DETAIL is used for the title tap and the view-contact menu item.
     */
    private val REPLY_ACTIVITY: Int = 123
    private val CONVERSATION_DETAIL: Int = 12

    lateinit var attachmentPopup: AttachmentPopup

    lateinit var attachmentSelector: AttachmentSelector

    /**
     * Built on first use by getChatPayload and reused for the rest of the activity's life.
     */
    var chatPayloadInstance : ChatPayload? = null
    /**
     * Both pickers are kept in fields so that the keyboard listener can dismiss whichever one is
     * still displayed when the keyboard closes.
     */
    var assistantDialog: SingleDateAndTimePickerDialog? = null
    var reminderDialog: SingleDateAndTimePickerDialog? = null
    var adapter: MessagesListAdapter<LocalMessageUi>? = null
    var user: FriendUser? = null
    /**
     * Non-null while the input box is editing an existing message. In that state the send button
     * calls sendEditMessage instead of sendMessage, onBackPressed skips saving the draft, and the
     * assistant button does nothing.
     */
    var editingMessage: LocalMessage? = null
    /**
     * Set by setFetchedConversation and null until then. While it is null, group menu entries keep
     * their resource defaults and the group or channel profile getters return null.
     */
    var conversation: Conversation? = null
    /**
     * This is the date header text, rewritten by bottomScrollListener while the list scrolls.
     */
    var dateText: TextView? = null
    val TAG = "ChatActivity"
    /**
     * Written by onUserOnlineChangedEvent for every event that reaches its end, whether or not the
     * event's jid matched this conversation.
     */
    private var lastOnlineStatus: Boolean? = null
    /**
     * Volatile because it is read and written on the threads that playNotificationSound starts,
     * not on the main thread.
     */
    @Volatile
    private var isSoundPlaying: Boolean = false
    /**
     * Wall-clock time in milliseconds at which the last notification sound was started.
     */
    private var lastPlayedTime: Long = 0
    override fun instantiatePresenter(): ChatPresenter = ChatPresenter(this)


    /**
     * The super<ChatItems> qualifier selects the default body declared in the ChatItems interface,
     * so favourite mode is whatever that default returns for this screen.
     */
    override fun isFavoriteMode(): Boolean {
        return super<ChatItems>.isFavoriteMode()
    }

    override fun isChannel(): Boolean {
        return getConversationId().endsWith("@channel")
    }

    /**
     * Runs on the shared AsyncTask thread pool so the notification helper's work stays off the
     * main thread. onResume calls it each time the screen comes back.
     */
    private fun readNotificationMessages() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(object : Runnable {
            override fun run() {
                NotificationStackHelper.readMessagesByChat(getConversationId(), this@ChatActivity)
            }

        })
    }

    /**
     * Created while the activity is being constructed, which happens on the main thread, so it
     * posts to the main looper. It delays presence refreshes by one second.
     */
    var handler = Handler()
    /**
     * Holds new messages that arrived while BaseApplication was not in the foreground.
     * sendSeenBackgroundMessages sends seen receipts for them on resume and then clears the list.
     */
    private val backgroundMessages = ArrayList<LocalMessage>()
    /**
     * Maps a group member's id to whether that member is typing. Only onComposingEvent fills it,
     * and only for the open group. Entries are overwritten, never removed, so a member stays in
     * the map with false after they stop typing.
     */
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

                // Position 0 is the newest row, the one scrollBottom jumps to. Seeing it means the
                // list is at the bottom, so the jump button and the date header are hidden there.
                if (pastVisiblesItems == 0) {
                    scrollBottom.visibility = View.GONE
                    date_container.visibility = View.GONE
                } else {
                    scrollBottom.visibility = View.VISIBLE
                    date_container.visibility = View.VISIBLE
                }

                // In this list the last visible position is the row nearest the top of the screen.
                // Its wrapper is read from the adapter's own item list, which mixes Date header
                // items with LocalMessageUi items, so both cases give a date.
                val lastItem =
                    (messagesList.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                val lastItems: MessagesListAdapter<LocalMessageUi>.Wrapper<*> =
                    getItemsFromAdapter(adapter!!)[lastItem]

                // For a date header item the Date is formatted directly. For a message row its
                // createdAt date is formatted.
                if (lastItems.item is Date) {
                    dateText?.text = (lastItems.item as Date).getFormattedForChatText(resources)
                } else if (lastItems.item is LocalMessageUi) {
                    dateText?.text =
                        (lastItems.item as LocalMessageUi).createdAt.getFormattedForChatText(resources)
                }
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * The order matters. setContentView must run before initAdapter touches messagesList, and
     * initAdapter attaches the presenter's adapter before presenter.onViewCreated is called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity stays registered for its whole life, and onDestroy unregisters it. The
        // @Subscribe methods below receive the events.
        EventBus.getDefault().register(this)

        val window = window
        // The window background is set before the layout is inflated.
        presenter.setWindowBackground(window)

        setContentView(R.layout.activity_chat)

        initAdapter()
        presenter.onViewCreated()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Publishes the open conversation id in the companion's static chatId, which onDestroy
        // sets back to null.
        chatId = getConversationId()

        attachmentSelector = AttachmentSelector(this, this)

        dateText = findViewById(R.id.messageText)

        // The presenter receives the recording callbacks of the input bar.
        recordingView.setRecordingListener(presenter)
        // An edit in progress takes precedence over a new send. Both paths clear the input box
        // afterwards.
        recordingView.sendView.setSafeOnClickListener {
            if (editingMessage != null) {
                sendEditMessage()
                recordingView.messageView.setText("")

            } else {
                sendMessage()
                recordingView.messageView.setText("")
            }

        }




        // The popup is anchored to the root view. The presenter receives the popup together with
        // the attachment button and the message field.
        attachmentPopup = AttachmentPopup(root, this)
        attachmentPopup.animationStyle = R.style.popup_window_animation

        presenter.setAttachmentPopup(
            attachmentPopup,
            recordingView.attachmentView,
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage)
        )


        // Tapping into the text field closes the attachment popup if it is open.
        recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).setOnClickListener {
            attachmentPopup.dismiss()
        }






        // The keyboard is hidden before the selector opens the camera.
        recordingView.findViewById<View>(R.id.camera_attachment).setSafeOnClickListener {
            //dismiss the keyboard.
            hideKeyboard()
            attachmentSelector.select(AttachmentClickHelper.AttachmentItem.CAMERA)
        }



        // The assistant button is ignored while an edit is in progress, so an edited text cannot
        // be sent as a scheduled message.
        recordingView.findViewById<View>(R.id.send_assistant).setSafeOnClickListener {
            if (editingMessage == null) {
                sendWithAssistant()
            }
        }

        val view = attachmentPopup.contentView

        // The helper binds the item clicks inside the popup content and reports each pick back to
        // this activity through onClick.
        AttachmentClickHelper(this, view, this)

        back.setOnClickListener {
            onBackPressed()
        }

        scrollBottom.setOnClickListener {
            scrollBottom()
        }

        // Tapping the title opens the conversation details. The result comes back under
        // CONVERSATION_DETAIL, and a removal there closes this chat.
        title_container.setSafeOnClickListener {
            startActivityForResult(
                ConversationDetailActivity.getIntent(
                    this,
                    getConversationId()
                ), CONVERSATION_DETAIL
            )
        }

        // The selection toolbar buttons are wired once here. Their visibility is managed later by
        // onItemSelectedChanged.
        setSelectionClickListeners()

        setKeyboardListener()


    }


    /**
     * When the soft keyboard closes, any assistant or reminder picker that is still displayed is
     * dismissed. Both pickers take their sheet height from the keyboard height dimension.
     */
    private fun setKeyboardListener() {

        KeyboardVisibilityEvent.setEventListener(
            this,
            object : KeyboardVisibilityEventListener { override fun onVisibilityChanged(isOpen: Boolean) {
                if (!isOpen) {
                    if (assistantDialog != null && assistantDialog!!.isDisplaying)
                        assistantDialog?.dismiss()
                    if (reminderDialog != null && reminderDialog!!.isDisplaying)
                        reminderDialog?.dismiss()
                }
            } }
        )
    }


    /**
     * The checks run in order: premium status, then network, then the picker. The picker allows
     * only future times with a one-minute step. The chosen date goes to sendAssistantMessage,
     * which reads the text box at that moment, so text typed while the picker was open is
     * included.
     */
    private fun sendWithAssistant(){
        if (!AuthManager.getIsPremium(this)) {
            showBuyAssistantDialog()
        } else if (!isNetworkAvailable(this)) {
            showError(getString(R.string.network_not_available))
        } else {
            // The sheet height is the keyboard height dimension plus a tenth of
            // ScreenWidthHelper.getHeight, using integer division. For example, 800 plus 2340/10
            // gives 1034 pixels.
            assistantDialog = SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .curved()
                .displayListener(AssistantPickerDisplayListener(this))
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

    /**
     * Uses the same picker setup as sendWithAssistant, but it is gated only by the reminder
     * premium flag and has no network check. The message captured here, when the picker opens, is
     * the one the chosen date is applied to.
     */
    private fun prepareReminder(messageToBeReminded: LocalMessage){
        if (!AuthManager.getIsPremiumReminder(this)) {
            showBuyReminderDialog()
        } else {
            reminderDialog = SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .curved()
                .displayListener(ReminderPickerDisplayListener(this))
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

    /**
     * A null date does nothing. Otherwise a one-time worker is queued with three strings: the
     * action name, the message serialized by Gson, and the schedule time as epoch milliseconds in
     * decimal. WorkManager input Data holds only primitives, strings and their arrays, which is
     * why the message travels as JSON.
     */
    private fun setReminder(date: Date?, messageToBeReminded: LocalMessage) {

        date?.let {

            val data = Data.Builder().run {
                putString("ACTION", ReminderNotificationScheduleWorker.Action.INIT_SCHEDULE.name)
                putString("LOCAL_MESSAGE", Gson().toJson(messageToBeReminded))
                putString("SCHEDULE_TIME", date.time.toString())
                build()
            }

            val workRequest = OneTimeWorkRequestBuilder<ReminderNotificationScheduleWorker>()
                .setInputData(data)
                .build()

            // The work's LiveData is observed with this activity as lifecycle owner.
            // ReminderWorkObserver therefore gets updates only while the activity is at least
            // started, and the observer is removed when the activity is destroyed.
            WorkManager.getInstance(this).enqueue(workRequest)
            WorkManager.getInstance(this)
                .getWorkInfoByIdLiveData(workRequest.id).observe(this, ReminderWorkObserver(this, messageToBeReminded))

        }


    }

    /**
     * A non-empty draft is saved as the conversation's last composing message, but only when no
     * edit is in progress, so edit text never replaces a saved draft. The normal back handling
     * then runs.
     */
    override fun onBackPressed() {
        if (editingMessage == null) {
            if (recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).text.toString().isNotEmpty()) {
                presenter.saveLastComposingMessage(
                    getConversationId(),
                    recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).text.toString()
                )
            }
        }

        super.onBackPressed()
    }

    /**
     * Posted to the view's queue so the text is set on the main thread. The cursor is then placed
     * at the end of the restored draft.
     */
    override fun setComposingMessage(composing: String) {
        recordingView.post {
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).setText(composing)
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).setSelection(
                recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).text!!.length
            )
        }
    }


    /**
     * Returns null when no reply target is set.
     */
    override fun getMessageBeingRepliedId(): String? {
        return messageBeingReplied?.id
    }

    /**
     * Clears the reply target and hides the reply preview in the input bar.
     */
    override fun resetMessageBeingReplied() {
        messageBeingReplied = null
        recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
    }

    /**
     * Seen receipts for unread messages are sent before every finish, including the finishes
     * triggered by deleted-conversation events and activity results.
     */
    override fun finish() {
        presenter.sendSeenUnreadMessages()
        super.finish()
    }


    /**
     * Requires a non-null editingMessage, because the !! throws otherwise; the send button only
     * calls this when one is set. It sends the edited text, clears the edit state and clears the
     * editing id kept in OutcomingTextViewHolder.
     */
    private fun sendEditMessage() {

        val editText = findViewById<AudioRecordView>(R.id.recordingView).messageView.text.toString()
        presenter.editMessage(editText, editingMessage!!)
        editingMessage = null
        OutcomingTextViewHolder.setEditingMessaageId("")
    }



    /**
     * May be called from any thread. The view work is done by UnknownContactUpdater on the UI
     * thread.
     */
    override fun setUserIsUnknown(hasRecord: Boolean) {
        runOnUiThread(UnknownContactUpdater(this, hasRecord))
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Returns at once after the activity is destroyed. The member lookup runs synchronously on the
     * calling thread, and only the view changes are posted to the UI thread.
     */
    override fun setFetchedConversation(conversation: Conversation) {
        if (isDestroyed) {
            return
        }

        this.conversation = conversation
        val users = conversation.getUsersSync(presenter.database.userDao())

        runOnUiThread(object : Runnable {
            override fun run() {
                // A channel shows a bundled asset image, the member names trimmed by
                // toContactNamesString, and no online dot.
                if (isChannel()) {
                    findViewById<TextView>(R.id.title_name).text = conversation.name(this@ChatActivity)
                    findViewById<TextView>(R.id.subtitle_name).text = users.toContactNamesString(this@ChatActivity)
                    Glide.with(this@ChatActivity)
                        .load("file:///android_asset/images/announce.png")
                        .into(findViewById<CircleImageView>(R.id.profile_image))
                    findViewById<CircleImageView>(R.id.is_online).visibility = View.GONE
                }
                // A group shows its own picture, with the group icon as placeholder, and a
                // tap-for-info subtitle.
                if (isGroup()) {
                    findViewById<TextView>(R.id.title_name).text = conversation.name(this@ChatActivity)
                    findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.tap_to_group_info)
                    Glide.with(this@ChatActivity)
                        .load(conversation.groupPicture)
                        .placeholder(R.drawable.group_icon).into(findViewById<CircleImageView>(R.id.profile_image))
                    findViewById<CircleImageView>(R.id.is_online).visibility = View.GONE

                    // If the user's own jid is no longer among the members, the input bar is
                    // replaced by the unused_group panel and the title tap is replaced with a
                    // listener that does nothing.
                    if (!conversation.getUsers().contains(AuthManager.getJid(this@ChatActivity))) {
                        findViewById<AudioRecordView>(R.id.recordingView).visibility = View.GONE
                        findViewById<FrameLayout>(R.id.unused_group).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.title_container).setOnClickListener(NoOpClickListener)

                    } else {
                        findViewById<AudioRecordView>(R.id.recordingView).visibility = View.VISIBLE
                        findViewById<FrameLayout>(R.id.unused_group).visibility = View.GONE
                    }
                    // Causes onCreateOptionsMenu to run again, which hides or shows the assistant
                    // and contact entries based on the same membership check.
                    supportInvalidateOptionsMenu()
                }
            }
        })
    }

    /**
     * Closes the screen only when the deleted conversation is the one shown here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletedConversation(event: DeleteConversationEvent) {
        if (event.conversation.id == getConversationId()) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletedMessage(event: MessageDeleteEvent) {
        deleteMessage(event.localMessage)
    }

    /**
     * Hides the progress bar that onClickBlockMenu showed, then refreshes the menu title, the
     * presence line and the friend header after a block or unblock.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserBlockedUpdateEvent(event: UserBlockedUpdateEvent) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        updateMenu()
        presenter.updateOnlineStatus()
        presenter.setFriendToView()
    }

    /**
     * May be called from any thread. The adapter removal is posted to the UI thread.
     */
    override fun deleteMessage(localMessage: LocalMessage) {
        runOnUiThread(object : Runnable {
            override fun run() {
                adapter?.deleteById(localMessage.id)
            }
        })
    }

    /**
     * The block item is hidden for channels and groups. For one-to-one chats refreshBlockMenuItem
     * sets its title.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat_menu, menu)
        val blockMenu = menu.findItem(R.id.block)
        if (isChannel() || isGroup()) {
            blockMenu.isVisible = false
        } else {
            blockMenu.isVisible = true
            refreshBlockMenuItem(blockMenu)
        }
        // Group entries depend on the conversation field. Before setFetchedConversation has stored
        // it, these items keep the visibility given in the menu resource.
        if (isGroup()) {
            val conversation = this.conversation
            if (conversation != null) {
                // Members who left the group lose the assistant and contact entries
                if (!conversation.getUsers().contains(AuthManager.getJid(this))) {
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

    @Synchronized
    fun playNotificationSound(message: LocalMessage) {
        Thread (object : Runnable{
            override fun run() {
                // Skips when another call is between its checks and the start of playback, when
                // the id is already in the shared playedMessages set, or when the sender is muted.
                if (isSoundPlaying) return

                if (playedMessages.contains(message.id)) {
                    Log.d("PlaySound","played before = " + message.content)
                    return
                }

                if (CustomNotificationHelper.isMuted(message.fromId)) return

                isSoundPlaying = true

                // Messages whose sender is the user's own jid use the outgoing sound. Every other
                // message uses the incoming sound.
                val isIncoming = message.fromId != AuthManager.getJid(this@ChatActivity)
                val mediaPlayer = MediaPlayer.create(
                    this@ChatActivity, if (isIncoming)
                        R.raw.incoming_message else R.raw.outgoing_message
                )
                // The id is recorded in the companion set, so a later event for the same message
                // id, even in a new ChatActivity instance, plays nothing.
                playedMessages.add(message.id)
                // The player releases itself when playback completes, so no reference to it is
                // kept.
                mediaPlayer.setOnCompletionListener { it.release() }
                mediaPlayer.start() // no need to call prepare(); create() does that for you

                Log.d("PlaySound","message content " + message.content)

                lastPlayedTime = System.currentTimeMillis()
                isSoundPlaying = false
            }
        }).start()

    }


    /**
     * Shows the progress bar, then toggles the block state on the thread pool. The progress bar is
     * hidden again only by onUserBlockedUpdateEvent.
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
     * presenter.isOpponentBlocked is called on the caller's thread, and only the title change is
     * posted to the UI thread.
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

    /**
     * Each item id is tested separately. The call always falls through to the superclass, whose
     * result is returned, including for the items handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.view_contact) {
            this.startActivityForResult(
                ConversationDetailActivity.getIntent(this, getConversationId()), CONVERSATION_DETAIL)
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
        return super.onOptionsItemSelected(item)
    }


    /**
     * Only a positive button is set, so cancelling happens by back or by touching outside. On yes
     * the adapter is emptied immediately and the presenter removes the stored messages of this
     * conversation.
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



    /**
     * Without premium a purchase dialog is shown. With premium but no network only an error is
     * shown. Otherwise the assistant screen opens for this conversation.
     */
    private fun onClickAssistant() {
        val isAssistantPro = AuthManager.getIsPremium(this)
        if (isAssistantPro) {
            if (isNetworkAvailable(this)) {
                val intent = SendAssistantActivity.getIntent(this, getConversationId())
                startActivity(intent)
            } else {
                val networkNoAvailable = getString(R.string.network_not_available)
                showError(networkNoAvailable)
            }
        } else {
            showBuyAssistantDialog()
        }
    }


    /**
     * Position 0 holds the newest message, so this jumps to the bottom of the chat.
     */
    override fun scrollBottom() {
        findViewById<MessagesList>(R.id.messagesList).scrollToPosition(0)
    }

    /**
     * Callable from any thread, because the dialog is shown through runOnUiThread.
     */
    override fun showInviteDialog() {
        runOnUiThread(InviteDialogRunnable(this))
    }

    /**
     * Marks the notification entries for this chat as read, resumes the presenter, then sends seen
     * receipts for the messages buffered while in the background.
     */
    override fun onResume() {
        super.onResume()
        readNotificationMessages()
        presenter.onResume()
        sendSeenBackgroundMessages()
    }
    /**
     * Each buffered message gets one seen receipt, and the buffer is emptied afterwards.
     */
    fun sendSeenBackgroundMessages() {
        for (message in backgroundMessages) {
            this.presenter.sendSeenMessage(message)
        }
        backgroundMessages.clear()
    }

    /**
     * Stops the composing state, flushes audio players and the text holders' shared state, then
     * pauses the presenter.
     */
    override fun onPause() {
        super.onPause()
        presenter.onComposing(false)
        AudioFile.flushPlayers(null)
        OutcomingTextViewHolder.flush()
        presenter.onPause()
    }

    /**
     * Blank text, meaning empty or only whitespace, sends nothing but still clears the input.
     */
    fun sendMessage() {

        var message = findViewById<AudioRecordView>(R.id.recordingView).messageView.text.toString()

        if (message.isBlank()) {
            // do nothing
        } else {
            // URLUtil.isValidUrl checks only for a known scheme prefix. Text that starts with http
            // or https is sent as LINK even if words follow, while a link in the middle of a
            // sentence goes as TEXT.
            if (URLUtil.isValidUrl(message)) {
                presenter.sendMessage(message, getConversationId(), MessageType.LINK, messageBeingReplied)
            } else {
                presenter.sendMessage(message, getConversationId(), MessageType.TEXT, messageBeingReplied)
            }
            // The reply target is used by this send and then cleared, together with its preview.
            messageBeingReplied = null
            findViewById<AudioRecordView>(R.id.recordingView).findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        }

        findViewById<AudioRecordView>(R.id.recordingView).messageView.setText("")
    }

    /**
     * Reads the input at the moment the picker returns. On success the input and the reply preview
     * are cleared. Without network both are kept and only an error is shown.
     */
    fun sendAssistantMessage(date: Date) {
        val isNetworkAvailable = isNetworkAvailable(this)
        if (isNetworkAvailable) {
            val message = findViewById<AudioRecordView>(R.id.recordingView).messageView.text.toString()
            presenter.sendAssistantMessage(message, getConversationId(), MessageType.TEXT, date,
                messageBeingReplied)
            findViewById<AudioRecordView>(R.id.recordingView).messageView.setText("")
            messageBeingReplied = null
            findViewById<AudioRecordView>(R.id.recordingView).findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        } else {
            val networkNoAvailable = getString(R.string.network_not_available)
            showError(networkNoAvailable)
        }
    }


    /**
     * The cast throws when the extra is missing, so the activity must be started with an intent
     * carrying conversation_id, as the companion getIntent helpers build.
     */
    override fun getConversationId(): String {
        return intent.getStringExtra("conversation_id") as String
    }

    /**
     * Null unless the activity was started through the three-argument getIntent.
     */
    override fun getFocusRequestedMessageId(): String? {
        return intent.getStringExtra("focus_message_id")
    }

    /**
     * Change animations are turned off so adapter updates do not cross-fade rows. addMessage calls
     * this, replacing the null animator that initAdapter sets.
     */
    private fun setAnimator() {
        val animator = DefaultItemAnimator()
        animator.supportsChangeAnimations = false
        messagesList.itemAnimator = animator
    }

    /**
     * True for a message timestamped after now but not on today's calendar day in the device time
     * zone, for example one scheduled for tomorrow. addMessage only shows a toast for such
     * messages.
     */
    fun isNotTodayAssistantMessaages(localMessageUi: LocalMessageUi) =
        localMessageUi.localMessage.messageTimeStamp > XmppPacketBuilder.getTimestampLong() && !TextDateUtils.isToday(
            localMessageUi.localMessage.messageTimeStamp
        )

    /**
     * Adds a page of messages, then redraws the whole list. When the intent named a focus message,
     * a flash is attempted after every page, whether or not that page contains the message.
     */
    override fun addToEnd(uiMessages: List<LocalMessageUi>, reverse: Boolean) {
        runOnUiThread {
            try {
                adapter?.addToEnd(uiMessages, reverse)
                adapter?.notifyDataSetChanged()
                // Focus mesajı varsa, mesajlar yüklendikten sonra flash başlat
                val focusId = getFocusRequestedMessageId()
                if (focusId != null) {
                    flashForegroundMessage(focusId)
                }
            } catch (ex: Exception) {
                // Sessizce yok say
            }
        }
    }

    /**
     * Runs only while no adapter is held. The repeated calls from addMessage therefore never add
     * the scroll listener or the swipe helper twice.
     */
    private fun initAdapter() {
        if (adapter == null) {
            adapter = presenter.getAdapter()
            adapter?.setOnMessageClickListener(this)
            messagesList.setAdapter(adapter)
            // The list starts with no item animator. setAnimator installs one on the first
            // addMessage.
            messagesList.itemAnimator = null
            messagesList.addOnScrollListener(bottomScrollListener)

            // Sağa kaydırınca mesaja yanıt verilir
            val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int {
                    // Rows without an adapter position, rows of view type 130, and
                    // group-notification or new-messages holders return 0 and cannot be swiped.
                    // All other rows get the right-swipe flag from SimpleCallback.
                    return if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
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
                    return false
                }

                // Left empty because the reply starts in onChildDraw during the drag, not when a
                // swipe completes.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                }

                // While dX is 200 pixels or less, the row follows the finger through the default
                // drawing. Past 200 the default drawing is skipped, the row's message becomes the
                // reply target and triggerReply shows the reply bar. This repeats on every draw
                // call while dX stays above 200.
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
                        // Date header rows have no message, so they leave the previous reply
                        // target in place.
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

            // Attaching the helper is what makes the swipe callbacks above take effect on
            // messagesList.
            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(messagesList)
        }
    }

    /**
     * May be called from any thread. The row is replaced in the adapter on the UI thread.
     */
    override fun updateMessage(it: LocalMessage) {
        runOnUiThread {
            adapter?.update(LocalMessageUi(it))
        }
    }

    /**
     * The whole body runs on the UI thread, and calls that arrive after destroy are ignored.
     */
    override fun setFriendUser(friendUser: FriendUser) = runOnUiThread {
        if(!isDestroyed){
            user = friendUser
            findViewById<TextView>(R.id.title_name).text =
                getContactName(this, friendUser.phoneNumber)

            // When BlockingHelper.checkIGotAlreadyBlocked returns true for this conversation, the
            // placeholder is shown instead of the friend's picture.
            if (BlockingHelper.checkIGotAlreadyBlocked(getConversationId())
            ) updateProfilePhoto(null) else updateProfilePhoto(friendUser)
        }
    }

    /**
     * A null friend shows only the placeholder. Otherwise the friend's picture loads, and the
     * placeholder is shown while loading and on error.
     */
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

    /**
     * Each call sets the animator, sends a seen receipt and makes sure the adapter exists before
     * inserting anything.
     */
    override fun addMessage(localMessageUi: LocalMessageUi){
        runOnUiThread {
            setAnimator()
            presenter.sendSeenMessage(localMessageUi.localMessage)
            initAdapter()
            // A scheduled message for a later day only produces a toast. A scheduled message for
            // today and every normal message are upserted at the start of the list.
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
            // Then every listed message timestamped later today is moved to the start, in
            // ascending time order. For example, with 18:00 and 20:00 scheduled, 18:00 moves first
            // and 20:00 second, so 20:00 ends at position 0.
            val localMessageUiList = getItems().toLocalMessageUiList().filter {
                it.localMessage.messageTimeStamp > XmppPacketBuilder.getTimestampLong() && TextDateUtils.isToday(
                    it.localMessage.messageTimeStamp
                )
            }.sortedBy { it.localMessage.messageTimeStamp }
            localMessageUiList.forEach {
                adapter?.updateAndMoveToStart(it)
            }
            // The cast requires the presenter's adapter to be a ChatAdapter. Date headers are
            // rebuilt only when something was moved.
            if (localMessageUiList.isNotEmpty()) {
                (adapter as ChatAdapter).refreshDates()
            }
        }
    }

    /**
     * Hands the popup pick to the selector, then hides the keyboard.
     */
    override fun onClick(item: AttachmentClickHelper.AttachmentItem) {
        attachmentSelector.select(item)
        hideKeyboard()
    }

    /**
     * In every branch the reply target is passed on and then cleared, and the reply preview is
     * hidden.
     */
    override fun onAttachmentSelected(attachment: AttachmentSelector.Attachment) {
        // A scheduled send goes through the server, so like sendAssistantMessage it needs the network.
        if (attachment.isScheduled && !isNetworkAvailable(this)) {
            showError(getString(R.string.network_not_available))
            return
        }
        // Gallery picks are split by isVideoFile: a video first shows an upload notice and goes to
        // sendVideo, anything else goes to sendImage. Both receive the caption and the chosen send
        // time.
        if (attachment.attachmentItem == AttachmentClickHelper.AttachmentItem.GALLERY) {
            val file = File(attachment.data)
            // The senders take a time after now as scheduled, so only a scheduled item keeps its own
            val sentTime = if (attachment.isScheduled) attachment.sentTime else XmppPacketBuilder.getTimestampLong()
            if (file.isVideoFile(this)) {
                Toasty.info(this, getString(R.string.video_upload_will_start), Toast.LENGTH_LONG).show()
                presenter.sendVideo(file, attachment.title, sentTime, messageBeingReplied)
            } else {
                presenter.sendImage(file, attachment.title, sentTime, messageBeingReplied)
            }
            messageBeingReplied = null
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        } else if (attachment.attachmentItem == AttachmentClickHelper.AttachmentItem.AUDIO) {
            val file = File(attachment.data)
            // An audio message carries only the id of the replied message, not the whole message.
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
            // Any other attachment type is sent as a plain message, with attachment.data as the
            // content and the attachment's own message type.
            presenter.sendMessage(
                attachment.data, getConversationId(),
                attachment.messageType, messageBeingReplied
            )
            messageBeingReplied = null
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
        }
    }

    /**
     * MessagesListAdapter keeps its items in a non-public field named items, which is read here
     * through reflection. The returned object is the adapter's own list, not a copy, so it follows
     * later changes. A class without that field makes getDeclaredField throw NoSuchFieldException.
     */
    fun getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        val itemsField = MessagesListAdapter::class.java.getDeclaredField("items")
        itemsField.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return itemsField.get(adapter) as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    }


    /**
     * Every result first goes to the attachment selector, whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        attachmentSelector.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REPLY_ACTIVITY && resultCode == Activity.RESULT_OK) {
            val sendedUsers = data?.getStringArrayListExtra("sended_users")
            // A forward result without the extra throws at the !!. More than one recipient gives a
            // success message, exactly one opens that chat and closes this one, and zero does
            // nothing.
            if (sendedUsers!!.size > 1) {
                showSuccess(getString(R.string.forward_success))
            } else if (sendedUsers.size == 1) {
                startActivity(Companion.getIntent(this, sendedUsers[0]))
                finish()
            }
        }
        // A detail result with isRemoved true closes this chat. Any other detail result leaves the
        // screen as it is.
        if (requestCode == CONVERSATION_DETAIL && resultCode == Activity.RESULT_OK) {
            if (data!!.getBooleanExtra("isRemoved", false)) {
                finish()
            }
            data.getBooleanExtra("isChanged", false)
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it. For
     * the open group, the conversation is fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onRemovedGroup(event: RemovedGroupEvent) {
        if (event.conversation.id == getConversationId()) {
            presenter.getConversation()
        }
    }

    /**
     * Only the title is refreshed. The picture and subtitle stay as they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onConversationUpdated(event: NewConversationEvent) {
        if (event.con.id == getConversationId()) {
            findViewById<TextView>(R.id.title_name).text = event.con.name(this)
        }
    }

    /**
     * Starting an edit fills the input with the message text, puts the cursor at its end and sets
     * editingMessage. Ending an edit clears both.
     */
    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {
        val editTextMessage = findViewById<AudioRecordView>(R.id.recordingView)
            .findViewById<EmojiEditText>(R.id.editTextMessage)
        if (isEdit) {
            editTextMessage.setText(message.content)
            editTextMessage.setSelection(editTextMessage.text!!.length)
            editingMessage = message
        } else {
            editingMessage = null
            editTextMessage.setText("")
        }
    }


    /**
     * The uri is turned into a file path by DocumentUtils, and that single file opens in the
     * gallery preview.
     */
    override fun onClickLastMedia(
        mimeType: String?,
        uri: Uri?
    ) {
        val f = File(DocumentUtils.getPath(this@ChatActivity, uri))
        attachmentSelector.openGaleryPreview(arrayListOf(f), false)
    }


    /**
     * Only messages for this conversation are handled. In the foreground the sound plays. In the
     * background the message is buffered so onResume can send its seen receipt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Synchronized
    fun onNewMessageEvent(message: NewMessageEvent) {
        if (getConversationId() == message.message.conversationId) {
            addMessage(LocalMessageUi(message.message))
            if (BaseApplication.isForeground) {
                playNotificationSound(message.message)
            } else {
                backgroundMessages.add(message.message)
            }
        }
    }

    /**
     * Only calls super. The activity's intent is not replaced, so getConversationId and
     * getFocusRequestedMessageId keep returning the values from the first launch.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }



    /**
     * BACKGROUND mode delivers on a background thread, or on the poster's thread when that is not
     * the main thread. The DAO is therefore read synchronously here, and the adapter update is
     * posted to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageUpdateEvent(message: MessageUpdateEvent) {
        if (getConversationId() == message.message.conversationId) {
            // A group sub-message is updated through its stored root message. Any other message is
            // reloaded by its own id. A message not found in the database is ignored.
            val localMessageUi =
                if (message.message.isGroup() && message.message is LocalGroupSubMessage) {
                    presenter.database.messageDao()
                        .getMessageSyncNullable((message.message as LocalGroupSubMessage).rootId)
                } else {
                    presenter.database.messageDao()
                        .getMessageSyncNullable(message.message.id)
                }
            localMessageUi?.let { it ->
                val ui = LocalMessageUi(it)
                Log.d(
                    TAG,
                    "message update event coming from ${message.where} ${message.message.id} -> ${ui.localMessage.status}"
                )
                // A sound plays when the user's own upload-type message in a one-to-one chat is
                // stored as SENT after a status update.
                if (message.isStatusUpdate && message.message.fromId == AuthManager.getJid(
                        this
                    )
                    && it.isUploadWaitType()
                    && it.status == MessageStatus.SENT && !it.isGroupMessage
                ) {
                    playNotificationSound(message.message)
                }
                // An incoming upload-type message in RECEIVED state gets a seen receipt as soon as
                // its update arrives.
                if (message.message.isUploadWaitType() && message.message.fromId != AuthManager.getJid(
                        this
                    ) && message.message.status == MessageStatus.RECEIVED
                ) {
                    presenter.sendSeenMessage(message.message)
                }
                runOnUiThread {
                    adapter?.update(ui)
                }
            }
        }
    }

    /**
     * The online dot shows green when online and red otherwise. The offline subtitle invites a tap
     * for details.
     */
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

    /**
     * A value of zero means no last-seen time is known and shows the tap-for-details text. Any
     * other value is shown as a brief relative time after the last-seen label.
     */
    override fun setLastSeen(lastSeen: Long) {
        runOnUiThread {
            if (lastSeen == 0L) {
                findViewById<TextView>(R.id.subtitle_name).setText(R.string.click_for_details)
            } else {
                val text = getString(R.string.last_seen) + " " + DateUtils.getBriefRelativeTimeSpanString(this,
                    Locale.getDefault(), lastSeen)
                findViewById<TextView>(R.id.subtitle_name).text = text
            }
        }
    }

    /**
     * Channels and groups ignore presence.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onUserOnlineChangedEvent(event: UserOnlineEvent) {
        if (isChannel()) return
        if (isGroup()) return
        Log.d(TAG, "event user online ${event.fromJid} --> ${event.isOnline}")
        // Either id containing the other counts as a match, so an event for "user@host/phone"
        // matches conversation "user@host". The status is refreshed one second later through the
        // main handler.
        if (getConversationId().contains(event.fromJid) || event.fromJid.contains(getConversationId())) {
            handler.postDelayed({ presenter.updateOnlineStatus() }, 1000)
        }
        lastOnlineStatus = event.isOnline
    }


    // Shows in the subtitle who is typing in a group conversation.
    private fun setGroupComposingText() {
        var size = 0
        // The subtitle is rewritten on each entry that can change it, so the text left showing reflects the count
        // after the last entry, where only entries whose value is true are counted. With an empty
        // map the subtitle is left unchanged.
        composingMap.forEach {
            // For example, with {A: false, B: true}, A leaves the count at 0 and shows the group
            // hint, then B makes it 1 and shows "B: composing". With {A: true, B: false}, A shows
            // "A: composing" and B changes nothing.
            if (it.value) size++
            if (size == 1 && it.value) {
                findViewById<TextView>(R.id.subtitle_name).text =
                    (getContactName(this, it.key) + ": " + getString(R.string.composing))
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

    /**
     * The user's own typing events are ignored, and channels ignore typing entirely.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onComposingEvent(event: ComposingEvent) {
        if (event.fromId == AuthManager.getJid(this)) return
        if (isChannel()) return
        // In a group, only events for the open group update the map, and fromId must be non-null
        // because of the !!. Events for other groups are dropped.
        if (isGroup()) {
            if (getConversationId() == event.groupJid) {
                composingMap[event.fromId!!] = event.composing
                setGroupComposingText()
            }
            return
        }
        // One-to-one chats match ids by containment in either direction, the same way presence
        // does. Typing shows the composing text, and stopping shows the online text.
        if ((getConversationId().contains(event.fromId!!) || event.fromId!!.contains(getConversationId())) && !event.isGroup) {
            if (event.composing) {
                if (findViewById<TextView>(R.id.subtitle_name).text != getString(R.string.composing)) {
                    findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.composing)
                }
            } else {
                findViewById<TextView>(R.id.subtitle_name).text = getString(R.string.online)
            }
        }
    }

    /**
     * Unlike setLastSeen, this sets views directly, so it must be called on the main thread. A
     * value of zero shows only the tap-for-details text and returns.
     */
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
        // The stored friend's last-seen value is updated and written to the database on an IO
        // coroutine. Nothing is written before setFriendUser has stored a user.
        GlobalScope.launch(Dispatchers.IO) {
            user?.lastSeen = lastSeen
            if (user != null) presenter.database.userDao().insertUserSync(user!!)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Clears the shared id that onCreate published.
        chatId = null
        super.onDestroy()
    }



    /**
     * Created on first call and reused afterwards, so every caller shares one ChatPayload.
     */
    override fun getChatPayload(): ChatPayload {
        if (chatPayloadInstance == null) {
            chatPayloadInstance = ChatPayload(this)
        }
        return chatPayloadInstance!!
    }

    /**
     * Returns an empty list before the adapter exists. Afterwards it returns the adapter's live
     * item list.
     */
    override fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        return adapter?.let { getItemsFromAdapter(it) } ?: emptyList()
    }

    /**
     * A message still in WAITING state is not forwarded. Otherwise the forward screen opens with
     * its id and reports back under REPLY_ACTIVITY.
     */
    override fun onClickForward(message: LocalMessage) {
        if (message.status == MessageStatus.WAITING) {
            return
        }
        startActivityForResult(ForwardActivity.getIntent(getContext(), arrayListOf(message.id)), REPLY_ACTIVITY)
    }

    /**
     * Groups and channels use the conversation image, which is null before setFetchedConversation.
     * One-to-one chats use the friend's picture URL.
     */
    override fun getProfileImage(): String? {
        if (isChannel()) {
            return (conversation)?.getImage()
        }
        if (isGroup()) {
            return (conversation)?.getImage()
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
        // A one-to-one chat returns an empty name until setFriendUser has stored the user.
        return if (user != null) getContactName(this, user!!.phoneNumber) else ""
    }

    /**
     * The selection toolbar and the normal toolbar replace each other.
     */
    override fun showSelectionToolbar(show: Boolean) {
        val selection = findViewById<FrameLayout>(R.id.selection_toolbar)
        selection.visibility = if (show) View.VISIBLE else View.GONE
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Button visibility is set in passes, and later passes override earlier ones. For example, one
     * outgoing TEXT message from the past ends with reply, reminder, info, edit, delete, copy and
     * forward shown and share hidden. A single incoming image shows share but hides info, edit and
     * copy.
     */
    override fun onItemSelectedChanged() {
        val list = getSelectedItems()
        findViewById<TextView>(R.id.selection_count).text = list.size.toString()
        showSelectionToolbar(list.size > 0)

        findViewById<ImageView>(R.id.share).visibility = View.GONE
        findViewById<ImageView>(R.id.reply).visibility = View.GONE
        findViewById<ImageView>(R.id.reminder).visibility = View.GONE

        // With several messages selected, info and edit are hidden and reply, reminder and share
        // stay hidden, because they act on a single message.
        if (list.size > 1) {
            findViewById<ImageView>(R.id.info).visibility = View.GONE
            findViewById<ImageView>(R.id.edit).visibility = View.GONE
        } else if (list.size == 1) {
            findViewById<ImageView>(R.id.reply).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.reminder).visibility = View.VISIBLE

            // Share is offered only for media and document types, which carry a local file.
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

            // Info and edit need an outgoing message whose timestamp is already in the past, so
            // scheduled messages are excluded.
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
        // A timestamp exactly equal to now falls into neither group, so it never blocks deletion.
        val scheduledSelection = list.filter { it.localMessage.messageTimeStamp > XmppPacketBuilder.getTimestampLong() }
        val messageSelection = list.filter { it.localMessage.messageTimeStamp < XmppPacketBuilder.getTimestampLong() }

        // Scheduled and already sent messages cannot be deleted together
        if (scheduledSelection.isNotEmpty() && messageSelection.isNotEmpty()) {
            findViewById<ImageView>(R.id.delete).visibility = View.GONE
        }
        // Copy, forward and edit are shown again here, then the loop below hides them per message.
        findViewById<ImageView>(R.id.copy).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.forward).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.edit).visibility = View.VISIBLE
        if (list.size > 1) {
            findViewById<ImageView>(R.id.edit).visibility = View.GONE
        }
        // Any message that is not TEXT or LINK hides copy and edit. Any scheduled message hides
        // edit, and any WAITING message hides forward.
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

            // Only the first selected message's direction is checked, and the check repeats on
            // each pass of the loop.
            if (!presenter.isOutcomingMessage(list[0])) {
                findViewById<ImageView>(R.id.edit).visibility = View.GONE
            }
        }
    }

    /**
     * Throws when the adapter is null. Undo placeholders and group notifications are never counted
     * as selected, and a fresh list is built on every call.
     */
    private fun getSelectedItems(): ArrayList<LocalMessageUi> {
        val list = adapter?.selectedMessages!!.filter {
            (it.localMessage.type != MessageType.UNDO_MESSAGE && it.localMessage.type != MessageType.GROUP_NOTIFICATION)
        }
        val list2 = ArrayList<LocalMessageUi>()
        list2.addAll(list)
        return list2
    }

    /**
     * For example, an own message sent 10 minutes ago offers remove-for-others. A message older
     * than 15 minutes, or any incoming message in the list, offers only remove-for-me.
     */
    fun showDeleteOrUndoMessage(list: ArrayList<LocalMessage>) {
        // Removing for others is only offered for own messages sent within the last 15 minutes
        var isDeleteOption = true
        list.forEach {
            // The difference is taken as an absolute value, so a timestamp up to 15 minutes in the
            // future also passes.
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
            // Remove-for-others passes the list to the presenter's undo and only clears the
            // selection. The rows stay in the adapter.
            builderMessage.setNeutralButton(getString(R.string.remove_from_others), DialogInterface.OnClickListener { _, _ ->
                presenter.undoMessages(list)
                adapter?.let {
                    it.unselectAllItems()
                }
            })
        }
        // Deletion uses the current selection, read again through getSelectedItems, not the list
        // argument. deleteSelectedMessages runs before unselectAllItems, because clearing first
        // would leave nothing selected to delete.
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

    /**
     * Used when every selected message is still scheduled. Cancelling needs the network; without
     * it only an error is shown and the selection stays.
     */
    fun assistantMessageDeleteDialog(list: ArrayList<LocalMessage>) {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setMessage(String.format(getString(R.string.remove_assistant_messaage), list.size.toString())).setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
            if (isNetworkAvailable(this)) {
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

    private fun setSelectionClickListeners() {
        // Uses the first selected message's file. The file is exposed through the app's
        // FileProvider authority, the package name plus ".provider", and the receiving app gets
        // read permission on the uri.
        findViewById<ImageView>(R.id.share).setOnClickListener {
            val localMessage = getSelectedItems()[0].localMessage
            val messageMediaShareIntent = Intent(Intent.ACTION_SEND)
            messageMediaShareIntent.type = getMimeType(localMessage.extraFile!!.path)
            val photoURI = FileProvider.getUriForFile(this, this.applicationContext.packageName + ".provider", localMessage.extraFile!!)
            messageMediaShareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
            messageMediaShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(messageMediaShareIntent, getString(R.string.share)))
        }

        findViewById<ImageView>(R.id.delete).setOnClickListener {
            val list = getSelectedItems().toLocalMessageList()
            // canUndo stays true only if no selected timestamp is before now, for example when all
            // are scheduled. That case goes to the cancel dialog, and any past message leads to
            // the normal delete dialog.
            var canUndo = true
            for (localMessageUi in list)
                if (localMessageUi.messageTimeStamp < XmppPacketBuilder.getTimestampLong())
                    canUndo = false

            if (canUndo)
                assistantMessageDeleteDialog(list)
            else
                showDeleteOrUndoMessage(list)
        }

        // Opens message info for the first selected message, then clears the selection and hides
        // the keyboard.
        findViewById<ImageView>(R.id.info).setOnClickListener {
            if (getSelectedItems().isNotEmpty()) {
                val id = getSelectedItems()[0].localMessage.id
                startActivity(MessageInfoActivity.getIntent(this, id))
                adapter?.unselectAllItems()
                hideKeyboard()
            }
        }

        // triggerReply clears the selection itself, after the reply bar is set up.
        findViewById<ImageView>(R.id.reply).setOnClickListener {
            if (getSelectedItems().isNotEmpty()) {
                messageBeingReplied = getSelectedItems()[0].localMessage
                triggerReply()
            }
        }

        // The reminder picker captures the message before the selection is cleared.
        findViewById<ImageView>(R.id.reminder).setOnClickListener {
            if (getSelectedItems().isNotEmpty()) {
                val localMessage = getSelectedItems()[0].localMessage
                prepareReminder(localMessage)
                adapter?.unselectAllItems()
            }
        }

        // All selected ids are forwarded.
        findViewById<ImageView>(R.id.forward).setOnClickListener {
            val list = getSelectedItems()
            // All selected ids are forwarded; the result returns with request code REPLY_ACTIVITY.
            startActivityForResult(ForwardActivity.getIntent(getContext(), list.toIdArrayList()), REPLY_ACTIVITY);
            adapter?.unselectAllItems()
        }

        // Clears the selection and then refreshes the toolbar state directly.
        findViewById<ImageView>(R.id.selection_back).setOnClickListener {
            adapter?.unselectAllItems()
            onItemSelectedChanged()
        }


        // The formatter copies each selected message's text, then the selection is cleared.
        findViewById<ImageView>(R.id.copy).setOnClickListener {
            adapter?.copySelectedMessagesText(this, MessagesListAdapter.Formatter<LocalMessageUi> { it.text }, true)
            adapter?.unselectAllItems()

        }
        // The whole filtered selection is passed to the presenter as favourites.
        findViewById<ImageView>(R.id.star).setOnClickListener {
            val list = getSelectedItems()
            presenter.setFavorites(list)
            adapter?.unselectAllItems()
        }
        findViewById<ImageView>(R.id.edit).setOnClickListener {
            val selectedMessage = getSelectedItems()[0]
            // A SEEN message cannot be edited more than 15 minutes after it was seen. For example,
            // a message seen 20 minutes ago only gets the warning toast. Messages not yet in SEEN
            // state pass this check.
            val isOlderThanFifteenMinutes = selectedMessage.localMessage.status == MessageStatus.SEEN && abs(selectedMessage.localMessage.seenTimeStamp - System.currentTimeMillis()) > 15 * 60 * 1000
            if (isOlderThanFifteenMinutes) {
                Toast.makeText(this, getString(R.string.message_edit_warn), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Fills the input with the message text and moves the cursor to its end. Setting
            // editingMessage makes the next send an edit.
            findViewById<AudioRecordView>(R.id.recordingView).findViewById<EmojiEditText>(R.id.editTextMessage).setText(selectedMessage.localMessage.content)
            findViewById<AudioRecordView>(R.id.recordingView).findViewById<EmojiEditText>(R.id.editTextMessage).setSelection(findViewById<AudioRecordView>(R.id.recordingView).findViewById<EmojiEditText>(R.id.editTextMessage).text!!.length)
            editingMessage = selectedMessage.localMessage
            adapter?.unselectAllItems()

        }

    }

    /**
     * The message that the next send replies to. It is set by a swipe or the reply button and
     * cleared by every send path, the close button and resetMessageBeingReplied.
     */
    var messageBeingReplied: LocalMessage? = null
    /**
     * Does nothing when no reply target is set. Otherwise it focuses the input, asks for the
     * keyboard and shows the reply bar.
     */
    private fun triggerReply(){
        if (messageBeingReplied != null) {
            recordingView.findViewById<EmojiEditText>(R.id.editTextMessage).requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(recordingView.findViewById<EmojiEditText>(R.id.editTextMessage), InputMethodManager.SHOW_IMPLICIT)
            recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.VISIBLE

            // The sender's display name is looked up by the presenter from the message's fromId.
            recordingView.findViewById<TextView>(R.id.replayOriginalSender).text = messageBeingReplied?.fromId?.let { presenter.getNameWithJid(it) }

            // The thumbnail, letter badge and location pin are reset first, and each type branch
            // turns on only what it needs, so parts of an earlier reply do not stay visible.
            recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.GONE
            recordingView.findViewById<ImageView>(R.id.replyThumbnail).setImageBitmap(null)
            recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).visibility = View.GONE

            recordingView.findViewById<ImageView>(R.id.locationPin).visibility = View.GONE

            when (messageBeingReplied?.type) {
                MessageType.TEXT, MessageType.LINK -> {
                    // Each branch sets its icon inside its own try, so a failure to set the icon
                    // does not stop the label from being set.
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = messageBeingReplied?.content
                }
                MessageType.IMAGE, MessageType.IMAGE_WITH_TEXT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_image, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.photo)
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    // The thumbnail loads the message's imageUrl, and the reply image icon is the
                    // placeholder.
                    Glide.with(this).load(LocalMessageUi(messageBeingReplied).imageUrl).placeholder(R.drawable.ic_reply_image).into(recordingView.findViewById<ImageView>(R.id.replyThumbnail))
                }
                MessageType.VIDEO, MessageType.VIDEO_WITH_TEXT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_video, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    Glide.with(this).load(LocalMessageUi(messageBeingReplied).imageUrl).placeholder(R.drawable.ic_reply_image).into(recordingView.findViewById<ImageView>(R.id.replyThumbnail))
                    // A duration without ':' is a number of seconds and is shown as mm:ss
                    if (messageBeingReplied!!.extras != null) {
                        // When extras exist, the duration comes from the stored video file. A
                        // missing duration throws at the !!.
                        val duration = messageBeingReplied!!.extraVideoFile?.video?.duration
                        if (duration!!.contains(":")) {
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + duration + ")"
                        } else {
                            // For example, "75" gives 75/60 = 1, shown as "01", and 75 % 60 = 15,
                            // so the label reads 01:15. Text that is not a number throws
                            // NumberFormatException.
                            val dur = duration.toDouble()
                            val minutes = String.format("%02d", (dur / 60).toInt())
                            val seconds = String.format("%02d", (dur % 60).toInt())
                            val total = minutes + ":" + seconds
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + total + ")"
                        }
                    } else {
                        // Without extras, the duration is read from the message content parsed as
                        // JSON. A missing key throws.
                        val durationObject = messageBeingReplied!!.content.toJson().getString("duration")
                        if (durationObject.contains(":")) {
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + durationObject + ")"
                        } else {
                            val dur = durationObject.toDouble()
                            val minutes = String.format("%02d", (dur / 60).toInt())
                            val seconds = String.format("%02d", (dur % 60).toInt())
                            val total = minutes + ":" + seconds
                            recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.video_message) + ": (" + total + ")"
                        }
                    }
                }
                MessageType.DOCUMENT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_document, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    try {
                        // The file name comes from the content JSON. On any parse failure only the
                        // document label is shown.
                        val cont = JSONObject(messageBeingReplied!!.content)
                        val filename = cont.getString("fileName")
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.document) + ": " + filename
                    } catch (e: Exception) {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.document)
                    }

                }
                // A contact reply shows the thumbnail area with a letter badge instead of an
                // image.
                MessageType.CONTACT -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_contact, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).visibility = View.VISIBLE
                    try {
                        val localMessageUi = LocalMessageUi(messageBeingReplied)
                        val contactJsonObject = JSONObject(localMessageUi.text)
                        // The surname is appended right after the name when the JSON has one. Only
                        // JSONException is caught, and it leaves the label unchanged.
                        var full_name = contactJsonObject.getString("name")
                        if (contactJsonObject.has("surname")) {
                            full_name = full_name + contactJsonObject.getString("surname")
                        }
                        // The upper-cased first letter is both the badge text and the key for its
                        // background colour.
                        recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).titleText = full_name.take(1).toUpperCase()
                        recordingView.findViewById<RoundLetterView>(R.id.roundLetterView).setBackgroundColor(ColorUtils.getRandomMaterialColor(full_name.take(1).toUpperCase()))
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.contact) + ": " + full_name
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // A location reply shows a pin over a map thumbnail, and the label is just the
                // location text.
                MessageType.CURRENT_LOCATION, MessageType.PLACE_LOCATION -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_location, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.location)
                    recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.VISIBLE
                    recordingView.findViewById<ImageView>(R.id.locationPin).visibility = View.VISIBLE
                    // If the coordinates cannot be parsed, the thumbnail is hidden again.
                    try {
                        val localMessageUi = LocalMessageUi(messageBeingReplied)
                        val contactJsonObject = JSONObject(localMessageUi.text)
                        val lon = contactJsonObject.getDouble("longitude")
                        val lat = contactJsonObject.getDouble("latitude")
                        // The thumbnail is a static map image request centred on the coordinates,
                        // at zoom 15 and 500 by 300 pixels.
                        val imageUrl = "http://maps.google.com/maps/api/staticmap?center=$lat,$lon&zoom=15&size=500x300&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY"
                        Glide.with(this).load(imageUrl).into(recordingView.findViewById<ImageView>(R.id.replyThumbnail))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        recordingView.findViewById<ImageView>(R.id.replyThumbnail).visibility = View.GONE
                    }
                }
                MessageType.AUDIO -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_audio, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                    // The label shows the duration that AudioFile.getDuration returns for the
                    // audio file stored in the extras.
                    val duration = AudioFile.getDuration(messageBeingReplied!!.audiofileFromExtras)
                    recordingView.findViewById<TextView>(R.id.replayOriginalMessage).text = getString(R.string.audio_message) + ": (" + duration + ")"
                }
                else -> {
                    try {
                        recordingView.findViewById<TextView>(R.id.replayOriginalMessage).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    } catch (e: Exception) {
                    }
                }
            }
            // Closing the reply bar drops the reply target without sending anything.
            recordingView.findViewById<ImageButton>(R.id.closeReplyView).setOnClickListener(View.OnClickListener {
                messageBeingReplied = null
                recordingView.findViewById<FrameLayout>(R.id.replyView).visibility = View.GONE
            })
            // Clears the selection, so a reply started from the selection toolbar also closes the
            // toolbar.
            adapter?.unselectAllItems()
        }
    }

    /**
     * Location and contact messages open their viewers first. The upload-type check below runs
     * afterwards for every message.
     */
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
        // Upload-type messages are media and documents.
        if (message.isUploadWaitType()) {
            // Attachment not yet on the device: fetch it first
            if (message.status == MessageStatus.WAITING) {
                FileDownloader.getInstance(this, presenter.xmppSender).downloadAttachments(message)
                return
            }
            // Media with a local file opens full screen. Media without one posts a download event.
            // A document opens only if its file exists.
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
                            openFile(this, extraFile)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Opens a chat with the contact's jid, built from the phone number in the contact message.
     */
    private fun openContact(message: LocalMessage) {
        startActivity(getIntent(this, Constants.getJid(message.phoneFromContactMessage)))
    }

    /**
     * Builds a map query uri from latitude and longitude and opens it with ACTION_VIEW. A parse
     * failure, or no app to handle the uri (ActivityNotFoundException), is only logged.
     */
    private fun openLocation(localMessage: LocalMessage) {
        try {
            val jsonObject = localMessage.content.toJson()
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

    /**
     * Gives the adapter's holders the presenter's database.
     */
    override fun getDatabase(): BowerDatabase {
        return presenter.database
    }

    /**
     * Ignored while the selection toolbar is showing, so taps during selection do not scroll.
     */
    override fun repliedMessageClicked(messageId: String) {
        val selectionToolbar = findViewById<FrameLayout>(R.id.selection_toolbar)
        if (selectionToolbar.visibility == View.GONE) {
            flashForegroundMessage(messageId)
        }
    }

    /**
     * If the lookup does not return an Int, nothing happens. Any reflection failure is swallowed.
     */
    private fun flashForegroundMessage(messageId: String) {
        try {
            // getMessagePositionById is not public in MessagesListAdapter, so it is reached through reflection
            val method: Method = MessagesListAdapter::class.java.getDeclaredMethod("getMessagePositionById", String::class.java)
            method.isAccessible = true
            // At 700 ms the row gets the selection foreground, and at 2000 ms the foreground is
            // removed. Each step looks up the holder again, so a row that is off screen is
            // skipped. View.setForeground exists only from API 23, hence the version check.
            val position = method.invoke(adapter, messageId)
            if (position is Int) {
                try {
                    // Scrolls to three rows past the message's position. For example, a message at
                    // position 10 scrolls toward 13.
                    findViewById<MessagesList>(R.id.messagesList).smoothScrollToPosition(position + 3)
                } catch (_: Exception) {
                }
                // Highlight the message briefly once scrolling has settled
                findViewById<MessagesList>(R.id.messagesList).postDelayed(
                    {
                        try {
                            val v: RecyclerView.ViewHolder? = findViewById<MessagesList>(R.id.messagesList).findViewHolderForAdapterPosition(position)
                            if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) v.itemView.foreground = resources.getDrawable(R.drawable.message_selection)
                        } catch (_: Exception) {
                        }
                    },
                    700,
                )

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

    /**
     * Uses contains rather than endsWith, unlike isChannel.
     */
    override fun isGroup(): Boolean {
        return getConversationId().contains("@conference")
    }

    /**
     * Editing is enabled for every conversation on this screen.
     */
    override fun isEditEnabled(): Boolean {
        return true
    }

    companion object {
        /**
         * Holds the id of the conversation open in a ChatActivity, or null. With two instances the
         * last one created wins, and any onDestroy sets it back to null.
         */
        @JvmStatic
        var chatId: String? = null
        /**
         * A synchronized set shared by all instances. It grows for the life of the process,
         * because ids are only added.
         */
        private val playedMessages: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

        /**
         * Builds an intent with only the conversation id, with no focus message.
         */
        @JvmStatic
        fun getIntent(
            context: Context,
            conversationId: String,
        ): Intent {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("conversation_id", conversationId)
            return intent
        }

        /**
         * Note the parameter order, with focusMessageId before conversationId. addToEnd flashes
         * the focus message after the messages load.
         */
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

/**
 * Drops the Date header wrappers and returns the remaining messages in adapter order, as a new
 * mutable list.
 */
fun List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>.toLocalMessageUiList() = filter { it.item is LocalMessageUi }
        .map { it.item as LocalMessageUi }
        .toMutableList()

/**
 * Returns the part before the first '@', trimmed. For example, " 555@host " gives "555", and a
 * string without '@' is returned trimmed in full.
 */
fun String.toPhoneNumber() = this.split("@")[0].trim()

/**
 * Keeps the same order as the selection.
 */
private fun ArrayList<LocalMessageUi>.toLocalMessageList(): ArrayList<LocalMessage> {
    return ArrayList<LocalMessage>().apply {
        this@toLocalMessageList.forEach {
            add(it.localMessage)
        }
    }
}

/**
 * Ids are kept in selection order for the forward screen.
 */
private fun ArrayList<LocalMessageUi>.toIdArrayList(): ArrayList<String> {
    return ArrayList<String>().apply {
        this@toIdArrayList.forEach {
            add(it.localMessage.id)
        }
    }
}

/**
 * Joins contact names with commas. For example, "Ann" and "Bob" give "Ann,Bob," of length 8, which
 * is 30 or less, so the trailing comma is dropped and the result is "Ann,Bob".
 */
fun ArrayList<FriendUser>.toContactNamesString(context: Context): String {
    var stringConversations = ""
    for (friend in this) {
        stringConversations += getContactName(context, friend.phoneNumber) + ","
    }
    // Over 30 characters, the first 30 are kept and " ..." is appended. An empty list gives length
    // 0, and substring(0, -1) throws StringIndexOutOfBoundsException.
    return if (stringConversations.length > 30) {
        stringConversations.substring(0, 30) + " ..."
    } else {
        stringConversations.substring(0, stringConversations.length - 1)
    }
}

/**
 * Uses the same join and 30-character cut as toContactNamesString, including the exception on an
 * empty list.
 */
fun ArrayList<String>.toContactNamesFromJidString(database: BowerDatabase, context: Context): String {
    var stringConversations = ""
    for (jid in this) {
        // Channel and group ids take their name from a synchronous conversation lookup, so this
        // must run off the main thread if the DAO forbids main-thread queries. Other ids use the
        // contact name for the part before '@'.
        if (jid.endsWith("channel") || jid.contains("@conference")) {
            stringConversations += database.conversationDao().getConversationSync(jid).name(context) + ","
        } else {
            stringConversations += getContactName(context, jid.split("@")[0]) + ","
        }
    }
    return if (stringConversations.length > 30) {
        stringConversations.substring(0, 30) + " ..."
    } else {
        stringConversations.substring(0, stringConversations.length - 1)
    }
}
