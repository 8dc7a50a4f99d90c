/*
 * Runs one chat screen: it loads stored messages into the ChatView page by page, adds a
 * new-message bar and date bars for scheduled messages, and sends text, scheduled, audio, image,
 * video and document messages through XmppSender. Most methods start GlobalScope coroutines on
 * Dispatchers.IO that query the Room DAOs and then call back into the view, so many view callbacks
 * run on an IO thread. The text, scheduled and media send methods first check whether the user has
 * blocked the opponent; if so, they show an unblock dialog instead of sending, and otherwise they
 * refresh the Conversation row before handing the message to XMPP. Audio follows the
 * RecordingListener callbacks: start creates a new mp4 file once permission is granted, complete
 * stops the recorder and sends the file, and cancel stops it and deletes the file. Only the Rx
 * subscription made in setFriendToView is tracked, in compositeDisposable, which onViewDestroyed
 * disposes.
 */
package com.tallenia.bowerchat.ui.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaRecorder
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.github.piasy.rxandroidaudio.AudioRecorder
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.UpdateConversationEvent
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.ui.chat.adapter.AdapterBuilder
import com.tallenia.bowerchat.utils.AudioFile
import com.tallenia.bowerchat.utils.DateUtils
import com.tallenia.bowerchat.widget.AttachmentPopup
import com.tallenia.bowerchat.widget.AudioRecordView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

/**
 * Serves as the recording listener for AudioRecordView and as the selection listener for the
 * adapter built in getAdapter.
 */
class ChatPresenter constructor(chatView: ChatView) : BasePresenter<ChatView>(chatView),
        AudioRecordView.RecordingListener, MessagesListAdapter.SelectionListener {
    var isAddedNewMessage: Boolean = false
    /**
     * These injected fields are lateinit, so any use before injection throws
     * UninitializedPropertyAccessException; onViewCreated and onResume both depend on them.
     */
    @Inject
    lateinit var database: BowerDatabase
    @Inject
    lateinit var authManager: AuthManager
    @Inject
    lateinit var restApi: RestApi
    @Inject
    lateinit var xmppSender: XmppSender
    @Inject
    lateinit var xmppClient: XmppClient
    /**
     * The file of the latest recording. It is set only when recording starts with permission
     * granted, read in onRecordingCompleted and deleted in onRecordingCanceled.
     */
    var mAudioFile: File? = null
    /**
     * A shared AudioRecorder instance from getInstance, reused for every recording.
     */
    val mAudioRecorder = AudioRecorder.getInstance()
    /**
     * Holds the friend-user subscription from setFriendToView. After dispose, RxJava disposes any
     * disposable added later as soon as it is added.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Starts the first page load, presence for one-to-one chats only, a menu refresh and draft
     * restore. Most of these start their own coroutines, so they finish in no fixed order.
     */
    override fun onViewCreated() {
        super.onViewCreated()
        fetchOldMessages()
        if (!view.isChannel() && !view.isGroup()) {
            updateOnlineStatus()
        }
        updateOpponentUserBlockStatus()
        setLastComposingMessage()
    }

    /**
     * Restores a draft saved by saveLastComposingMessage and then clears it in the database, so it
     * is restored only once. A missing conversation or an empty draft leaves the input as it is,
     * and setComposingMessage is called from the IO thread.
     */
    private fun setLastComposingMessage() {
        GlobalScope.launch(Dispatchers.IO) {
            val conversationId = view.getConversationId()
            val conversation = database.conversationDao().getConversationSync(conversationId)
            conversation?.let {
                if (!conversation.composing.isNullOrEmpty()) {
                    view.setComposingMessage(conversation.composing!!)
                    database.conversationDao().updateComposing(conversationId, "")
                }
            }
        }
    }

    /**
     * Stores the unsent text for conversationId; only the updateComposing call persists it.
     */
    fun saveLastComposingMessage(conversationId: String, composing: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val conversation = database.conversationDao().getConversationSync(conversationId)
            conversation?.composing = composing
            database.conversationDao().updateComposing(conversationId, composing)
        }
    }

    fun setWindowBackground(window: Window) {
        // With no stored choice, background_1 is used.
        when (val res = authManager.chatBackgroundResourceString) {
            null -> window.setBackgroundDrawableResource(R.drawable.background_1)
            else -> {
                // Strings starting with "#" are matched against a fixed table of eight keys; a key
                // not in the table leaves the window background unchanged.
                if (res.startsWith("#")) {
                    when (res) {
                        "#36ACD5" -> window.setBackgroundDrawableResource(R.drawable.background_24)
                        "#595959" -> window.setBackgroundDrawableResource(R.drawable.background_19)
                        "#C2DED1" -> window.setBackgroundDrawableResource(R.drawable.background_18)
                        "#C3CDF3" -> window.setBackgroundDrawableResource(R.drawable.background_21)
                        "#DBDBDB" -> window.setBackgroundDrawableResource(R.drawable.background_17)
                        "#ECC3F6" -> window.setBackgroundDrawableResource(R.drawable.background_20)
                        "#F3C3C3" -> window.setBackgroundDrawableResource(R.drawable.background_22)
                        "#F3ECC3" -> window.setBackgroundDrawableResource(R.drawable.background_23)
                    }
                } else {
                    // Any other string is treated as a file path. Drawable.createFromPath returns
                    // null when the file is missing or cannot be decoded.
                    val drawable = Drawable.createFromPath(res)
                    window.setBackgroundDrawable(drawable)
                }
            }
        }
    }

    /**
     * Only asks the view to rebuild its menu, and the call comes from an IO coroutine.
     */
    private fun updateOpponentUserBlockStatus() {
        GlobalScope.launch(Dispatchers.IO) {
            view.updateMenu()
        }
    }

    /**
     * On every resume, one-to-one chats reload the friend user and the unknown-contact flag and
     * subscribe to the opponent's presence. Groups and channels reload their Conversation row
     * instead.
     */
    fun onResume() {
        if (!view.isChannel() && !view.isGroup()) {
            setFriendToView()
            checkUserIsUnknown()
        } else {
            getConversation()
        }
        if (!view.isChannel() && !view.isGroup())
            xmppSender.subscribeUserOnlineStatus(view.getConversationId())
    }

    fun onPause() {
    }


    /**
     * Any exception from the query or the view callback is printed, and nothing else happens.
     */
    fun getConversation() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val conversation = database.conversationDao().getConversationSync(view.getConversationId())
                view.setFetchedConversation(conversation)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * If the opponent has blocked this user, the chat shows offline with last seen 0 and presence
     * is not asked. Otherwise presence comes from XmppSender, and last seen is fetched only when
     * the opponent is offline.
     */
    fun updateOnlineStatus() = GlobalScope.launch(Dispatchers.IO) {
        if (BlockingHelper.checkIGotAlreadyBlocked(view.getConversationId())) {
            view.setIsOnline(false)
            view.setLastSeen(0)
            return@launch
        }
        val isOnline = isOnline(view.getConversationId())
        view.setIsOnline(isOnline)
        if (!isOnline) {
            getLastSeen()
        }
    }

    /**
     * Resolves last seen for an offline opponent. The server value is converted, stored, shown and
     * then passed to updateFriendUser. Each path that would show a value first rechecks presence
     * and stops if the opponent is online.
     */
    fun getLastSeen() = GlobalScope.launch(Dispatchers.IO) {
        try {
            if (isNetworkAvailable(view.getContext())) {
                val lastSeenUser = database.userDao().getUserByJidSyncNullable(view.getConversationId())
                // A stored last seen of 0 skips the server request and shows 0; with no stored user
                // the server is asked, and updateFriendUser offers the invite to a non-user.
                if (lastSeenUser?.lastSeen == 0L) {
                    view.setLastSeen(0)
                    return@launch
                }
                // A synchronous call: execute blocks this IO thread, and a network failure throws,
                // which lands in the catch below.
                val call = restApi.getLastSeenSync(view.getConversationId(), authManager.token, API_KEY)
                val response = call.execute()
                if (response.isSuccessful) {
                    // Presence is checked again after the request, so an opponent who came online
                    // while it was running is not shown a last-seen time.
                    if (isOnline(view.getConversationId())) {
                        return@launch
                    }
                    // An empty body makes !! throw, which the catch below handles like a failed
                    // request.
                    val lastSeen = response.body()!!
                    // The server value is in seconds, so 1500 becomes 1,500,000 ms before it is
                    // shown and stored.
                    val lastSeenInMilliseconds = lastSeen.last_seen * 1000
                    view.setLastSeen(lastSeenInMilliseconds)
                    database.userDao().updateUserLastSeen(view.getConversationId(), lastSeenInMilliseconds)
                    updateFriendUser(lastSeenInMilliseconds)
                }
            } else {
                if (isOnline(view.getConversationId())) {
                    return@launch
                }
                view.setLastSeen(0)
            }
        } catch (e: Exception) {
            if (isOnline(view.getConversationId())) {
                return@launch
            }
            view.setLastSeen(0)
        }
    }


    /**
     * Passes each message from getMediaMessages to view.updateMessage so its item is redrawn from
     * the stored row.
     */
    fun updateWaitingMedia() = GlobalScope.launch(Dispatchers.IO) {
        val waitingMessages = database.messageDao().getMediaMessages(view.getConversationId())
        waitingMessages.forEach { view.updateMessage(it) }
    }

    fun getNameWithJid(jid: String): String {
        // Only the part before the first "@" is looked up; a jid without "@" is used whole.
        return getContactName(view.getContext(), jid.split("@")[0])
    }

    /**
     * Deletes from the view each shown LocalMessageUi whose id no longer has a database row. Other
     * item kinds, such as bars, are skipped.
     */
    fun findRemovedMessages() = GlobalScope.launch(Dispatchers.IO) {
        try {
            val removedMessage = ArrayList<LocalMessage>()
            view.getChatPayload().chatItems.getItems().forEach {
                if (it.item is LocalMessageUi) {
                    if (database.messageDao().getMessageCountSync((it.item as LocalMessageUi).id) == 0) {
                        removedMessage.add((it.item as LocalMessageUi).localMessage)
                    }
                }
            }
            // Deletions wait until the scan ends so the shown list is not changed while it is
            // iterated. If it changes from elsewhere during the scan, the
            // ConcurrentModificationException ends the pass and nothing is removed.
            removedMessage.forEach {
                view.deleteMessage(it)
            }
        } catch (e: ConcurrentModificationException) {
        }
    }


    /**
     * Changes messages in place: it drops hidden scheduled messages, inserts the new-message bar
     * and then sends read receipts.
     */
    fun addNewMessageBarAndRemoveAssistantMessages(messages: MutableList<LocalMessageUi>) {
        // Drops scheduled messages from other senders whose time is still in the future, compared
        // with XmppPacketBuilder's current timestamp.
        messages.removeAll {
            val removedMessages = it.localMessage.isScheduledMessage &&
                    it.localMessage.fromId != AuthManager.getJid(view.getContext()) &&
                    it.localMessage.messageTimeStamp > XmppPacketBuilder.getTimestampLong()
            removedMessages
        }

        // A message counts as unseen when its status is not SEEN and it was not sent by this user.
        val unseenMessages = messages.filter {
            it.localMessage.status != MessageStatus.SEEN &&
                    it.localMessage.fromId != AuthManager.getJid(view.getContext())
        }
        if (unseenMessages.isNotEmpty()) {
            // The bar goes right after the last unseen message in list order. For example, with 5
            // messages and unseen ones at indices 1 and 3, the index is 4, so a bar with count 2
            // is inserted at 4. If the last unseen message is at index 4, the index equals the
            // size and no bar is added.
            val index = messages.indexOf(unseenMessages.last()) + 1
            if (index != messages.size) {
                messages.add(index,
                        LocalMessageUi.createNewMessageBar(unseenMessages.size, unseenMessages.last().createdAt.time))
            }
        }
        // Receipts go out for every unseen message, whether or not a bar was inserted.
        sendSeenMessages(unseenMessages)
    }

    /**
     * Adds a date bar after each scheduled message that is due more than a minute from now and
     * passes DateUtils.isIn with one day.
     */
    fun addAssistantHeadersMessage(messages: MutableList<LocalMessageUi>) {
        val iterator = messages.listIterator()

        val currentTime = System.currentTimeMillis()
        while (iterator.hasNext()) {
            // ListIterator.add inserts after the element just returned, and next never returns
            // that bar, so the loop does not inspect the bars it adds.
            val next = iterator.next()
            if (next.localMessage.isScheduledMessage &&
                next.localMessage.messageTimeStamp > currentTime &&
                next.localMessage.messageTimeStamp - currentTime > 60000
            ) {
                if (DateUtils.isIn(next.localMessage.messageTimeStamp, 1, TimeUnit.DAYS)) {
                    val assistantDateBar = LocalMessageUi.createAssistantDateBar(next.localMessage.messageTimeStamp)
                    iterator.add(assistantDateBar)
                }
            }
        }
    }

    /**
     * sendSeenMessage applies the sender, status and foreground filters to each message.
     */
    fun sendSeenMessages(unseenMessages: List<LocalMessageUi>) = GlobalScope.launch(Dispatchers.IO) {
        unseenMessages.forEach {
            sendSeenMessage(it.localMessage)
        }
    }

    /**
     * Loads one page of stored messages into the view; getAdapter's load-more callback calls it,
     * and so do onViewCreated and removeAllMessagesInTheConversation.
     */
    fun fetchOldMessages() {

        Log.d("Pagination", "fetchOldMessages")
        try {
            val chatItems = view.getChatPayload().chatItems.getItems()
            // An empty list loads the newest 20 messages. When the view has a message to focus on,
            // the limit is 99999 instead, so effectively the whole conversation is loaded.
            var messageCount = 20
            if (view.getFocusRequestedMessageId() != null) {
                messageCount = 99999
            }
            when {
                chatItems.isEmpty() -> {
                    GlobalScope.launch(Dispatchers.IO) {
                        val messageDao = database.messageDao()
                        val messages = messageDao.getAllMessagesSyncWithLimit(view.getConversationId(), messageCount)
                        val list = messages.map { LocalMessageUi(it) }.toMutableList()
                        addNewMessageBarAndRemoveAssistantMessages(list)
                        addAssistantHeadersMessage(list)
                        view.addToEnd(list, false)
                    }
                }
                else -> {
                    // The reference is the second-to-last shown item. A page loads only when that
                    // item is a LocalMessageUi; otherwise the call does nothing.
                    val chatItem = chatItems[chatItems.size - 2]
                    val message = chatItem.item
                    if (message is LocalMessageUi) {
                        val firstMessageTimestamp = message.createdAt
                        GlobalScope.launch(Dispatchers.IO) {
                            val messageDao = database.messageDao()
                            // Subtracting 1 ms excludes the reference message itself, and up to
                            // 100 older messages are fetched.
                            val messages = messageDao.getMessagesBefore(view.getConversationId(),
                                    firstMessageTimestamp.time - 1, 100)
                            val list = messages.map { LocalMessageUi(it) }.toMutableList()
                            addNewMessageBarAndRemoveAssistantMessages(list)
                            addAssistantHeadersMessage(list)
                            view.addToEnd(list, false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches the opponent's profile. If the body reports success false, the invite dialog is
     * shown; otherwise the given last seen is copied onto the user, who is then saved through
     * updateDbUser.
     */
    fun updateFriendUser(lastSeen: Long) = GlobalScope.launch(Dispatchers.IO) {
        if (isNetworkAvailable(view.getContext())) {
            val call = restApi.getUserInformationSync(view.getConversationId(), authManager.token, API_KEY)
            // A network IOException is printed and ends the call. A non-2xx response also does
            // nothing.
            val response = try {
                call.execute()
            } catch (e: IOException) {
                e.printStackTrace()
                return@launch
            }
            if (response.isSuccessful) {
                val baseResult = response.body()!!
                if (!baseResult.success) {
                    view.showInviteDialog()
                } else {
                    baseResult.result.lastSeen = lastSeen
                    updateDbUser(baseResult.result)
                }
            }
        }
    }

    /**
     * Inserts a FriendUser row only when none exists for the jid, naming it from contacts. Last
     * seen, picture and status are then updated on every call.
     */
    fun updateDbUser(user: User) = GlobalScope.launch(Dispatchers.IO) {
        val userDao = database.userDao()
        if (userDao.hasUser(view.getConversationId()) == 0) {
            val friendUser = user.toFriendUser(view.getConversationId(),
                    getContactName(view.getContext(), view.getConversationId().split("@")[0]), false)
            userDao.insertUserSync(friendUser)
        }
        database.userDao().updateUserLastSeen(view.getConversationId(), user.lastSeen)
        // A null picture URL is stored as an empty string.
        database.userDao().updateUserProfilePicture(view.getConversationId(), user.profilePictureURL ?: "")
        database.userDao().updateUserStatus(view.getConversationId(), user.status)
        delay(1000)
        // After the one-second delay, setFriendToView reads the updated row back into the view.
        setFriendToView()
    }

    /**
     * Looks up the user row by the phone-number part of the jid. The query runs on the single
     * scheduler and the result is delivered on the main thread.
     */
    fun setFriendToView() {
        var disposable: Disposable? = null
        val phoneNumber = view.getConversationId().toPhoneNumber()
        disposable = database.userDao().getUserByPhoneNumber(phoneNumber)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<FriendUser> {
                    view.setFriendUser(it)
                    // The subscription disposes itself after the first FriendUser, so later row
                    // changes are not pushed to the view.
                    disposable?.dispose()
                }, Consumer<Throwable> { it.printStackTrace() })
        // It is also added to compositeDisposable, so onViewDestroyed cancels a query that has not
        // finished.
        compositeDisposable.add(disposable!!)
    }

    /**
     * The block runs only after RECORD_AUDIO is granted. Each run names a new file by
     * System.nanoTime under the conversation's audio attachment path and starts MPEG-4/AAC
     * recording from the microphone. If permission is denied, mAudioFile keeps its previous value.
     */
    private fun startRecordWithPermission() = view.getContext().runWithPermissions(android.Manifest.permission.RECORD_AUDIO,
            options = getQuickPermissionOptions(view.getContext())
    ) {
        mAudioFile = File(Constants.getAttachmentPath(Constants.MimeType.AUDIO, view.getConversationId(),
                "${System.nanoTime()}.mp4"))
        mAudioRecorder.prepareRecord(MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, mAudioFile!!)
        mAudioRecorder.startRecord()
    }

    override fun onRecordingStarted() {
        startRecordWithPermission()
    }

    override fun onRecordingLocked() {
    }

    /**
     * Stops the recorder first. If no file was ever created, it returns there.
     */
    override fun onRecordingCompleted() {
        mAudioRecorder.stopRecord()
        val recordedFile = mAudioFile ?: return
        val duration = AudioFile.getDurationSecond(recordedFile)
        // Recordings of 1 second or less show the hold-to-record toast and are not sent.
        if (duration <= 1) {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.hold_record), Toast.LENGTH_SHORT).show()
            return
        }
        // The reply id is read before the reply state is reset.
        sendAudioMessage(recordedFile, view.getMessageBeingRepliedId())
        view.resetMessageBeingReplied()
        view.scrollBottom()
    }

    /**
     * Stops with the unblock dialog if the user has blocked the opponent; otherwise it sends the
     * file with the current XMPP timestamp.
     */
    fun sendAudioMessage(file: File, messageBeingRepliedId: String?) {
        if (BlockingHelper.checkIDidAlreadyBlock(view.getConversationId())) {
            unblockRequired()
            return
        }
        // updateConversation launches a coroutine and returns at once, so the XMPP send is not
        // ordered after the Conversation update.
        updateConversation()
        xmppSender.sendAudioMessage(view.getConversationId(), file, XmppPacketBuilder.getTimestampLong(), messageBeingRepliedId)

    }

    override fun onRecordingCanceled() {
        mAudioRecorder.stopRecord()
        mAudioFile?.delete()
    }

    /**
     * Only the Rx subscriptions in compositeDisposable are cancelled here; coroutines launched in
     * GlobalScope keep running.
     */
    override fun onViewDestroyed() {
        super.onViewDestroyed()
        compositeDisposable.dispose()
    }

    /**
     * Makes sure a Conversation row exists, marks it created by the user, unarchives it and stamps
     * it with the current time. It then writes the row with insertSync and posts
     * UpdateConversationEvent to EventBus subscribers.
     */
    fun updateConversation() = GlobalScope.launch(Dispatchers.IO) {
        val conversation = database.conversationDao()
        if (conversation.hasConversationSync(view.getConversationId()) == 0)
            createNewConversation(view.getConversationId())
        val conv = database.conversationDao().getConversationSync(view.getConversationId())
        if (!conv.createdByUser) {
            conv.createdByUser = true
        }
        conv.isArchived = false
        conv.lastUpdate = System.currentTimeMillis()
        conversation.insertSync(conv)
        EventBus.getDefault().post(UpdateConversationEvent(conv))
    }

    /**
     * Same steps as updateConversation(), but with the caller's lastUpdate. deleteMessages passes
     * the time of the latest remaining message.
     */
    fun updateConversation(lastUpdate: Long) = GlobalScope.launch(Dispatchers.IO) {
        val conversationDao = database.conversationDao()
        if (conversationDao.hasConversationSync(view.getConversationId()) == 0)
            createNewConversation(view.getConversationId())
        val conv = database.conversationDao().getConversationSync(view.getConversationId())
        if (!conv.createdByUser) {
            conv.createdByUser = true
        }
        conv.lastUpdate = lastUpdate
        conv.isArchived = false
        conversationDao.insertSync(conv)
        EventBus.getDefault().post(UpdateConversationEvent(conv))
    }

    /**
     * Builds the message, attaches the reply id and sends it over XMPP. It then adds the message
     * to the view at once, without waiting for a server echo.
     */
    fun sendMessage(body: String, jid: String, messageType: MessageType, messageBeingReplied: LocalMessage?) {
        if (BlockingHelper.checkIDidAlreadyBlock(view.getConversationId())) {
            unblockRequired()
            return
        }
        updateConversation()
        val message = XmppPacketBuilder
                .createMessage(body, authManager.jid, jid, messageType)
        if (messageBeingReplied != null) {
            message.repliedMsgId = messageBeingReplied.id
        }
        xmppSender.sendMessage(message)
        val localMessageUi = LocalMessageUi(message)
        // The channel flag is set only after the send, on the message held by the UI wrapper.
        localMessageUi.localMessage.isMultiMessage = view.isChannel()
        view.addMessage(localMessageUi)
        view.scrollBottom()
    }

    /**
     * Works like sendMessage, except the timestamp is the chosen date and isScheduledMessage is
     * set before sending. isMultiMessage is not set here.
     */
    fun sendAssistantMessage(body: String, jid: String, messageType: MessageType, date: Date,
                             messageBeingReplied: LocalMessage?) {
        if (BlockingHelper.checkIDidAlreadyBlock(view.getConversationId())) {
            unblockRequired()
            return
        }
        updateConversation()
        val message = XmppPacketBuilder
                .createMessage(body, authManager.jid, jid, messageType)
        if (messageBeingReplied != null) {
            message.repliedMsgId = messageBeingReplied.id
        }
        message.messageTimeStamp = date.time
        message.isScheduledMessage = true
        xmppSender.sendMessage(message)
        view.addMessage(LocalMessageUi(message))
        view.scrollBottom()
    }

    /**
     * The dialog has a single positive button, which calls unBlockOpponent.
     */
    private fun unblockRequired() {
        val mAlertDialog = AlertDialog.Builder(view.getContext()).create()
        mAlertDialog.setMessage(view.getContext().getString(R.string.account_privacy_unblock_required))
        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, view.getContext().getString(R.string.account_privacy_unblock_user_confirm)) { dialog, which -> unBlockOpponent() }
        mAlertDialog.show()
    }

    /**
     * Sends a receipt only for other people's messages that are not yet SEEN, and only while the
     * app is in the foreground. Skipped messages are not queued here.
     */
    fun sendSeenMessage(message: LocalMessage) {
        if (message.fromId != authManager.jid) {
            if (message.status != MessageStatus.SEEN) {
                if (BaseApplication.isForeground) {
                    xmppSender.sendSeenMessage(message)
                }
            }
        }
    }

    /**
     * Inserts a new Conversation with the jid as its only member, using the current XMPP timestamp
     * for both time fields.
     */
    fun createNewConversation(jid: String) {
        val conversationDao = database.conversationDao()
        conversationDao.insertSync(Conversation(jid, arrayListOf(jid),
                XmppPacketBuilder.timestamp.toLong(), false,
                XmppPacketBuilder.timestamp.toLong(), true))
    }


    /**
     * Builds the adapter with this presenter as selection listener. Load-more ignores page and
     * count because fetchOldMessages works out its query from the items already shown.
     */
    fun getAdapter(): MessagesListAdapter<LocalMessageUi> {
        val adapter = AdapterBuilder.build(authManager.jid, view.getChatPayload(), this)
        adapter.setLoadMoreListener { page, totalItemsCount ->
            fetchOldMessages()
        }
        return adapter
    }

    /**
     * Channels send no composing state; other chats forward every change.
     */
    override fun onComposing(composing: Boolean) {
        if (view.isChannel()) {
            return
        }
        xmppSender.sendComposing(view.getConversationId(), composing)
        Log.d("COMPOSING", "composing $composing")
    }

    /**
     * Sets up the attachment popup to follow the soft keyboard and to toggle on attachmentView
     * clicks.
     */
    fun setAttachmentPopup(attachmentPopup: AttachmentPopup, attachmentView: View, editTextMessage: EditText) {
        attachmentPopup.setSizeForSoftKeyboard()
        attachmentPopup.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Dismiss the popup when the soft keyboard closes
        attachmentPopup.setOnSoftKeyboardOpenCloseListener(object : AttachmentPopup.OnSoftKeyboardOpenCloseListener {
            override fun onKeyboardOpen(keyBoardHeight: Int) {
            }

            override fun onKeyboardClose() {
                if (attachmentPopup.isShowing) {
                    attachmentPopup.dismiss()
                }
            }
        })
        // When the attachmentView is clicked, it's listener is overridden, so this listener will be
        // triggered no matter which state the popup is in.
        // If the popup is not showing, it means that it needs to be shown, the keyboard needs to be
        // shown or the popup size needs to be changed.
        attachmentView.setOnClickListener {
            editTextMessage.clearFocus()
            if (!attachmentPopup.isShowing) {
                // If the soft keyboard is visible and the popup is not being shown, the
                // size of the PopupWindow needs to be set to the keyboardHeight
                if (attachmentPopup.isKeyBoardOpen) {
                    attachmentPopup.showAtBottom()
                } else {
                    // Open the soft keyboard before showing the popup
                    editTextMessage.isFocusableInTouchMode = true
                    editTextMessage.requestFocus()
                    attachmentPopup.showAtBottomPending()
                    val inputMethodManager = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(editTextMessage, 0)
                }
            } else {
                // Dismiss the popup when it's already showing
                attachmentPopup.dismiss()
            }
        }
    }


    fun sendImage(file: File, title: String?, createTime: Long, messageBeingReplied: LocalMessage?) {
        if (BlockingHelper.checkIDidAlreadyBlock(view.getConversationId())) {
            unblockRequired()
            return
        }
        // Only the replied message's id is sent; null means the message is not a reply.
        var messageBeingRepliedId: String? = null
        if (messageBeingReplied != null) {
            messageBeingRepliedId = messageBeingReplied.id
        }
        updateConversation()
        xmppSender.sendImageMessage(view.getConversationId(), file, title, createTime, messageBeingRepliedId)

    }

    fun sendVideo(file: File, title: String?, createTime: Long, messageBeingReplied: LocalMessage?) {
        if (BlockingHelper.checkIDidAlreadyBlock(view.getConversationId())) {
            unblockRequired()
            return
        }
        var messageBeingRepliedId: String? = null
        if (messageBeingReplied != null) {
            messageBeingRepliedId = messageBeingReplied.id
        }
        // Unlike sendImage and sendDocument, the Conversation update and the send both run in an
        // IO coroutine, so this method returns before sending starts.
        GlobalScope.launch(Dispatchers.IO) {
            updateConversation()
            xmppSender.sendVideoMessage(view.getConversationId(), file, title, createTime, messageBeingRepliedId)
        }
    }

    fun sendDocument(file: File, messageBeingReplied: LocalMessage?) {
        if (BlockingHelper.checkIDidAlreadyBlock(view.getConversationId())) {
            unblockRequired()
            return
        }
        var messageBeingRepliedId: String? = null
        if (messageBeingReplied != null) {
            messageBeingRepliedId = messageBeingReplied.id
        }
        updateConversation()
        xmppSender.sendDocument(view.getConversationId(), file, XmppPacketBuilder.getTimestampLong(), messageBeingRepliedId)
    }

    fun isOnline(jid: String): Boolean {
        return xmppSender.isUserOnline(jid)
    }


    /**
     * Sends an invite SMS with the localized text to the phone-number part of the jid. There is no
     * observeOn, so both callbacks run on an io scheduler thread. The subscription disposes itself
     * on either outcome and is not added to compositeDisposable.
     */
    fun invite() {
        var disposable: Disposable? = null
        disposable = restApi.sendInviteSms(view.getConversationId().toPhoneNumber(), view
                .getContext().getString(R.string.bower_send_invite_sms), authManager.token, API_KEY)
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer {
                    disposable?.dispose()
                    view.showSuccess("Invite sent!")
                }, Consumer<Throwable> {
                    disposable?.dispose()
                })
    }

    override fun onSelectionChanged(count: Int) {
        // count is only logged; the view is just told that the selection changed.
        Log.d("ChatPresenter", "selection mode ->" + count)
        view.onItemSelectedChanged()
    }


    fun isOutcomingMessage(localMessageUi: LocalMessageUi?): Boolean {
        // A null item compares null with authManager.jid, so the result is false unless that jid
        // is null.
        return localMessageUi?.localMessage?.fromId == authManager.jid
    }

    /**
     * Returns the part before the first "@": "12345@host" gives "12345", and a string without "@"
     * comes back whole.
     */
    fun String.toPhoneNumber(): String {
        return split("@")[0]
    }

    /**
     * With a network, each selected scheduled message is deleted on the server and undone over
     * XMPP only after a 2xx response; other messages are skipped. Without a network, it only shows
     * an error.
     */
    fun cancelAsssistantMessages(selectedMessages: ArrayList<LocalMessageUi>) = GlobalScope.launch(Dispatchers.IO) {
        if (isNetworkAvailable(view.getContext())) {
            selectedMessages.forEach {
                if (it.localMessage.isScheduledMessage) {
                    val call = restApi.deleteScheduledMessage(it.id, authManager.token, API_KEY)
                    val response = call.execute()
                    if (response.isSuccessful) {
                        xmppSender.undoMessage(it.localMessage)
                    }
                }
            }
        } else {
            view.showError(view.getContext().getString(R.string.network_not_available))
        }
    }

    /**
     * Deletes the rows and then sets the conversation's lastUpdate to the time of the latest
     * message before now. If that lookup throws, the exception is printed and lastUpdate is left
     * as it was.
     */
    fun deleteMessages(selectedMessages: ArrayList<LocalMessageUi>) {
        GlobalScope.launch(Dispatchers.IO) {
            database.messageDao().deleteMessages(selectedMessages.toLocalMessageArray())
            try {
                val messageDao = database.messageDao()
                val lastMessage = messageDao.getLastMessageSync(System.currentTimeMillis(), view.getConversationId())
                updateConversation(lastMessage.messageTimeStamp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setFavorites(selectedMessages: ArrayList<LocalMessageUi>?) {
        // Starts one coroutine per message, so the toggles run in no fixed order. A null list does
        // nothing.
        selectedMessages?.forEach {
            GlobalScope.launch(Dispatchers.IO) {
                this@ChatPresenter.toggleFavorite(it)
            }
        }
    }

    fun isOpponentBlocked() = BlockingHelper.checkIDidAlreadyBlock(view.getConversationId())


    /**
     * Sends a block packet with the flag false; blockOpponent below sends the same packet with
     * true.
     */
    fun unBlockOpponent() = GlobalScope.launch(Dispatchers.IO) {
        val blockMessage = XmppPacketBuilder.createBlockMessage(AuthManager.getJid(view.getContext()), view.getConversationId(), false)
        xmppSender.sendMessage(blockMessage)
    }


    fun blockOpponent() = GlobalScope.launch(Dispatchers.IO) {
        val blockMessage = XmppPacketBuilder.createBlockMessage(AuthManager.getJid(view.getContext()), view.getConversationId(), true)
        xmppSender.sendMessage(blockMessage)
    }

    /**
     * undoMessages and editMessage pass straight through to XmppSender.
     */
    fun undoMessages(list: ArrayList<LocalMessage>) {
        xmppSender.undoMessages(list)
    }

    fun editMessage(message: String, editingMessage: LocalMessage) {
        xmppSender.editMessage(message, editingMessage)
    }

    /**
     * The flag is true when getContactName returns something other than the number part of the
     * jid, which is the same test as isUserRecorded.
     */
    fun checkUserIsUnknown() = GlobalScope.launch(Dispatchers.IO) {
        if (!view.isGroup() && !view.isChannel()) {
            val temporaryName = view.getConversationId().split("@")[0]
            val savedName = getContactName(view.getContext(), view.getConversationId().split("@")[0])
            view.setUserIsUnknown(temporaryName != savedName)
        }
    }

    /**
     * No dispatcher is given, so this uses GlobalScope's default dispatcher. Each unread message
     * goes through sendSeenMessage's filters.
     */
    fun sendSeenUnreadMessages() = GlobalScope.launch {
        database.messageDao().getAllUnreadMessages(
                AuthManager.getJid(view.getContext()), view.getConversationId()).forEach {
            sendSeenMessage(it)
        }
    }

    /**
     * After deleting every row, fetchOldMessages reloads only if the view's list is empty;
     * otherwise it pages from the second-to-last shown item.
     */
    fun removeAllMessagesInTheConversation() = GlobalScope.launch(Dispatchers.IO) {
        database.messageDao().deleteMessages(view.getConversationId())
        fetchOldMessages()
    }

}

/**
 * Copies the wrapped LocalMessage references into a new list in the same order.
 */
private fun ArrayList<LocalMessageUi>.toLocalMessageArray(): ArrayList<LocalMessage> {
    return ArrayList<LocalMessage>().apply {
        this@toLocalMessageArray.forEach {
            add(it.localMessage)
        }
    }
}

/**
 * The single permission_denial_error string is used both for a denial and for a permanent denial.
 */
fun getQuickPermissionOptions(context: Context): QuickPermissionsOptions {
    return with(context) {
        QuickPermissionsOptions(false, getString(R.string.permission_denial_error),
                permanentlyDeniedMessage = getString(R.string.permission_denial_error))
    }

}

/**
 * True when the contact lookup for the number part returns something other than that number.
 */
fun isUserRecorded(jid: String, context: Context) : Boolean {
    val contactNameFuture = getContactName(context, jid.split("@")[0])
    return jid.split("@")[0] != contactNameFuture
}
