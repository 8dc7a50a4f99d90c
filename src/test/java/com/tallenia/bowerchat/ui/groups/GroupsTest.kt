package com.tallenia.bowerchat.ui.groups

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.addFriend
import com.tallenia.bowerchat.testing.goOnline
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.new_group.NewGroupActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity.Companion.MODE
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.Account
import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class GroupsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val database get() = BowerDatabase.getInstance(app)!!

    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Ticks the rows of the user picker in list order (sorted by contact name). */
    private fun pick(picker: MultipleUserSelectionActivity, count: Int) {
        val list = picker.findViewById<RecyclerView>(R.id.user_list)
        waitUntil(what = "the friends listed") { list.adapter!!.itemCount == count }
        for (i in 0 until count) {
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        }
    }

    /** What the chat screen's send does (ChatPresenter.sendMessage): the app's message, sent by XmppSender. */
    private fun send(xmpp: XmppService, account: Account, to: String, text: String) =
        XmppPacketBuilder.createMessage(text, account.jid, to, MessageType.TEXT).also { xmpp.xmppSender.sendMessage(it) }

    private fun stored(conversationId: String): List<LocalMessage> =
        runBlocking(Dispatchers.IO) { database.messageDao().getAllMessagesSync(conversationId) }

    @Test
    fun aGroupMadeOnTheScreensReachesBothMembersAndAllThreeTalk() {
        val ann = signIn("Ann")
        val bob = Peer(addFriend("Bob")).online()
        val cem = Peer(addFriend("Cem")).online()
        val xmpp = goOnline()

        val picker = open<MultipleUserSelectionActivity>(MultipleUserSelectionActivity.getIntent(app, MODE.GROUP))
        pick(picker, 2)
        picker.findViewById<android.view.View>(R.id.next_button).performClick()
        val newGroup = open<NewGroupActivity>(shadowOf(picker).nextStartedActivity)
        waitUntil(what = "the members shown") { newGroup.findViewById<RecyclerView>(R.id.group_users).adapter?.itemCount == 2 }
        newGroup.findViewById<EditText>(R.id.group_name).setText("Trip")
        newGroup.findViewById<android.view.View>(R.id.ok_button).performClick()
        waitUntil(what = "the group made") { shadowOf(newGroup).peekNextStartedActivity() != null }
        // The conversations screen opens the new group's chat
        val group = shadowOf(newGroup).nextStartedActivity.getStringExtra("start_conversation")!!

        // Both friends are invited with the group data, and the REST replacement keeps the group
        waitUntil(what = "the invitations") { bob.invitations.size == 1 && cem.invitations.size == 1 }
        assertEquals(listOf("Trip"), bob.invitations[0]["name"])
        assertEquals(listOf(group), cem.invitations[0]["groupJID"])

        send(xmpp, ann, group, "hello all")
        for (peer in listOf(bob, cem))
            waitUntil(what = "the group text") { peer.messages().any { it.content == "hello all" && it.isGroup() && it.groupJID == group } }
        val members = bob.invitations[0]["groupUsers"]!! + bob.invitations[0]["admins"]!!
        bob.sendGroupText(group, members, "hi from bob")
        cem.sendGroupText(group, members, "hi from cem")
        waitUntil(what = "the answers") { stored(group).map { it.content }.containsAll(listOf("hello all", "hi from bob", "hi from cem")) }
    }
}
