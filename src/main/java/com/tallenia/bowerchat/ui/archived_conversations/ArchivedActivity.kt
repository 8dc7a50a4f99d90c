/*
 * Shows the user's archived conversations in a chat list and lets them reopen, unarchive or delete
 * each one. On creation the presenter starts fetching, then calls setConversations from a
 * background thread. That call moves to the UI thread, builds the adapter the first time only, and
 * replaces the list items. A long press opens a two-option dialog, and both options hand the work
 * to the presenter, which then refetches and pushes a fresh list back through setConversations.
 */
package com.tallenia.bowerchat.ui.archived_conversations

import android.app.AlertDialog
import android.os.Bundle
import com.stfalcon.chatkit.dialogs.DialogsList
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.ConversationUi
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.chat.adapter.getFormattedText
import com.tallenia.bowerchat.ui.conversation.FilterableDialogsListAdapter

class ArchivedActivity : BaseActivity<ArchivedPresenter>(), ArchivedView, FilterableDialogsListAdapter.DialogsCallback {
    var adapter: FilterableDialogsListAdapter? = null
    /**
     * Tapping a row opens the chat screen, keyed only by the conversation's id.
     */
    override fun openConversation(it: ConversationUi) {
        startActivity(ChatActivity.getIntent(this, it.conversation.id))
    }

    /**
     * Each selection change is answered by clearing the selection through unSelectNoCallback.
     */
    override fun onSelectionChanged(list: ArrayList<ConversationUi>) {
        adapter?.unSelectNoCallback()
    }

    override fun setConversations(archivedConversations: ArrayList<ConversationUi>) {
        // The presenter calls this from an IO coroutine, so the adapter work is posted to the main
        // thread, where views may be touched.
        runOnUiThread {
            initAdapter()
            adapter?.setItems(archivedConversations)
        }
    }

    override fun onReminderConversationClicked() {}
    override fun instantiatePresenter(): ArchivedPresenter {
        return ArchivedPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.archived_activity)
        val title = getString(R.string.archived_conversations)
        showTitle(title)
        showBackButton()
        presenter.fetchArchivedConversations()

    }

    /**
     * The null check means listeners and the list binding are set up once, and later refreshes
     * only swap items.
     */
    private fun initAdapter() {
        if (adapter == null) {
            adapter = FilterableDialogsListAdapter(this)
            // Dates come from getFormattedText with the application's resources, and the !! throws
            // if BaseApplication.application is null.
            adapter?.setDatesFormatter { date ->
                        date.getFormattedText(BaseApplication.application!!.resources)
            }
            adapter?.setOnDialogLongClickListener {
                showDialog(it.conversation)
            }
            findViewById<DialogsList>(R.id.dialogsList).setAdapter(adapter)
        }
    }

    private fun showDialog(conversation: Conversation) {
        val arr = arrayOf(getString(R.string.unarchive), getString(R.string.remove))
        // which is the index of the tapped entry in arr, so the order of arr must match the
        // branches below: 0 is unarchive and 1 is remove.
        AlertDialog.Builder(this).setItems(arr) { dialog, which ->
            when (which) {
                0 -> unarchive(conversation)
                1 -> remove(conversation)
                else -> {
                }
            }
        }.show()
    }

    fun remove(conversation: Conversation) {
        presenter.remove(conversation)
    }

    fun unarchive(conversation: Conversation) {
        presenter.unarchive(conversation)
    }
}
