package com.tallenia.bowerchat.ui.groups

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.addFriend
import com.tallenia.bowerchat.testing.goOnline
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.message_info.MessageInfoActivity
import com.tallenia.bowerchat.ui.new_group.NewGroupActivity
import org.robolectric.fakes.RoboMenuItem
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity.Companion.MODE
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.Account
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailActivity
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowAlertDialog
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

    /** The conversations screen; its push token counts as sent, since no push host stands in here. */
    private fun conversations(intent: Intent): ConversationsActivity {
        AuthManager(app).pushTokenSent()
        return open(intent)
    }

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
        val conversations = conversations(shadowOf(newGroup).nextStartedActivity)
        val group = shadowOf(conversations).nextStartedActivity.getStringExtra("conversation_id")!!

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

    /** Taps a member row on the detail screen and picks [item] in its popup menu. */
    private fun memberAction(detail: ConversationDetailActivity, row: Int, item: Int) {
        val list = detail.findViewById<RecyclerView>(R.id.users_recyclerview)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == item }
        menu.performItemClick(null, position, 0)
    }

    @Test
    fun theAdminRenamesPromotesAndRemovesOnTheDetailScreen() {
        val ann = signIn("Ann")
        val bob = Peer(addFriend("Bob")).online()
        val cem = Peer(addFriend("Cem")).online()
        val xmpp = goOnline()
        // As NewGroupPresenter makes it
        val group = runBlocking(Dispatchers.IO) { xmpp.xmppClient.createGroup("Trip", arrayListOf(bob.account.jid, cem.account.jid), null)!! }
        val detail = open<ConversationDetailActivity>(ConversationDetailActivity.getIntent(app, group))
        // Ann on top, then her friends by name
        waitUntil(what = "the members listed") { detail.findViewById<RecyclerView>(R.id.users_recyclerview).adapter?.itemCount == 3 }

        detail.findViewById<View>(R.id.edit).performClick()
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(rename).view as EditText).setText("Trip 2")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "Bob told the new name") { bob.messages().any { it.stanzaType == StanzaType.UPDATE_GROUP_NAME && it.content == "Trip 2" } }

        memberAction(detail, 1, R.id.make_admin)
        waitUntil(what = "Bob an admin on the server") { admins(ann, group).contains(bob.account.jid) }

        memberAction(detail, 2, R.id.remove)
        waitUntil(what = "Cem told he is removed") { cem.messages().any { it.stanzaType == StanzaType.DELETE_GROUP_USER && it.content == cem.account.jid } }
        send(xmpp, ann, group, "without cem")
        waitUntil(what = "the text to Bob") { bob.messages().any { it.content == "without cem" } }
        assertFalse(cem.messages().any { it.content == "without cem" })
        assertFalse(Servers.post("group/v1/getGroup", mapOf("groupJID" to group), ann.token).getJSONObject("message").getString("groupUsers").contains(cem.account.phone))
    }

    @Test
    fun aBroadcastListReachesEachMemberOneToOneAndMessageInfoShowsWhoGotIt() {
        val ann = signIn("Ann")
        val bob = Peer(addFriend("Bob")).online()
        val cem = Peer(addFriend("Cem")).online()
        val xmpp = goOnline()
        val conversations = conversations(Intent(app, ConversationsActivity::class.java))
        conversations.onOptionsItemSelected(RoboMenuItem(R.id.new_broadcast))
        val request = shadowOf(conversations).nextStartedActivityForResult
        val picker = open<MultipleUserSelectionActivity>(request.intent)
        pick(picker, 2)
        picker.findViewById<View>(R.id.next_button).performClick()
        shadowOf(conversations).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitUntil(what = "the list's chat opened") { shadowOf(conversations).peekNextStartedActivity() != null }
        val list = shadowOf(conversations).nextStartedActivity.getStringExtra("conversation_id")!!

        val sent = send(xmpp, ann, list, "news for all")
        for (peer in listOf(bob, cem)) {
            waitUntil(what = "the copy") { peer.messages().any { it.content == "news for all" } }
            val copy = peer.messages().single { it.content == "news for all" }
            assertEquals(listOf(false, ann.jid, peer.account.jid), listOf(copy.isGroup(), copy.fromId, copy.toId))
            peer.sendStatus(copy, MessageStatus.RECEIVED)
        }
        // Message info lists both under "delivered to"
        waitUntil(what = "both copies delivered") { runBlocking(Dispatchers.IO) { database.messageDao().getMessageSync(sent.id).status } == MessageStatus.RECEIVED }
        val info = open<MessageInfoActivity>(MessageInfoActivity.getIntent(app, sent.id))
        waitUntil(what = "the members listed") { info.findViewById<ViewGroup>(R.id.delivered_to).childCount == 2 }
    }

    private fun admins(account: Account, group: String) =
        Servers.post("group/v1/getGroup", mapOf("groupJID" to group), account.token).getJSONObject("message").getString("admins").split(",")
}
