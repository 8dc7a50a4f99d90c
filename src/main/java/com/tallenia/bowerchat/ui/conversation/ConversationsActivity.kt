/*
 * Hosts the main conversation list. A FilterableDialogsListAdapter is filled by the presenter on
 * resume and kept current by EventBus events while the activity is registered, from onCreate until
 * onDestroy. Event handlers read conversation data on Dispatchers.IO through the presenter and
 * build a ConversationUi from the users, last message and unread count. They then upsert it into
 * the adapter on the main thread and re-sort by last message time. The search view filters the
 * adapter, a selection toolbar offers delete, mute and archive, and the bottom navigation and menu
 * start other screens.
 */
package com.tallenia.bowerchat.ui.conversation

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.stfalcon.chatkit.dialogs.DialogsList
import com.stfalcon.chatkit.dialogs.DialogsListAdapter
import com.stfalcon.chatkit.utils.DateFormatter
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.events.ComposingEvent
import com.tallenia.bowerchat.events.ConnectionPrivacyStatusChanged
import com.tallenia.bowerchat.events.DeleteConversationEvent
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewConversationEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.events.UnreadCountUpdateEvent
import com.tallenia.bowerchat.events.UpdateConversationEvent
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.ConversationUi
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.service.NotificationStackHelper
import com.tallenia.bowerchat.service.UpdateContactsIntentService
import com.tallenia.bowerchat.ui.archived_conversations.ArchivedActivity
import com.tallenia.bowerchat.ui.assistant.AssistantActivity
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.chat.adapter.getFormattedText
import com.tallenia.bowerchat.ui.contact_list.ContactListActivity
import com.tallenia.bowerchat.ui.favorite_messages.FavoriteMessagesActivity
import com.tallenia.bowerchat.ui.reminder.ReminderMessagesActivity
import com.tallenia.bowerchat.ui.settings.SettingsActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity.Companion.MODE
import com.tallenia.bowerchat.widget.setSafeOnClickListener

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Sorts newest first by passing the arguments to compareValues in reverse order. Null compares
 * lowest, so conversations without a last message go to the bottom; for example, timestamps 100,
 * null and 300 sort to 300, 100, null.
 */
private fun DialogsListAdapter<ConversationUi>.sortByLastUpdate() {
    sort { a, b -> compareValues(b.lastMessage?.messageTimeStamp, a.lastMessage?.messageTimeStamp) }
}

class ConversationsActivity : BaseActivity<ConversationsPresenter>(), ConversationsView, MaterialSearchView.OnQueryTextListener, MaterialSearchView.SearchViewListener,
        FilterableDialogsListAdapter.DialogsCallback {
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult.
     */
    private val NEW_CHANNEL_RESULT = 234
    private val CONTACT_LIST_RESULT = 438
    var adapter: FilterableDialogsListAdapter? = null

    companion object {

        /**
         * The 'start_conversation' extra makes checkStartConversation open that chat as soon as
         * this screen is created.
         */
        fun getIntent(context: Context, startConversationId: String): Intent {
            val intent = Intent(context, ConversationsActivity::class.java)
            intent.putExtra("start_conversation", startConversationId)
            return intent
        }
    }

    override fun instantiatePresenter(): ConversationsPresenter {
        return ConversationsPresenter(this)
    }

    override fun readNotificationMessages() {
        // Runs on a background pool thread so reading the notification stack does not block the
        // UI.
        AsyncTask.THREAD_POOL_EXECUTOR.execute {
            NotificationStackHelper.readAll(this)
        }
    }

    private fun initSearchView() {

        findViewById<MaterialSearchView>(R.id.search_view).setOnQueryTextListener(this)
        findViewById<MaterialSearchView>(R.id.search_view).setOnSearchViewListener(this)
    }

    /**
     * Submit and every text change both filter; returning false leaves the search view's default
     * handling in place.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        adapter?.filter(query)
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        adapter?.filter(newText)
        return false
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration happens before any view exists. List updates go through adapter?., so they
        // do nothing until initAdapter runs in onResume.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_conversations)
        presenter.onViewCreated()
        setSupportActionBar(findViewById(R.id.toolbar))
        showLogo()
        initSearchView()
        checkStartConversation()

        findViewById<FloatingActionButton>(R.id.newMessage).setSafeOnClickListener {
            startActivityForResult(Intent(this, ContactListActivity::class.java), CONTACT_LIST_RESULT)
        }


        // The conversations tab is marked before the listener is attached, so this selection
        // starts nothing.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setSelectedItemId(R.id.conversation)

        // Returning true for every item lets the bar show the tapped item as selected; the
        // conversation item does nothing because this screen is that tab.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener {
            when (it.itemId) {

                R.id.conversation -> {
                }
                R.id.premium -> {
                    startActivityWithNoAnimation(Intent(this, AssistantActivity::class.java))
                }
                R.id.settings -> {
                    startActivityWithNoAnimation(Intent(this, SettingsActivity::class.java))
                }
            }
            true
        }


        ImageViewCompat.setImageTintList(findViewById<FloatingActionButton>(R.id.newMessage), ColorStateList.valueOf(Color.WHITE))


    }

    public override fun onStart() {
        super.onStart()
    }


    private fun disableAnimations() {
        // Removing the item animator makes upserts and re-sorts redraw rows without change
        // animations.
        findViewById<DialogsList>(R.id.dialogsList).setItemAnimator(null)
    }

    private fun checkStartConversation() {
        // The extra is removed after use, so a later call on this same intent does not reopen the
        // chat.
        if (intent.hasExtra("start_conversation")) {
            val id: String = intent.getStringExtra("start_conversation")
            val intent = ChatActivity.getIntent(this@ConversationsActivity, id)
            startActivity(intent)
            this.intent.removeExtra("start_conversation")
        }
    }

    override fun onResume() {
        super.onResume()
        // The selection set is static on the adapter class, so it is cleared here.
        // onSelectionChanged with an empty list then hides the selection toolbar before the list
        // is rebuilt.
        FilterableDialogsListAdapter.clearSelection()
        onSelectionChanged(ArrayList())
        presenter.onResume()
        // initAdapter only creates the adapter the first time; after that the presenter is asked
        // to fetch conversations and the unread count.
        initAdapter()
        disableAnimations()
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setSelectedItemId(R.id.conversation)
        presenter.fetchConversations()
        presenter.updateUnreadCountBadge()
        startService(Intent(this, UpdateContactsIntentService::class.java))
    }

    override fun onBackPressed() {
        // While rows are selected, back only clears the selection; otherwise finishAffinity closes
        // this activity and those below it in the task with the same affinity.
        if (adapter!!.isSelectionEnable) {
            adapter!!.unSelect()
            return
        }
        finishAffinity()
        finish()
    }

    /**
     * The default thread mode delivers on the posting thread, so badge work is launched on
     * Main.immediate, which runs inline when already on the main thread.
     */
    @Subscribe
    @Synchronized
    fun updateUnreadBadge(unreadCountUpdateEvent: UnreadCountUpdateEvent) = GlobalScope.launch(Dispatchers.Main.immediate) {

        // A zero count hides the badge and clears its number; any other count shows the badge with
        // that number, for example 5 shows "5".
        if (unreadCountUpdateEvent.unreadCount == 0) {
            val badge =
                    findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.conversation)
            badge.isVisible = false
            badge.clearNumber()
        } else {
            val badge = this@ConversationsActivity.findViewById<BottomNavigationView>(R.id.bottom_navigation).getOrCreateBadge(R.id.conversation)
            badge.isVisible = true
            badge.number = unreadCountUpdateEvent.unreadCount
            badge.verticalOffset = 10
        }

    }

    override fun onPause() {
        super.onPause()
        // Zero enter and exit animations make leaving this screen instant.
        ConversationsActivity@ this.overridePendingTransition(0, 0)
    }

    public override fun onStop() {
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.conversations_menu, menu)

        // Hands the toolbar's search item to MaterialSearchView so that tapping it opens the
        // search overlay.
        val item = menu?.findItem(R.id.mcp_action_search)
        findViewById<MaterialSearchView>(R.id.search_view).setMenuItem(item)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Each id is checked separately, and true is returned even for items not handled here.
        if (item.itemId == R.id.new_broadcast) {
            onClickNewBroadcast()
        }
        if (item.itemId == R.id.new_group) {
            onClickNewGroup()
        }

        if (item.itemId == R.id.favourite) {
            onClickFavoriteMessages()
        }
        if (item.itemId == R.id.archive) {
            onClickArchivedConversations()
        }


        return true
    }

    private fun onClickArchivedConversations() {
        startActivity(Intent(this, ArchivedActivity::class.java))
    }

    private fun onClickFavoriteMessages() {
        startActivity(FavoriteMessagesActivity.getIntent(this))
    }

    private fun onClickNewGroup() {
        startActivity(MultipleUserSelectionActivity.getIntent(this, MODE.GROUP))
    }

    private fun onClickNewBroadcast() {
        // Only broadcast creation waits for a result; the selected users come back to
        // onActivityResult under NEW_CHANNEL_RESULT.
        startActivityForResult(MultipleUserSelectionActivity.getIntent(this, MODE.CHANNEL), NEW_CHANNEL_RESULT)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onNewMessage(message: NewMessageEvent) {

        updateConversation(message.message, "onNewMessage")
    }


    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onConnectionPrivacyStatusChanged(event: ConnectionPrivacyStatusChanged) {

        adapter?.let {
            for (user in it.items) {
                // Only conversations with exactly one member are touched; that member is replaced
                // by the friend entry with the same jid from the event map.
                if (user.members?.size == 1 && event.friends.containsKey(user.members!![0].jid)) {
                    user.members!![0] = event.friends[user.members!![0].jid]!!
                }
            }
        }
        // Handler() binds to the main looper here because MAIN_ORDERED delivers on the main
        // thread, so presenter.onViewCreated runs there after 3000 ms.
        Handler().postDelayed({
            presenter.onViewCreated()
        }, 3000)

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onUpdateConversation(event: UpdateConversationEvent) = GlobalScope.launch(Dispatchers.IO) {

        updateConversation(event.con, "onUpdateConversation")


    }

    private fun updateConversation(message: LocalMessage, from: String) = GlobalScope.launch(Dispatchers.IO) {
        // Scheduled messages whose timestamp is still in the future are not shown yet.
        if (message.isScheduledMessage) {
            if (message.messageTimeStamp > XmppPacketBuilder.getTimestampLong()) {
                return@launch
            }
        }
        Log.d("Conversations", "update conversation from $from")
        try {
            val con = presenter.getConversation(message) ?: return@launch
            // Conversations whose createdByUser is false are skipped on this path.
            if (!con.createdByUser) return@launch
            val users = presenter.getUsers(con)
            var messageToShow = presenter.getLastMessage(con)

            // Keeps the newer of the incoming message and the stored last message. An older
            // incoming message returns early, a newer one replaces it, and equal timestamps keep
            // the stored one. For example, with 200 stored, incoming 150 changes nothing, while
            // incoming 250 is shown.
            if (messageToShow != null && message.messageTimeStamp < messageToShow!!.messageTimeStamp) return@launch
            if (messageToShow != null && message.messageTimeStamp > messageToShow!!.messageTimeStamp) messageToShow = message
            val unreadCount = presenter.getUnreadCount(con)



            // Adapter changes are made on the main thread: the row is upserted and the whole list
            // is re-sorted newest first.
            withContext(Dispatchers.Main.immediate) {
                adapter?.upsertItem(ConversationUi(con, users, messageToShow, unreadCount))
                adapter?.let {
                    it.sortByLastUpdate()

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    private suspend fun updateConversation(con: Conversation, from: String) {
        Log.d("Conversations", "update conversation from $from")
        try {

            if (!con.createdByUser) return
            val users = presenter.getUsers(con)

            // Suspends this coroutine for 432 ms before reading the last message and unread count;
            // delay does not block the IO thread.
            delay(432)

            // Unlike the message overload, the stored last message is used as it is, with no
            // timestamp comparison.
            val messageToShow = presenter.getLastMessage(con)


            val unreadCount = presenter.getUnreadCount(con)



            withContext(Dispatchers.Main.immediate) {
                adapter?.upsertItem(ConversationUi(con, users, messageToShow, unreadCount))
                adapter?.let {
                    it.sortByLastUpdate()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onMessageUpdated(event: MessageUpdateEvent) {
        updateConversation(event.message, "onMessageUpdated")

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onNewConversation(message: NewConversationEvent)  = GlobalScope.launch(Dispatchers.IO) {
        insertNewConversation(message.con)
    }

    /**
     * Called from the IO coroutine in onNewConversation. UI work is posted with runOnUiThread and
     * ends with a full notifyDataSetChanged after the upsert and re-sort.
     */
    fun insertNewConversation(conversation: Conversation) {
        if (!conversation.createdByUser) return
        val users = presenter.getUsers(conversation)
        val messageToShow = presenter.getLastMessage(conversation)
        val unreadCount = presenter.getUnreadCount(conversation)

        runOnUiThread {
            adapter?.upsertItem(ConversationUi(conversation, users, messageToShow, unreadCount))
            adapter?.let {
                it.sortByLastUpdate()

            }
            adapter?.notifyDataSetChanged()
        }
    }

    @Subscribe
    fun onComposingEvent(event: ComposingEvent) {
        var fromId = event.fromId
        // Group composing events are looked up by the group jid, which identifies the
        // conversation; event.fromId is still used below for the composing user's name.
        if (event.isGroup) {
            fromId = event.groupJid
        }

        GlobalScope.launch(Dispatchers.IO) {
            try {

                // A null fromId throws here, and the exception is caught and logged below.
                val conversation = presenter.database.conversationDao().getConversationSyncNullable(fromId!!)
                if (conversation != null && conversation.createdByUser) {
                    findViewById<DialogsList>(R.id.dialogsList).setItemAnimator(null)
                    val users = presenter.getUsers(conversation)
                    val messageToShow = presenter.getLastMessage(conversation)
                    val unreadCount = presenter.getUnreadCount(conversation)

                    runOnUiThread {
                        val conversationUi = ConversationUi(conversation, users, messageToShow, unreadCount)
                        // updateItemById is used instead of upsert and no re-sort follows, so a
                        // composing row keeps its position in the list.
                        conversationUi.composing = event.composing
                        if (event.isGroup) {
                            conversationUi.composingUser = getContactName(this@ConversationsActivity, event.fromId!!)
                        }
                        adapter?.updateItemById(conversationUi)
                    }
                }

            } catch (e: Exception) {
                Log.e("Conversations", "composing update failed for $fromId", e)
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @Synchronized
    fun onDeletedConversation(event: DeleteConversationEvent) {
        adapter?.deleteById(event.conversation.id)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserBlockedUpdateEvent(event: UserBlockedUpdateEvent) {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Time of the last accepted row tap, in elapsedRealtime milliseconds; openConversation uses it
     * to ignore repeated taps.
     */
    var lastClickTime: Long = 0

    private fun initAdapter() {

        if (adapter == null) {
            adapter = FilterableDialogsListAdapter(this)

            adapter?.setDatesFormatter(object : DateFormatter.Formatter {
                // Every date in the list is formatted by getFormattedText with the application's
                // resources; the date must be non-null.
                override fun format(date: Date?): String {
                    val resources = BaseApplication.application!!.resources
                    return date!!.getFormattedText(resources)
                }

            })

            findViewById<DialogsList>(R.id.dialogsList).setAdapter(adapter)
            findViewById<DialogsList>(R.id.dialogsList).addOnScrollListener(bottomScrollListener)
            // Turning off motion event splitting stops two rows from receiving separate touches at
            // the same time.
            findViewById<DialogsList>(R.id.dialogsList).setMotionEventSplittingEnabled(false)
            disableAnimations()

        }
    }

    val bottomScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            try {
                val visibleItemCount = findViewById<DialogsList>(R.id.dialogsList).getLayoutManager()!!.getChildCount()
                val totalItemCount = findViewById<DialogsList>(R.id.dialogsList).getLayoutManager()!!.getItemCount()
            } catch (e: Exception) {
            }

        }
    }


    override fun openConversation(conversationUi: ConversationUi) {
        // Taps within 1000 ms of the last accepted one are ignored. For example, taps at 5000 and
        // 5600 ms open only one chat, while a tap at 6100 ms opens again because lastClickTime is
        // updated only after a chat opens.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return
        }
        startActivity(ChatActivity.getIntent(this, conversationUi.conversation.id))
        findViewById<MaterialSearchView>(R.id.search_view).closeSearch()
        lastClickTime = SystemClock.elapsedRealtime()

    }

    override fun onSearchViewShown() {

    }

    override fun onSearchViewClosed() {

    }

    override fun onSelectionChanged(list: ArrayList<ConversationUi>) {

        // The selection toolbar shows only when at least one row is selected. Archive and mute are
        // forced visible and the message-only actions are hidden.
        findViewById<FrameLayout>(R.id.selection_toolbar).setVisibility(if (list.isEmpty()) View.GONE else View.VISIBLE)
        findViewById<TextView>(R.id.selection_count).setText(list.size.toString())
        findViewById<ImageView>(R.id.star).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.edit).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.info).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.copy).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.forward).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.archive).setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.mute).setVisibility(View.VISIBLE)


        // Listeners are reattached on every selection change, so each one captures the current
        // list.
        findViewById<ImageView>(R.id.delete).setOnClickListener {
            // A single selection fills the string with the conversation's quoted name and several
            // fill it with the quoted count; for example, three rows give "3".
            val dialog_description = if (list.size == 1) getString(R.string.conversation_remove, "\"" + list[0].conversation.name(this) + "\"" ) else getString(R.string.conversation_remove, "\"" + list.size + "\"" )


            MaterialStyledDialog.Builder(this)
                    .setTitle("")
                    .setDescription(dialog_description)
                    .setIcon(R.drawable.ic_delete_black_24dp)
                    .setPositiveText(getString(R.string.ok))
                    .setNegativeText(getString(R.string.cancel))
                    .withIconAnimation(false)
                    .onPositive { _, _ ->
                        presenter.removeConversations(list.toMutableList())
                        // The selection is cleared only after the user confirms; cancel leaves it
                        // unchanged.
                        adapter?.unSelect()
                    }
                    .show()


        }

        findViewById<ImageView>(R.id.mute).setOnClickListener {
            // toMutableList passes a separate copy, so unSelect changing the selection afterwards
            // does not alter what the presenter received.
            presenter.muteConversations(list.toMutableList())
            adapter?.unSelect()
        }
        findViewById<ImageView>(R.id.archive).setOnClickListener {
            presenter.archiveConversations(list.toMutableList())
            adapter?.unSelect()
        }
        findViewById<ImageView>(R.id.selection_back).setOnClickListener {
            adapter?.unSelect()
        }
    }

    override fun onReminderConversationClicked() {
        startActivity(ReminderMessagesActivity.getIntent(this, false))
    }

    var isWaitingComposingFalse = false

    override fun addConversations(conversations: ArrayList<ConversationUi>) {
        // View work is posted to the UI thread; setItems replaces the whole list, which is then
        // sorted newest first.
        runOnUiThread {
            findViewById<MaterialSearchView>(R.id.search_view).closeSearch()

            showProgress(false)
            adapter!!.setItems(conversations)
            adapter?.let {
                it.sortByLastUpdate()
            }
        }
    }

    override fun onDestroy() {
        // Unregistering before super stops events from reaching an activity that is being
        // destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun showProgress(show: Boolean) {
        runOnUiThread {
            // The progress bar stays hidden whatever is requested
            findViewById<ProgressBar>(R.id.progress).setVisibility(View.GONE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        // Both branches require RESULT_OK, so a cancelled screen does nothing here.
        if (requestCode == NEW_CHANNEL_RESULT && resultCode == RESULT_OK) {
            val participants = data?.getStringArrayListExtra("users")!!
            presenter.createNewChannel(participants.toMutableList())
        } else if (requestCode == CONTACT_LIST_RESULT && resultCode == RESULT_OK) {
            // The flags are checked in the order group, broadcast, chat, and only the first true
            // one acts.
            val newGroup = data?.getBooleanExtra("newGroup", false) as Boolean
            val newBroadcast = data?.getBooleanExtra("newBroadcast", false) as Boolean
            val newChat = data?.getBooleanExtra("newChat", false) as Boolean

            if (newGroup) {
                onClickNewGroup()
            } else if (newBroadcast) {
                onClickNewBroadcast()
            } else if (newChat) {
                val user_jid = data?.getStringExtra("user_jid")
                startActivity(ChatActivity.getIntent(this, user_jid!!))
            }
        }
    }


    /**
     * A newly created channel opens straight into its chat.
     */
    override fun onChannelCreated(conversation: Conversation) {
        startActivity(ChatActivity.getIntent(this, conversation.id))
    }

}
