/*
 * Shows one conversation's members in a bare RecyclerView. The id comes from the "conversation_id"
 * extra that getIntent puts in. The conversation and its users are loaded on an IO coroutine, and
 * then, on the UI thread, the title is set and a UsersAdapter is attached with the group admins.
 * If no stored conversation has that id, the coroutine returns early, leaving an empty list and
 * the default title.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every member of a group or broadcast list, admins marked; a tap opens the member's details.
 */
class GroupMembersActivity : AppCompatActivity(), UsersAdapter.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        setContentView(list)
        GlobalScope.launch(Dispatchers.IO) {
            val database = BowerDatabase.getInstance(this@GroupMembersActivity)!!
            // The extra must be present, because a missing extra makes the !! throw inside the
            // background coroutine.
            val conversation = database.conversationDao().getConversationSyncNullable(intent.getStringExtra("conversation_id")!!)
                    ?: return@launch
            val users = conversation.getUsersSync(database.userDao())
            // The title and adapter change views, which must happen on the main thread, so the
            // results are handed back from the IO coroutine.
            runOnUiThread {
                title = conversation.name(this@GroupMembersActivity)
                list.adapter = UsersAdapter(conversation.groupAdmins, users, this@GroupMembersActivity)
            }
        }
    }

    /**
     * UsersAdapter's callback opens the detail screen for the chosen member, identified only by
     * jid.
     */
    override fun onLongClickListener(friendUser: FriendUser, view: View) {
        startActivity(ConversationDetailActivity.getIntent(this, friendUser.jid))
    }

    companion object {
        fun getIntent(context: Context, conversation: Conversation): Intent =
                Intent(context, GroupMembersActivity::class.java).putExtra("conversation_id", conversation.id)
    }
}
