/*
 * Shows the user's sent assistant messages and the actions that can be taken on each one. On every
 * resume the presenter fetches the list and passes it back through setAssistantMessaages, which
 * builds a fresh adapter. Tapping a message looks up the recipient's conversation name on the IO
 * dispatcher, then opens a four-item dialog on the UI thread. Sending to someone else is split
 * across two calls: sendSomeoneElse stores selectedMessage and starts ForwardActivity, and
 * onActivityResult reads that stored message once a conversation comes back.
 */
package com.tallenia.bowerchat.ui.assistant

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.ui.message_info.MessageInfoActivity
import com.tallenia.bowerchat.ui.single_assistant_message.SingleAssistantMessageActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssisstantSentMessagesActivity : BaseActivity<AssistantSentMessagesPresenter>(), AssistantSentMessagesView, AssistantMessagesAdapter.OnClickAssistantMessage {
    /**
     * Wraps its work in runOnUiThread so the presenter may call it from any thread. Each call
     * installs a new layout manager and a new adapter, so the given list replaces whatever was
     * shown before.
     */
    override fun setAssistantMessaages(list: List<LocalMessage>) {
        runOnUiThread {

            findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this@AssisstantSentMessagesActivity)
            adapter = AssistantMessagesAdapter(true, this@AssisstantSentMessagesActivity, list, this@AssisstantSentMessagesActivity)
            findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        }
    }

    /**
     * Only assigned once the presenter first delivers a list, which is why onResume checks
     * isInitialized.
     */
    lateinit var adapter: AssistantMessagesAdapter
    /**
     * Stays null until "send someone else" is chosen, then holds that message until
     * onActivityResult uses it.
     */
    var selectedMessage: LocalMessage? = null

    override fun instantiatePresenter(): AssistantSentMessagesPresenter {
        return AssistantSentMessagesPresenter(this)
    }

    override fun onClickMessage(localMessage: LocalMessage) {
        // getConversationName runs here off the main thread, and showAlertDialog switches back to
        // the UI thread itself.
        GlobalScope.launch(Dispatchers.IO) {
            val recipient = presenter.getConversationName(localMessage.toId)


            showAlertDialog(recipient, localMessage)
        }


    }

    /**
     * Request code that onActivityResult matches to tell the ForwardActivity result apart from
     * others.
     */
    val SELECT_CONVERSATION = 234

    private fun showAlertDialog(name: String, localMessage: LocalMessage){
        runOnUiThread {
            // The array order must match the when branches below: 0 send again, 1 someone else, 2
            // info, 3 remove. Reordering one means reordering the other.
            val items = arrayOf<CharSequence>(getString(R.string.send_again_recepient)+name, getString(R.string.send_someone_else),getString(R.string.info),getString(R.string.remove))
            AlertDialog.Builder(this)
                    .setItems(items, DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            0 -> {//send again
                                sendAgain(localMessage)

                            }
                            1 -> {//send someone else
                                sendSomeoneElse(localMessage)
                            }
                            2->{
                                info(localMessage)

                            }
                            3->{
                                delete(localMessage)
                            }
                        }
                    }).show()
        }


    }

    fun delete(message: LocalMessage){
        presenter.delete(message)
    }
    fun info(message: LocalMessage){
        startActivity(MessageInfoActivity.getIntent(this, message.id))
    }

    fun sendSomeoneElse(message: LocalMessage) {
        // Users without premium get the buy-assistant dialog instead of the forward screen.
        if (AuthManager.getIsPremium(this)) {
            selectedMessage = message
            startActivityForResult(ForwardActivity.getIntent(this,true), SELECT_CONVERSATION)

        } else {
            showBuyAssistantDialog()

        }

    }

    fun sendAgain(message: LocalMessage){
        if (AuthManager.getIsPremium(this)) {

            // Reopens the composer with the message as JSON, addressed to its original
            // conversation.
            startActivity(SingleAssistantMessageActivity.getIntent(this, message.toJson(), message.conversationId))

        } else {
            showBuyAssistantDialog()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == SELECT_CONVERSATION && resultCode == Activity.RESULT_OK) {
            // Only the first id in "sended_users" is used. For example, if three conversations
            // come back, the message is sent to the first one only.
            val selectedConversation = data!!.getStringArrayListExtra("sended_users")

            if (!selectedConversation.isEmpty()) {

                // Relies on selectedMessage having been set in sendSomeoneElse before
                // ForwardActivity was launched.
                startActivity(SingleAssistantMessageActivity.getIntent(this, selectedMessage!!.toJson(), selectedConversation.get(0)))

            }



        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.assistant_messaages_activity)
        showTitle(getString(R.string.messages_sent))

        showBackButton()


    }

    override fun onResume() {
        super.onResume()
        if(::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
        // Fetches again on each resume, which replaces the adapter through setAssistantMessaages.
        presenter.fetchSentAssistantMessages()
    }
}
