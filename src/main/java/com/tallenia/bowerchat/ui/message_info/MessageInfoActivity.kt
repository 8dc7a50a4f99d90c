/*
 * Shows the delivery details of one chat message, named by the "message_id" extra. onCreate asks
 * the presenter for the message, and pull-to-refresh repeats that request. The presenter answers
 * through one of two view callbacks. setMessage takes a single message and fills the sent,
 * delivered and seen times. setChannelMessage takes the root message plus a map of recipients to
 * their copies, and sorts each recipient into a status section. Both callbacks rebuild the
 * adapter, which getItems and onSelectionChanged then depend on.
 */
package com.tallenia.bowerchat.ui.message_info

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.chat.adapter.AdapterBuilder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.utils.DateUtils

import java.util.Locale

class MessageInfoActivity : BaseActivity<MessageInfoPresenter>(), MessageInfoView,
    MessagesListAdapter.SelectionListener, ChatItems {

    /**
     * Lateinit and assigned only in setMessage or setChannelMessage, so reading it before either
     * has run throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: MessagesListAdapter<LocalMessageUi>
    /**
     * Request code for the forward screen; onActivityResult ignores results that carry any other
     * code.
     */
    private val REPLY_ACTIVITY = 232

    /**
     * Turns selection off as soon as it changes, so messages on this screen never stay selected.
     */
    override fun onSelectionChanged(count: Int) {
        adapter.disableSelectionMode()
    }

    override fun isEditEnabled() = false
    override fun repliedMessageClicked(messageId: String) {}

    override fun instantiatePresenter(): MessageInfoPresenter = MessageInfoPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawableResource(R.drawable.background_1)
        setContentView(R.layout.message_information)

        window.setBackgroundDrawableResource(R.drawable.background_1)

        val messageId = intent.getStringExtra("message_id")

        // The !! makes a launch without the extra throw here; after it, messageId is smart-cast to
        // non-null for the refresh listener below.
        presenter.getMessage(messageId!!)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        (findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)).setOnRefreshListener {
            presenter.getMessage(messageId)
        }
    }

    override fun setMessage(localMessage: LocalMessage) {
        // All view work is wrapped in runOnUiThread, so the presenter may call this from a
        // background thread.
        runOnUiThread{
            findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
            val payload = ChatPayload(this)
            // A new adapter is built on every call, so a refresh replaces the shown message
            // instead of adding a second copy.
            adapter = AdapterBuilder.build(presenter.getCurrentUserJid(), payload, this)
            findViewById<MessagesList>(R.id.messagesList).setAdapter(adapter)
            adapter.addToStart(LocalMessageUi(localMessage), false)

            // A timestamp of 0 or less counts as unset and leaves the matching label as the layout
            // defined it. For example, arrivedTimeStamp 0 before delivery leaves deliveredTime
            // untouched.
            if(localMessage.arrivedTimeStamp > 0) {
                findViewById<TextView>(R.id.deliveredTime).text =
                    DateUtils.getBriefRelativeTimeSpanString(this, Locale.getDefault(),localMessage.arrivedTimeStamp)
            }

            if(localMessage.messageTimeStamp > 0) {
                findViewById<TextView>(R.id.sentTime).text =
                    DateUtils.getBriefRelativeTimeSpanString(this, Locale.getDefault(),localMessage.messageTimeStamp)
            }

            if(localMessage.seenTimeStamp > 0) {
                findViewById<TextView>(R.id.seenTime).text =
                    DateUtils.getBriefRelativeTimeSpanString(this, Locale.getDefault(),localMessage.seenTimeStamp)
            }
            findViewById<LinearLayout>(R.id.chatMessageLayout).visibility = View.VISIBLE
            // Scheduled messages hide the send_section card and keep only the message itself
            // visible.
            if(localMessage.isScheduledMessage){
                findViewById<CardView>(R.id.send_section).visibility = View.GONE
            }
        }
    }

    override fun setChannelMessage(
        rootMessage: LocalMessage,
        hashMap: HashMap<FriendUser, LocalMessage>
    ) {
        // Same adapter rebuild as setMessage, then all four recipient lists are emptied and their
        // cards hidden before refilling. Without this, a pull-to-refresh would append duplicate
        // rows.
        runOnUiThread {
            findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
            val payload = ChatPayload(this)
            adapter = AdapterBuilder.build(presenter.getCurrentUserJid(), payload, this)
            findViewById<MessagesList>(R.id.messagesList).setAdapter(adapter)
            adapter.addToStart(LocalMessageUi(rootMessage), false)
            findViewById<LinearLayout>(R.id.multi_message).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.delivered_to).removeAllViews()
            findViewById<LinearLayout>(R.id.read_by).removeAllViews()
            findViewById<LinearLayout>(R.id.sent_to).removeAllViews()
            findViewById<LinearLayout>(R.id.waiting).removeAllViews()
            findViewById<CardView>(R.id.read_by_container).visibility = View.GONE
            findViewById<CardView>(R.id.send_to_container).visibility = View.GONE
            findViewById<CardView>(R.id.delivered_to_container).visibility = View.GONE
            findViewById<CardView>(R.id.wait_container).visibility = View.GONE

            // HashMap iteration order is unspecified, so the row order inside each section is not
            // stable between refreshes.
            for ((key, value) in hashMap.entries) {
                addUser(key, value)
            }
        }
    }

    override fun getDatabase(): BowerDatabase
        = presenter.database

    /**
     * Inflates one recipient row and files it by that recipient's copy of the message. SEEN goes
     * to read_by with seenTimeStamp, RECEIVED goes to delivered_to with arrivedTimeStamp, and
     * WAITING or SENT goes to sent_to with messageTimeStamp. A card is shown only once a row lands
     * in it. A row with any other status is attached nowhere. These times are formatted with no
     * check for a value of 0 or less, unlike setMessage.
     */
    private fun addUser(user: FriendUser, localMessage: LocalMessage) {
        val mview = LayoutInflater.from(this).inflate(R.layout.message_info_user, null, false)
        val avatarview = mview.findViewById<ImageView>(R.id.avatar)
        val titleview = mview.findViewById<TextView>(R.id.title)
        val messageTimeTextView = mview.findViewById<TextView>(R.id.message_time)
        // The placeholder shows while the picture loads and also replaces it if loading fails.
        Glide.with(avatarview).load(user.profilePictureURL)
            .error(R.drawable.profile_placeholder)
            .placeholder(R.drawable.profile_placeholder).into(avatarview)
        titleview.text = getContactName(this,user.phoneNumber)
        if (localMessage.status == MessageStatus.SEEN) {
            messageTimeTextView.text = DateUtils.getBriefRelativeTimeSpanString(this, Locale.getDefault(),localMessage.seenTimeStamp)
            findViewById<LinearLayout>(R.id.read_by).addView(mview)
            findViewById<CardView>(R.id.read_by_container).visibility = View.VISIBLE
        }
        if (localMessage.status == MessageStatus.RECEIVED) {
            messageTimeTextView.text = DateUtils.getBriefRelativeTimeSpanString(this, Locale.getDefault(),localMessage.arrivedTimeStamp)
            findViewById<LinearLayout>(R.id.delivered_to).addView(mview)
            findViewById<CardView>(R.id.delivered_to_container).visibility = View.VISIBLE
        }
        if (localMessage.status == MessageStatus.WAITING || localMessage.status == MessageStatus.SENT) {
            messageTimeTextView.text = DateUtils.getBriefRelativeTimeSpanString(this, Locale.getDefault(),localMessage.messageTimeStamp)
            findViewById<LinearLayout>(R.id.sent_to).addView(mview)
            findViewById<CardView>(R.id.send_to_container).visibility = View.VISIBLE
        }
        // Tapping a recipient row opens the one-to-one chat with that user's jid.
        mview.setOnClickListener{
            startActivity(ChatActivity.getIntent(this, user.jid))
        }
    }

    // Reads the adapter's private item list via reflection.
    fun getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        // Field.get returns the adapter's own list object, so changes the adapter makes later show
        // up in the returned list. The generic cast is unchecked.
        val f =
            MessagesListAdapter::class.java.getDeclaredField("items") //NoSuchFieldException
        f.isAccessible = true
        return f[adapter] as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> //IllegalAccessException
    }

    /**
     * Satisfies ChatItems by reading the current adapter, so it needs one of the two set callbacks
     * to have run.
     */
    override fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
        = getItemsFromAdapter(adapter)

    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {

    }

    /**
     * Forwards only this one message id. The result comes back to onActivityResult under
     * REPLY_ACTIVITY.
     */
    override fun onClickForward(message: LocalMessage) {
        startActivityForResult(
            ForwardActivity.getIntent(getContext(), arrayListOf(message.id)),
            REPLY_ACTIVITY
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REPLY_ACTIVITY){
            if(resultCode == Activity.RESULT_OK) {
                // With RESULT_OK, a null data intent or a missing "sended_users" extra throws
                // here.
                val sendedUsers = data?.getStringArrayListExtra("sended_users")!!
                // An empty list keeps this screen open. More than one recipient shows a success
                // message and stays. Exactly one, for example ["a@host"], opens that chat and
                // closes this screen.
                if (sendedUsers.isEmpty())
                    return
                else if (sendedUsers.size > 1) {
                    showSuccess(getString(R.string.forward_success))
                    return
                }
                startActivity(ChatActivity.getIntent(this, sendedUsers[0]))
                finish()
            }
        }
    }

    companion object {
        /**
         * Stores the id under the same "message_id" key that onCreate reads.
         */
        fun getIntent(context: Context, messageId: String) :Intent {
            val intent = Intent(context, MessageInfoActivity::class.java)
            intent.putExtra("message_id", messageId)
            return intent
        }
    }
}
