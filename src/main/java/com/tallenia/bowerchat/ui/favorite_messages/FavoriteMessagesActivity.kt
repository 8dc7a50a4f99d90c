/*
 * Shows favorite messages in a read-only chat list, either for one conversation or for all
 * conversations when no conversation id is passed. onCreate picks a presenter fetch based on the
 * intent extra. The presenter then calls setMessaages, which builds the adapter on the UI thread,
 * fills it, and sends a tap to ChatActivity. The adapter is lateinit and only exists after
 * setMessaages runs, so getItems and onSelectionChanged depend on that call coming first. The
 * ChatItems overrides report favorite mode on and editing off, and leave forward, edit and reply
 * callbacks empty.
 */
package com.tallenia.bowerchat.ui.favorite_messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.chat.adapter.AdapterBuilder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload

class FavoriteMessagesActivity : BaseActivity<FavoriteMessagePresenter>(), FavoriteMessagesView,
    ChatItems, MessagesListAdapter.SelectionListener {
    override fun isEditEnabled(): Boolean {
        return false
    }

    override fun isFavoriteMode(): Boolean {
        return true
    }

    override fun onClickForward(message: LocalMessage) {
    }

    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {
    }

    override fun repliedMessageClicked(messageId: String) {
    }

    /**
     * Null means no conversation filter; it is set once from the "conversation_id" extra in
     * onCreate.
     */
    var conversationId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.favorite_messages)
        // The key must match the one written by getIntent; the no-argument getIntent omits it,
        // which leads to the all-conversations fetch.
        conversationId = intent.getStringExtra("conversation_id")
        if (conversationId == null) {
            presenter.fetchAllFavoriteMessages()
        } else {
            presenter.fetchFavoriteMessages(conversationId!!)
        }
        showTitle(getString(R.string.favorite_messages))
        showBackButton()
    }

    override fun getDatabase(): BowerDatabase = presenter.database

    companion object {
        fun getIntent(context: Context, conversationId: String): Intent {
            return Intent(context, FavoriteMessagesActivity::class.java).apply {
                putExtra("conversation_id", conversationId)
            }
        }

        fun getIntent(context: Context): Intent {
            return Intent(context, FavoriteMessagesActivity::class.java)
        }
    }

    override fun instantiatePresenter() = FavoriteMessagePresenter(this)

    /**
     * Each call creates a new adapter and attaches it, so any earlier rows are replaced, not
     * appended to.
     */
    override fun setMessaages(list: List<LocalMessage>) = runOnUiThread {
        val chatPayload = ChatPayload(this)
        adapter =
            AdapterBuilder.build(AuthManager.getJid(this), chatPayload, this)
        findViewById<MessagesList>(R.id.messagesList).setLayoutManager(LinearLayoutManager(this))
        findViewById<MessagesList>(R.id.messagesList).setAdapter(adapter)
        adapter.addToEnd(list.map { LocalMessageUi(it, true) }, false)
        adapter.setOnMessageClickListener {
            // Opens the chat at the tapped message's id within that message's own conversation,
            // which works for results from the all-conversations query too.
            startActivity(ChatActivity.getIntent(this, it.localMessage.id, it.localMessage.conversationId))
        }
    }

    // Reads the adapter's private "items" list via reflection
    fun getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        val field = MessagesListAdapter::class.java.getDeclaredField("items")
        field.setAccessible(true)
        val items = field.get(adapter) as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
        return items
    }

    /**
     * Throws UninitializedPropertyAccessException if called before setMessaages has assigned
     * adapter.
     */
    override fun getItems() = getItemsFromAdapter(adapter)

    lateinit var adapter: MessagesListAdapter<LocalMessageUi>

    override fun onSelectionChanged(count: Int) {
        // Cancels selection on any change, so favorite rows never stay selected.
        adapter.disableSelectionMode()
    }
}
