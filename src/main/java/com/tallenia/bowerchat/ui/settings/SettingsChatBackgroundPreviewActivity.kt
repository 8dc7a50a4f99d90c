/*
 * Previews a chat background behind a sample conversation and saves it when the check mark is
 * tapped. The background comes from a file path extra or, failing that, a drawable id extra. The
 * same choice is read again when saving. The presenter supplies the sample messages through
 * setMessaages, which builds the lateinit adapter that getItems and onSelectionChanged rely on.
 * The edit, forward and reply callbacks do nothing here.
 */
package com.tallenia.bowerchat.ui.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.AdapterBuilder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload

class SettingsChatBackgroundPreviewActivity : BaseActivity<SettingsChatBackgroundPreviewPresenter>(),
    SettingsChatBackgroundPreviewView, ChatItems, MessagesListAdapter.SelectionListener {

    lateinit var adapter: MessagesListAdapter<LocalMessageUi>

    companion object {
        // Stores the id under conversation_id. Neither builder sets path or resId, so the caller
        // must add one of them, or the preview falls back to background_1.
        fun getIntent(context: Context, conversationId: String): Intent {
            val intent = Intent(context, SettingsChatBackgroundPreviewActivity::class.java)
            intent.putExtra("conversation_id", conversationId)
            return intent
        }

        fun getIntent(context: Context): Intent {
            return Intent(context, SettingsChatBackgroundPreviewActivity::class.java)
        }
    }


    override fun instantiatePresenter(): SettingsChatBackgroundPreviewPresenter {
        return SettingsChatBackgroundPreviewPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window background is set before setContentView so the sample messages are drawn over
        // it, and a path takes precedence over resId.
        val path = intent.getStringExtra("path")
        if (path != null) {
            window.setBackgroundDrawable(Drawable.createFromPath(path))
        } else {
            val id = intent.getIntExtra("resId", R.drawable.background_1)
            window.setBackgroundDrawableResource(id)
        }

        setContentView(R.layout.settings_chat_backgrounds_preview_activity)
        showTitle(getString(R.string.preview))
        showBackButton()

        // The presenter answers by calling setMessaages, which is where the adapter first gets
        // assigned.
        presenter.initFakeMessageList()
    }

    var conversationId: String? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.check_mark, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for any item, whether or not it is handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
            }
            R.id.check_mark -> {
                // Saving is handed to the presenter and the screen finishes at once, so the
                // progress bar is visible only until finish takes effect. RESULT_OK tells the
                // caller that a background was chosen.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                val path = intent.getStringExtra("path")
                if (path != null) {
                    presenter.setNewChatBackground(path)
                } else {
                    val id = intent.getIntExtra("resId", R.drawable.background_1)
                    presenter.setNewChatBackground(id)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }

        }
        return true
    }

    // MessagesListAdapter keeps its items private, so they are read by reflection
    fun getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        // getDeclaredField throws NoSuchFieldException if the library adapter has no field named
        // items. The cast below is unchecked, so a different element type would fail only where
        // the items are used.
        val itemsField = MessagesListAdapter::class.java.getDeclaredField("items")
        itemsField.isAccessible = true

        @Suppress("UNCHECKED_CAST")
        return itemsField.get(adapter) as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    }

    /**
     * Reads the lateinit adapter, so calling this before setMessaages has run throws
     * UninitializedPropertyAccessException.
     */
    override fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        return getItemsFromAdapter(adapter)
    }

    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {

    }

    override fun repliedMessageClicked(messageId: String) {
    }

    override fun onClickForward(message: LocalMessage) {
    }

    override fun setMessaages(list: List<LocalMessage>) {
        // Building the adapter and binding the list touch views, so they are posted to the UI
        // thread. Each call builds a fresh adapter that replaces the previous one.
        runOnUiThread {
            val payload = ChatPayload(this)
            adapter = AdapterBuilder.build(
                AuthManager.getJid(this),
                payload, this
            ) as MessagesListAdapter<LocalMessageUi>

            findViewById<MessagesList>(R.id.messagesList).layoutManager = LinearLayoutManager(this)
            findViewById<MessagesList>(R.id.messagesList).setAdapter(adapter)
            adapter.addToEnd(list.map { localMessage -> LocalMessageUi(localMessage) }, false)
        }
    }

    override fun getDatabase(): BowerDatabase {
        return presenter.database
    }

    /**
     * Any selection is cancelled as soon as it changes, so the preview never stays in selection
     * mode.
     */
    override fun onSelectionChanged(count: Int) {
        adapter.disableSelectionMode()
    }

    override fun isEditEnabled(): Boolean {
        return false
    }

    override fun isFavoriteMode(): Boolean {
        return true
    }
}
