/*
 * Shows a single reminded message with its sender's photo and name above a one-item chat list.
 * onCreate passes the message id from the intent to the presenter, which loads the message in the
 * background and calls setMessage. That method switches to the UI thread, builds the ChatKit
 * adapter and inserts the message. The adapter field is set only there, so getItems and
 * onSelectionChanged must not run before that callback. Editing is disabled, and the reply,
 * forward and edit callbacks do nothing.
 */
package com.tallenia.bowerchat.ui.reminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.adapter.AdapterBuilder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload

class ReminderMessageInfoActivity : BaseActivity<ReminderMessageInfoPresenter>(), ReminderMessageInfoView,
    MessagesListAdapter.SelectionListener, ChatItems {
    companion object {
        /**
         * onCreate reads this "message_id" extra with a non-null assertion, so an intent built any
         * other way without it crashes the screen.
         */
        fun getIntent(context: Context, messageId: String): Intent =
            Intent(context, ReminderMessageInfoActivity::class.java).apply {
                putExtra("message_id", messageId)
            }
    }

    lateinit var adapter: MessagesListAdapter<LocalMessageUi>

    /**
     * Any selection change at once leaves selection mode, so the message never stays selected.
     */
    override fun onSelectionChanged(count: Int) {
        this.adapter.disableSelectionMode()
    }

    override fun instantiatePresenter(): ReminderMessageInfoPresenter =
        ReminderMessageInfoPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.drawable.background_1)
        setContentView(R.layout.reminder_message_information)
        window.setBackgroundDrawableResource(R.drawable.background_1)
        val messageId = intent.getStringExtra("message_id")!!
        presenter.getMessage(messageId)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Back always reopens the reminder list, and finishAffinity then clears this task's
     * activities.
     */
    override fun onBackPressed() {
        startActivityWithNoAnimation(Intent(this, ReminderMessagesActivity::class.java))
        finishAffinity()
    }

    override fun setMessage(localMessage: LocalMessage, profilePhotoURL: String?) {
        runOnUiThread {

            val icon: ImageView = findViewById(R.id.icon)
            val title: TextView = findViewById(R.id.title)
            val messageTime: TextView = findViewById(R.id.message_time)

            // A null or failed URL ends on the placeholder, as error and placeholder share one
            // drawable.
            Glide.with(icon)
                .load(profilePhotoURL)
                .error(R.drawable.profile_placeholder)
                .placeholder(R.drawable.profile_placeholder)
                .into(icon)

            title.text = getContactName(this, localMessage.fromId)
            messageTime.text = getString(R.string.message_sender)

            val payload = ChatPayload(this)

            // Built here rather than in onCreate because it needs the current user's jid; each
            // call replaces the previous adapter.
            adapter = AdapterBuilder.build(
                presenter.currentUserJid,
                payload,
                this
            )

            val messagesList: MessagesList = findViewById(R.id.messagesList)
            messagesList.setAdapter(adapter)

            adapter.addToStart(localMessage.let { LocalMessageUi(it) }, true)

        }
    }

    override fun getDatabase(): BowerDatabase =
        presenter.database

    /**
     * Depends on ChatKit's private field being named "items"; otherwise getDeclaredField throws
     * NoSuchFieldException. The list returned is the adapter's own, not a copy.
     */
    fun getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        // The adapter keeps its items in a private field
        val itemsField = MessagesListAdapter::class.java.getDeclaredField("items")
        itemsField.isAccessible = true

        @Suppress("UNCHECKED_CAST")
        return itemsField.get(adapter) as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    }

    override fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        return getItemsFromAdapter(this.adapter)
    }

    override fun isEditEnabled(): Boolean {
        return false
    }

    override fun repliedMessageClicked(messageId: String) {
    }

    override fun onClickForward(message: LocalMessage) {
    }

    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {
    }


}
