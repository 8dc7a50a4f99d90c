/*
 * Robolectric tests of the conversations list, run against chats stored straight into Room. The
 * @Before method stores two one-to-one chats: Alice's is older with one unread text, and Bob's is
 * newer with three. Each test then builds ConversationsActivity and reads rows from its
 * DialogsList. The tests check ordering, unread counts, search, live updates from a peer,
 * archiving, muting and deleting. Because the list and the database update asynchronously, every
 * check waits through waitUntil.
 */
package com.tallenia.bowerchat.ui.conversation

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.stfalcon.chatkit.dialogs.DialogsList
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.service.CustomNotificationHelper
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.DeviceContacts
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.account
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.archived_conversations.ArchivedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AppTestRunner::class)
class ConversationsTest {
    /**
     * The cast gives the tests the app's database.
     */
    private val app = RuntimeEnvironment.getApplication() as BaseApplication
    private lateinit var me: Account
    private val alice = Servers.newPhone()
    private val bob = Servers.newPhone()
    /**
     * The test that adds a device contact later, Carol, needs these contacts kept here.
     */
    private lateinit var contacts: DeviceContacts

    @Before
    fun storeTwoChats() {
        contacts = DeviceContacts.install(app).add("Alice", alice).add("Bob", bob)
        me = signIn("Me")
        storeChat(alice, 1_000_000, 1, "old news")
        storeChat(bob, 2_000_000, 3, "fresh news")
    }

    /** A one-to-one conversation with [peer] holding [unread] unread texts, the last at [time]. */
    private fun storeChat(peer: String, time: Long, unread: Int, text: String) = runBlocking(Dispatchers.IO) {
        // Conversation and message ids are both the peer's jid, so the messages link to the
        // conversation.
        val jid = Servers.jid(peer)
        app.database.conversationDao().insertSync(Conversation(jid, arrayListOf(jid), time, false, time, true))
        for (i in 1..unread) {
            // Only the last of the unread texts carries the given text. The earlier ones read
            // "earlier 1", "earlier 2" and so on.
            val message = XmppPacketBuilder.createMessage(if (i == unread) text else "earlier $i", jid, me.jid, MessageType.TEXT)
            message.conversationId = jid
            // Timestamps end exactly at time. For Bob, unread 3 and time 2_000_000 give 1_999_998,
            // 1_999_999 and 2_000_000, so "fresh news" is newest.
            message.messageTimeStamp = time - unread + i
            // Received incoming texts are what the unread bubble counts, as the row check for Bob
            // showing "3" confirms.
            message.stts = MessageStatus.RECEIVED
            app.database.messageDao().insertMessageSync(message)
        }
    }

    /**
     * Each visible row becomes a list of its name, its last message and its unread bubble text, in
     * that order.
     */
    private fun DialogsList.rows() = (0 until childCount).map { i ->
        listOf(R.id.dialogName, R.id.dialogLastMessage, R.id.dialogUnreadBubble).map { getChildAt(i).findViewById<TextView>(it).text.toString() }
    }

    /**
     * Only the name, element 0 of each row, is kept.
     */
    private fun DialogsList.names() = rows().map { it[0] }

    /**
     * The result is null once the conversation has been deleted.
     */
    private fun stored(peer: String) = runBlocking(Dispatchers.IO) { app.database.conversationDao().getConversationSyncNullable(Servers.jid(peer)) }

    @Test
    fun listsConversationsNewestFirstWithUnreadCountsAndSearchFilters() {
        // A text the user scheduled for tomorrow does not stand as Bob's last message
        runBlocking(Dispatchers.IO) {
            val scheduled = XmppPacketBuilder.createMessage("see you tomorrow", me.jid, Servers.jid(bob), MessageType.TEXT)
            scheduled.conversationId = Servers.jid(bob)
            // 86_400_000 ms is 24 hours ahead. The message is sent from Me to Bob and marked
            // scheduled.
            scheduled.messageTimeStamp = System.currentTimeMillis() + 86_400_000
            scheduled.isScheduledMessage = true
            app.database.messageDao().insertMessageSync(scheduled)
        }
        val screen = Robolectric.buildActivity(ConversationsActivity::class.java).setup()
        val activity = screen.get()
        val list = activity.findViewById<DialogsList>(R.id.dialogsList)
        waitUntil(what = "two rows") { list.childCount == 2 }
        // Bob's row stays "fresh news" with 3 unread, so the scheduled text affects neither his
        // last message nor his count.
        assertEquals(listOf(listOf("Bob", "fresh news", "3"), listOf("Alice", "old news", "1")), list.rows())

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.mcp_action_search, 0)
        val field = activity.findViewById<View>(R.id.search_view).touchables.filterIsInstance<EditText>().single()
        field.setText("al")
        // "al" matches only Alice's name.
        waitUntil(what = "filtered list") { list.names() == listOf("Alice") }
        field.setText("")
        waitUntil(what = "whole list") { list.names() == listOf("Bob", "Alice") }

        // A chat that came while the user was away is found by the next search
        val carol = Servers.newPhone()
        contacts.add("Carol", carol)
        storeChat(carol, 3_000_000, 1, "hello")
        // Carol's chat is stored while the screen is built. A pause and resume makes the list
        // reload, and it finds the third row.
        screen.pause().resume()
        waitUntil(what = "three rows") { list.childCount == 3 }
        // The search field is reopened before typing, because the resume may have closed it.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.mcp_action_search, 0)
        field.setText("ca")
        waitUntil(what = "Carol found") { list.names() == listOf("Carol") }
    }

    @Test
    fun aPeersNewMessageMovesItsRowToTheTopAndTypingShowsThere() {
        // Alice comes online as a live peer, and the app's XMPP connection starts after her.
        val peer = Peer(account("Alice", alice)).online()
        startXmpp()
        val list = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get().findViewById<DialogsList>(R.id.dialogsList)
        waitUntil(what = "two rows") { list.childCount == 2 }
        peer.sendText(me.jid, "are you there?")
        // Alice's new text takes her unread count from 1 to 2 and lifts her row above Bob's.
        waitUntil(what = "Alice on top") { list.rows() == listOf(listOf("Alice", "are you there?", "2"), listOf("Bob", "fresh news", "3")) }

        // Alice types: her row's last message gives way to the typing line
        peer.sendComposing(me.jid, true)
        waitUntil(what = "typing line") { list.rows()[0][1] == app.getString(R.string.composing) }
        // Alice is taken offline, which ends the peer's session.
        peer.offline()
    }

    @Test
    fun archivesAConversationAndUnarchivesItFromTheArchivedList() {
        val controller = Robolectric.buildActivity(ConversationsActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<DialogsList>(R.id.dialogsList)
        waitUntil(what = "two rows") { list.childCount == 2 }

        // A long click on row 1, Alice, starts a selection. The click on row 0 adds Bob, and the
        // archive button archives both.
        list.getChildAt(1).performLongClick()
        list.getChildAt(0).performClick()
        activity.findViewById<ImageView>(R.id.archive).performClick()
        waitUntil(what = "archived rows gone") { list.childCount == 0 }
        assertTrue(stored(alice)!!.isArchived)

        // The archive menu item starts ArchivedActivity. The main screen is paused and stopped as
        // it would be under the new screen.
        shadowOf(activity).clickMenuItem(R.id.archive)
        controller.pause().stop()
        val archived = Robolectric.buildActivity(ArchivedActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val archivedList = archived.findViewById<DialogsList>(R.id.dialogsList)
        // In the archived list Bob stays above Alice by time.
        waitUntil(what = "archived list") { archivedList.names() == listOf("Bob", "Alice") }

        // Alice is unarchived, Bob removed with his messages
        for ((row, item) in listOf(1 to 0, 0 to 1)) {
            archivedList.getChildAt(row).performLongClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            waitUntil(what = "archived row gone") { archivedList.childCount == row }
        }
        archived.finish()

        // Restarting and resuming reloads the list after the archived screen has closed.
        controller.restart().resume()
        val badge = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Only Alice is back. Her one unread chat sets the bottom navigation badge to 1, since Bob
        // was removed.
        waitUntil(what = "unarchived row back, one unread chat") { list.names() == listOf("Alice") && badge.getBadge(R.id.conversation)?.number == 1 }
        assertFalse(stored(alice)!!.isArchived)
    }

    @Test
    fun mutesAndDeletesThroughTheSelection() {
        val activity = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        val list = activity.findViewById<DialogsList>(R.id.dialogsList)
        waitUntil(what = "two rows") { list.childCount == 2 }

        // Row 0 is Bob, the newer chat.
        list.getChildAt(0).performLongClick()
        activity.findViewById<ImageView>(R.id.mute).performClick()
        assertTrue(CustomNotificationHelper.isMuted(Servers.jid(bob)))
        // Muted again where the detail screen's switch does it: one toggle here still unmutes
        CustomNotificationHelper.mute(Servers.jid(bob))
        list.getChildAt(0).performLongClick()
        activity.findViewById<ImageView>(R.id.mute).performClick()
        assertFalse(CustomNotificationHelper.isMuted(Servers.jid(bob)))

        // Both rows are selected, and the delete only happens after the dialog's positive button
        // is pressed.
        list.getChildAt(0).performLongClick()
        list.getChildAt(1).performClick()
        activity.findViewById<ImageView>(R.id.delete).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The rows must vanish from the list, and stored must return null for both conversations.
        waitUntil(what = "rows deleted") { list.childCount == 0 && stored(bob) == null && stored(alice) == null }
    }
}
