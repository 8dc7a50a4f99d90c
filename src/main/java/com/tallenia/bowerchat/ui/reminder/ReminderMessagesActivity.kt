/*
 * Lists reminded messages in two RecyclerViews, past and future, and offers actions for each
 * message. onCreate starts an IO coroutine that asks the presenter to fetch reminders.
 * setRemindMessagesView then reads the presenter's past and future lists and binds each to its own
 * adapter on the UI thread. Tapping a row opens a dialog that leads to the info screen or the
 * chat, or deletes the reminder through the presenter. Back navigation depends on whether the
 * screen was opened from settings.
 */
package com.tallenia.bowerchat.ui.reminder

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.settings.SettingsActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ReminderMessagesActivity : BaseActivity<ReminderMessagesPresenter>(),
    ReminderMessagesView,
    ReminderMessagesAdapter.OnClickAssistantMessage {
    companion object {
        /**
         * fromSettings decides where back navigation goes; an intent without the extra is treated
         * as false.
         */
        fun getIntent(context: Context, fromSettings: Boolean): Intent =
            Intent(context, ReminderMessagesActivity::class.java).apply {
                putExtra("fromSettings", fromSettings)
            }
    }

    override fun instantiatePresenter(): ReminderMessagesPresenter =
        ReminderMessagesPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reminder_messages_activity)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        fetchRemindedMessages()
    }

    /**
     * Runs the presenter's fetch on the IO dispatcher so it stays off the main thread.
     */
    private fun fetchRemindedMessages() = GlobalScope.launch(Dispatchers.IO) {
        presenter.fetchRemindedMessages()
    }

    /**
     * Back replaces the whole task with settings when the screen was opened from there, and with
     * the conversation list otherwise. finishAffinity removes this screen and those below it.
     */
    override fun onBackPressed() {
        if (intent.getBooleanExtra("fromSettings", false)) {
            startActivityWithNoAnimation(Intent(this, SettingsActivity::class.java))
            finishAffinity()
        } else {
            startActivityWithNoAnimation(Intent(this, ConversationsActivity::class.java))
            finishAffinity()
        }
    }

    override fun onClickMessage(localMessage: LocalMessage) {
        val info = getString(R.string.info)
        val goMessageConversation: String = getString(R.string.go_message_conversation)
        val deleteRemind: String = getString(R.string.delete_remind)

        // Provide options for the action sheet
        val options = arrayOf<CharSequence>(info, goMessageConversation, deleteRemind)

        // The indices in the when block follow the order of options, so reordering the array needs
        // the same change here. Dismissing the dialog picks no index and does nothing.
        AlertDialog.Builder(this)
            .setItems(options) { _, index ->
                when (index) {
                    0 -> info(localMessage)
                    1 -> goToConversation(localMessage)
                    2 -> delete(localMessage)
                }
            }.show()
    }

    /**
     * Passes the message id along with its conversation id to the chat screen.
     */
    private fun goToConversation(localMessage: LocalMessage) {
        startActivity(
            ChatActivity.getIntent(
                this,
                localMessage.id,
                localMessage.conversationId
            )
        )
    }

    private fun info(message: LocalMessage) {
        startActivity(
            ReminderMessageInfoActivity.getIntent(
                this,
                message.id
            )
        )
    }

    private fun delete(message: LocalMessage) {
        presenter.delete(message)
    }

    /**
     * Builds fresh adapters for both lists on each call. The work is posted to the UI thread
     * because views may only be touched there.
     */
    override fun setRemindMessagesView() {
        runOnUiThread {
            val pastMessages = presenter.pastRemindedMessages
            val futureMessages = presenter.futureRemindedMessages
            findViewById<RecyclerView>(R.id.past_messages).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = ReminderMessagesAdapter(this@ReminderMessagesActivity, pastMessages, this@ReminderMessagesActivity)
            }
            findViewById<RecyclerView>(R.id.future_messages).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = ReminderMessagesAdapter(this@ReminderMessagesActivity, futureMessages, this@ReminderMessagesActivity)
            }
        }
    }
}
