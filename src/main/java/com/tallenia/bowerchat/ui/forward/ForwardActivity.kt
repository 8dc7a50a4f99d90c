/*
 * Lets the user pick recipients (conversations or contacts) and then forwards stored messages,
 * sends an edited text or a file to them, or just returns the picked ids to the caller. The
 * getIntent builder used to launch it sets the extras that choose the mode. onCreate asks the
 * presenter to load any message ids, which come back through setMessages. The adapter reports
 * picks through onSelectedListChanged, which rebuilds selectedUsers. The send button then branches
 * on whichever extra is present, and media files pass through MediaPreviewActivity first, whose
 * result in onActivityResult triggers the per-recipient sends.
 */
package com.tallenia.bowerchat.ui.forward

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.tallenia.bowerchat.Constants.MimeType
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.media_preview.MediaPreviewActivity
import com.yarolegovich.lovelydialog.LovelyTextInputDialog
import com.yarolegovich.lovelydialog.ViewConfigurator

import java.io.File
import java.util.Collections

import kotlinx.android.synthetic.main.reply_acitivity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ForwardActivity : BaseActivity<ReplyPresenter>(), ReplyView, ReplyAdapter.OnSelectedListChanged, MaterialSearchView.OnQueryTextListener, MaterialSearchView.SearchViewListener {

    private val TAG = "ReplyActivity"
    /**
     * Request code for the media preview launched from sendFileMessage; onActivityResult acts only
     * on results carrying this code.
     */
    internal val REQUEST_CODE_GALLERY_PREVIEW = 230

    /**
     * Ids passed in through "message_ids"; null when the activity was opened in another mode.
     */
    var messageIds: ArrayList<String>? = null
    /**
     * Ids of the currently picked recipients (conversation ids or friend jids), replaced wholesale
     * on every selection change.
     */
    var selectedUsers = ArrayList<String>()

    override fun instantiatePresenter(): ReplyPresenter {
        return ReplyPresenter(this)
    }

    lateinit var adapter: ReplyAdapter
    /**
     * Set only by setMessages after the presenter's database load, so send checks isInitialized
     * before reading it.
     */
    lateinit var messages: List<LocalMessage>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.reply_acitivity)
        setSupportActionBar(toolbar)
        showTitle(getString(R.string.forward_to))

        // Only the extra's presence switches the title here, while the send button and selection
        // handler read its boolean value.
        if (intent.hasExtra("isSingleSelectMode")) {
            showTitle(getString(R.string.send_to))
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)

        if (intent.hasExtra("message_ids")) {
            messageIds = intent.getStringArrayListExtra("message_ids")
            // The loaded messages are not returned here; they arrive later through setMessages.
            presenter.getMessagesFromDatabase(messageIds!!)
        }

        recycler_view.layoutManager = LinearLayoutManager(this)

        adapter = ReplyAdapter(
            recycler_view,
            presenter.database,
            resources,
            this
        )

        recycler_view.adapter = adapter

        // In single-select mode the button only returns the selection; otherwise it sends
        // according to the launching extras.
        send.setOnClickListener {
            if (intent.getBooleanExtra("isSingleSelectMode", false)) {
                setResultAndFinish()
            } else {
                send()
            }
        }

        search_view.setOnQueryTextListener(this)
        search_view.setOnSearchViewListener(this)


    }

    /**
     * Precedence is loaded messages first, then text, then file, so only the first matching branch
     * runs; with none of them present nothing happens.
     */
    private fun send() {
        if (this::messages.isInitialized) {
            // Reverses the loaded list in place before handing it to the presenter.
            Collections.reverse(messages)
            presenter.sendMessages(selectedUsers, messages, true)
        } else if (intent.hasExtra("textMessage")) {
            val textMessage = intent.getStringExtra("textMessage")
            showTextMessageDialog(textMessage)
        } else if (intent.hasExtra("file")) {
            val path = intent.getStringExtra("file")
            // The mime type travels as an enum ordinal, with 0 used when the extra is missing; an
            // ordinal of 2 selects MimeType.values()[2].
            val mimeType = MimeType.values()[intent.getIntExtra("mimeType", 0)]
            sendFileMessage(path, mimeType)
        }
    }

    /**
     * Runs on the IO dispatcher; send does not wait on the returned Job.
     */
    private fun sendFileMessage(path: String, mimeType: MimeType): Job = GlobalScope.launch(Dispatchers.IO) {
        // Handle audio and documents directly.
        when (mimeType) {
            MimeType.DOCUMENT -> {
                presenter.sendDocumentMessage(selectedUsers, path)
                setResultAndFinish()
            }

            MimeType.AUDIO -> {
                presenter.sendAudioMessage(selectedUsers, path)
                setResultAndFinish()
            }

            else -> {
                // Any other media type goes through the media preview first.
                val intent = MediaPreviewActivity.getIntent(
                    this@ForwardActivity,
                    path,
                    selectedUsers,
                    false,
                    presenter.database
                )
                // startActivityForResult is posted back to the main thread from the IO coroutine.
                runOnUiThread { startActivityForResult(intent, REQUEST_CODE_GALLERY_PREVIEW) }
            }
        }
    }

    /**
     * Shows the text in an editable dialog; on confirm the edited text becomes a new TEXT message
     * from the user's own jid, handed to the presenter with selectedUsers.
     */
    private fun showTextMessageDialog(textMessage: String) {
        LovelyTextInputDialog(this)
            .setTopColor(resources.getColor(R.color.bowerGreen))
            .setTopTitleColor(Color.WHITE)
            .setTopTitle(getString(R.string.send_text_message))
            .configureEditText(object : ViewConfigurator<EditText> {
                // Focuses the input and opens the keyboard when the dialog sets up its field.
                override fun configureView(view: EditText) {
                    view.requestFocus()
                    showKeyboard()
                }
            })
            .setInitialInput(textMessage)
            .setConfirmButton(android.R.string.ok, LovelyTextInputDialog.OnTextInputConfirmListener {
                val message = XmppPacketBuilder.createMessage(it, AuthManager.getJid(this@ForwardActivity), "", MessageType.TEXT)
                // Passes false here, whereas the forward path in send passes true.
                presenter.sendMessages(selectedUsers, listOf(message), false)
            })
            .setConfirmButtonColor(resources.getColor(R.color.bowerGreen))
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.reply_menu, menu)
        val item = menu.findItem(R.id.mcp_action_search)
        // Binds the search view to the toolbar's search item so it opens from that action.
        search_view.setMenuItem(item)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Returns true for every item, so this activity consumes all menu selections itself.
            android.R.id.home -> onBackPressed()
        }
        return true
    }

    /**
     * Both send paths and single-select mode end here, handing the picked ids back as an OK result
     * under "sended_users".
     */
    override fun setResultAndFinish() {
        val data = Intent()
        data.putStringArrayListExtra("sended_users", selectedUsers)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Up navigation cancels instead of returning a selection.
     */
    override fun onNavigateUp(): Boolean {
        setResult(Activity.RESULT_CANCELED)
        finish()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle result of media preview
        if (requestCode == REQUEST_CODE_GALLERY_PREVIEW && resultCode == Activity.RESULT_OK) {
            val mediaUris = data?.getStringArrayListExtra("files")
            val captions = data?.getStringArrayListExtra("captions")

            // Each recipient gets each file: for 2 recipients and 3 files, sendMediaMessage runs 6
            // times, each file paired with the caption at the same index.
            selectedUsers.forEach {
                mediaUris!!.forEachIndexed { index, s ->
                    val caption = captions?.get(index)
                    presenter.sendMediaMessage(this, it, s, caption)
                }
            }

            Toast.makeText(this, getString(R.string.forward_success), Toast.LENGTH_SHORT).show()
            setResultAndFinish()
        }
    }

    /**
     * After this runs, send forwards these messages instead of acting on text or file extras.
     */
    override fun setMessages(messages: ArrayList<LocalMessage>) {
        this.messages = messages
    }

    /**
     * Rebuilds the recipients from scratch on each change, so deselected items drop out; items
     * that are neither Conversation nor FriendUser are skipped.
     */
    override fun onSelectedListChanged(list: List<Any>) {
        selectedUsers = ArrayList<String>()
        // Comma-separated banner label with a trailing comma; two picks named A and B give "A,B,".
        var names = ""

        for (item in list) {
            when (item) {
                is Conversation -> {
                    names += item.name(this) + ","
                    selectedUsers.add(item.id)
                }
                is FriendUser -> {
                    names += getContactName(this, item.phoneNumber) + ","
                    selectedUsers.add(item.jid)
                }
            }
        }

        // In single-select mode the first non-empty selection returns at once, without waiting for
        // the send button.
        if (!selectedUsers.isEmpty() && intent.getBooleanExtra("isSingleSelectMode", false)) {
            setResultAndFinish()
        }

        selected_users.text = names

        // The banner is hidden when nothing is picked.
        if (list.isEmpty()) {
            selected_view.visibility = View.GONE
        } else {
            selected_view.visibility = View.VISIBLE
        }
    }

    override fun showMaxSelectedError() {
        showError(getString(R.string.forward_limit))
    }

    /**
     * Search open and close need no handling; only query text filters the list.
     */
    override fun onSearchViewShown() {

    }

    override fun onSearchViewClosed() {

    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Submitting and typing both filter the adapter with the current query text.
        adapter.filter.filter(query)
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        adapter.filter.filter(newText)
        return false
    }

    companion object {
        /**
         * Forward mode: the ids are loaded from the database in onCreate.
         */
        fun getIntent(context: Context, messageIds: ArrayList<String>): Intent {
            val intent = Intent(context, ForwardActivity::class.java)
            intent.putStringArrayListExtra("message_ids", messageIds)
            return intent
        }

        /**
         * Text mode: the text is shown in an editable dialog before sending.
         */
        fun getIntent(context: Context, textMessage: String): Intent {
            val intent = Intent(context, ForwardActivity::class.java)
            intent.putExtra("textMessage", textMessage)
            return intent
        }

        /**
         * File mode: stores the path and the enum ordinal, which send turns back into a MimeType.
         */
        fun getIntent(context: Context, file: File, mimeType: MimeType): Intent {
            val intent = Intent(context, ForwardActivity::class.java)
            intent.putExtra("file", file.path)
            intent.putExtra("mimeType", mimeType.ordinal)
            return intent
        }

        /**
         * Picker mode: with true, the activity only returns the chosen ids.
         */
        fun getIntent(context: Context, isSingleSelectMode: Boolean): Intent {
            val intent = Intent(context, ForwardActivity::class.java)
            intent.putExtra("isSingleSelectMode", isSingleSelectMode)
            return intent
        }
    }

}
