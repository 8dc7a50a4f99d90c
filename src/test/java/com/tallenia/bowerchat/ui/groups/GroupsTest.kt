/*
 * Robolectric tests of groups, broadcast lists and per-conversation notification settings. In most
 * tests Ann signs in and her friends Bob and Cem come online as peers, and then the app's
 * XmppService starts. The tests drive the app's screens, or its XMPP client directly, and check
 * three things: what each peer receives, what the server's group/v1/getGroup reports, and what
 * Room stores. Shared helpers open activities, tick rows in the user picker, fetch the server's
 * view of a group and choose items in a member's popup menu. Every asynchronous result is awaited
 * with waitUntil.
 */
package com.tallenia.bowerchat.ui.groups

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.service.CustomNotificationHelper
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.DeviceSounds
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.addFriend
import com.tallenia.bowerchat.testing.answer
import com.tallenia.bowerchat.testing.bubble
import com.tallenia.bowerchat.testing.isShownAbove
import com.tallenia.bowerchat.testing.pngFile
import com.tallenia.bowerchat.testing.systemPicks
import com.tallenia.bowerchat.utils.ImagePickerActivity
import com.tallenia.bowerchat.testing.openChat
import com.tallenia.bowerchat.testing.send
import com.tallenia.bowerchat.testing.shown
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailActivity
import com.tallenia.bowerchat.ui.conversation_detail.CustomNotificationActivity
import com.tallenia.bowerchat.ui.message_info.MessageInfoActivity
import com.tallenia.bowerchat.ui.new_group.NewGroupActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity.Companion.MODE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Groups and broadcast lists among three users: Ann runs the app, her friends Bob and Cem are peers. */
@RunWith(AppTestRunner::class)
class GroupsTest {
    /**
     * These are getters, so each use reads the current application and database instead of a value
     * captured when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The !! throws at once if getInstance returns null.
     */
    private val database get() = BowerDatabase.getInstance(app)!!
    private lateinit var ann: Account
    private lateinit var bob: Peer
    private lateinit var cem: Peer
    private lateinit var xmpp: XmppService

    /**
     * Ann signs in first because addFriend makes Bob and Cem her friends. XMPP starts last, once
     * both peers are online.
     */
    private fun threeUsersOnline() {
        ann = signIn("Ann")
        bob = Peer(addFriend("Bob")).online()
        cem = Peer(addFriend("Cem")).online()
        xmpp = startXmpp()
    }

    /**
     * Builds and fully sets up an activity of type T from the given intent, and returns it.
     */
    private inline fun <reified T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Ticks [rows] of the user picker's [count] friends, listed by contact name. */
    private fun pick(picker: MultipleUserSelectionActivity, count: Int, rows: List<Int> = (0 until count).toList()) {
        val list = picker.findViewById<RecyclerView>(R.id.user_list)
        // The adapter is filled asynchronously, so the wait checks that all count rows are present
        // before any tap.
        waitUntil(what = "the friends listed") { list.adapter!!.itemCount == count }
        for (i in rows) {
            // The list is measured and laid out inside a 1000 by 2000 box before each tap. Without
            // this, findViewHolderForAdapterPosition can return null and the !! throws.
            list.measure(0, 0); list.layout(0, 0, 1000, 2000)
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        }
    }

    /**
     * This posts with Ann's token and returns the "message" object of the server's reply.
     */
    private fun serverGroup(group: String) = Servers.post("group/v1/getGroup", mapOf("groupJID" to group), ann.token).getJSONObject("message")

    /** Taps a member row on the detail screen and picks [item] in its popup menu. */
    private fun memberAction(detail: ConversationDetailActivity, row: Int, item: Int) {
        val list = detail.findViewById<RecyclerView>(R.id.users_recyclerview)
        // Layout is needed here for the same reason as in pick. Without it, the member row's view
        // holder may not exist.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // The popup's content view is either the ListView itself or a group whose first child is
        // the ListView.
        val menu = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        // The position is looked up by menu item id, so the order of the menu does not matter. If
        // the item is missing, first throws NoSuchElementException.
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == item }
        menu.performItemClick(null, position, 0)
    }

    @Test
    fun aGroupMadeOnTheScreensReachesBothMembersAndAllThreeTalk() {
        threeUsersOnline()

        val picker = open<MultipleUserSelectionActivity>(MultipleUserSelectionActivity.getIntent(app, MODE.GROUP))
        // Both friends are ticked, since rows defaults to every index below count.
        pick(picker, 2)
        picker.findViewById<View>(R.id.next_button).performClick()
        val newGroup = open<NewGroupActivity>(shadowOf(picker).nextStartedActivity)
        waitUntil(what = "the members shown") { newGroup.findViewById<RecyclerView>(R.id.group_users).adapter?.itemCount == 2 }
        newGroup.findViewById<EditText>(R.id.group_name).setText("Trip")
        newGroup.findViewById<View>(R.id.ok_button).performClick()
        // The group is made asynchronously. It is done once NewGroupActivity has started an intent
        // carrying start_conversation.
        waitUntil(what = "the group made") { shadowOf(newGroup).peekNextStartedActivity()?.getStringExtra("start_conversation") != null }
        // The conversations screen opens the new group's chat
        val conversations = open<ConversationsActivity>(shadowOf(newGroup).nextStartedActivity)
        val chat = open<ChatActivity>(shadowOf(conversations).nextStartedActivity)
        // The chat's conversation id is the group's jid, used for the server and peer checks
        // below.
        val group = chat.getConversationId()

        // Both friends are invited with the group data, and the REST replacement keeps the group
        waitUntil(what = "the invitations") { bob.invitations.size == 1 && cem.invitations.size == 1 }
        // Invitation values are lists of strings, so even the single name is compared as a
        // one-item list.
        assertEquals(listOf("Trip"), bob.invitations[0]["name"])
        assertEquals(listOf(group), cem.invitations[0]["groupJID"])
        assertEquals("Trip", serverGroup(group).getString("name"))

        chat.send("hello all")
        for (peer in listOf(bob, cem))
            waitUntil(what = "the group text") { peer.messages().any { it.content == "hello all" && it.isGroup() && it.groupJID == group } }
        // The peers address group texts to everyone in the invitation's groupUsers list plus its
        // admins list.
        val members = bob.invitations[0]["groupUsers"]!! + bob.invitations[0]["admins"]!!
        bob.sendGroupText(group, members, "hi from bob")
        cem.sendGroupText(group, members, "hi from cem")
        waitUntil(what = "the answers in Ann's chat") { chat.shown().map { it.content }.containsAll(listOf("hello all", "hi from bob", "hi from cem")) }
        // Bob's name stands above his text, not over it
        val bubble = chat.bubble(chat.shown().first { it.content == "hi from bob" }.id)
        // isShownAbove checks that the sender's name sits above the text bubble rather than over
        // it.
        assertTrue(bubble.findViewById<View>(R.id.group_user_name).isShownAbove(bubble.findViewById(R.id.messageText)))
    }

    @Test
    fun aMemberGetsTheGroupFromItsInvitationTalksAndFollowsARename() {
        threeUsersOnline()
        // Here Bob, not Ann, creates the group. Ann learns of it only from her invitation.
        val group = bob.createGroup("Picnic", listOf(ann.jid, cem.account.jid))
        // The stored conversation may not exist yet, so the lookup allows null until the name is
        // "Picnic".
        waitUntil(what = "the group stored") { runBlocking(Dispatchers.IO) { database.conversationDao().getConversationSyncNullable(group) }?.groupName == "Picnic" }

        openChat(group).send("count me in")
        for (peer in listOf(bob, cem))
            waitUntil(what = "the group text") { peer.messages().any { it.content == "count me in" && it.groupJID == group } }
        // The rename goes to both other members, and Ann's stored groupName has to follow it.
        bob.renameGroup(group, listOf(ann.jid, cem.account.jid), "Picnic 2")
        waitUntil(what = "the new name") { runBlocking(Dispatchers.IO) { database.conversationDao().getConversationSync(group) }.groupName == "Picnic 2" }
    }

    @Test
    fun theAdminRenamesPromotesAndRemovesOnTheDetailScreen() {
        threeUsersOnline()
        // As NewGroupPresenter makes it
        val group = runBlocking(Dispatchers.IO) { xmpp.xmppClient.createGroup("Trip", arrayListOf(bob.account.jid, cem.account.jid), null)!! }
        val detail = open<ConversationDetailActivity>(ConversationDetailActivity.getIntent(app, group))
        // Ann on top, then her friends by name
        waitUntil(what = "the members listed") { detail.findViewById<RecyclerView>(R.id.users_recyclerview).adapter?.itemCount == 3 }

        // The edit button opens a dialog whose view is an EditText holding the new name.
        detail.findViewById<View>(R.id.edit).performClick()
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(rename).view as EditText).setText("Trip 2")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "Bob told the new name") { bob.messages().any { it.stanzaType == StanzaType.UPDATE_GROUP_NAME && it.content == "Trip 2" } }

        // Row 1 is Bob and row 2 is Cem, following the order of Ann first and then friends by
        // name.
        memberAction(detail, 1, R.id.make_admin)
        // The server gives admins as one comma-separated string, so it is split before matching
        // Bob's jid.
        waitUntil(what = "Bob an admin on the server") { serverGroup(group).getString("admins").split(",").contains(bob.account.jid) }

        memberAction(detail, 2, R.id.remove)
        waitUntil(what = "Cem told he is removed") { cem.messages().any { it.stanzaType == StanzaType.DELETE_GROUP_USER && it.content == cem.account.jid } }
        openChat(group).send("without cem")
        waitUntil(what = "the text to Bob") { bob.messages().any { it.content == "without cem" } }
        // Cem was removed before the text was sent, so he must not receive it.
        assertFalse(cem.messages().any { it.content == "without cem" })
        assertFalse(serverGroup(group).getString("groupUsers").contains(cem.account.jid))
    }

    @Test
    fun theAdminAddsAMemberChangesThePictureAndLeaves() {
        threeUsersOnline()
        // This group starts with Ann and Bob only, which gives two member rows.
        val group = runBlocking(Dispatchers.IO) { xmpp.xmppClient.createGroup("Trip", arrayListOf(bob.account.jid), null)!! }
        var detail = open<ConversationDetailActivity>(ConversationDetailActivity.getIntent(app, group))
        waitUntil(what = "the members listed") { detail.findViewById<RecyclerView>(R.id.users_recyclerview).adapter?.itemCount == 2 }

        // Bob comes ticked as a member already; Cem is added
        detail.findViewById<View>(R.id.add_user).performClick()
        answer(detail, MultipleUserSelectionActivity::class.java) { picker ->
            pick(picker, 2, listOf(1))
            picker.findViewById<View>(R.id.next_button).performClick()
        }
        // Cem must get an invitation and also appear in the server's groupUsers.
        waitUntil(what = "Cem invited") { cem.invitations.isNotEmpty() && serverGroup(group).getString("groupUsers").contains(cem.account.jid) }

        // A picture from the gallery: uploaded, kept by the server and told to every member
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        detail.findViewById<View>(R.id.change_picture).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        answer(detail, ImagePickerActivity::class.java) { systemPicks(it, pngFile("trip.png", Color.YELLOW)) }
        waitUntil(what = "Cem told of the picture") { cem.messages().any { it.stanzaType == StanzaType.UPDATE_GROUP_PICTURE } }
        // The new picture's URL is the content of the last update-picture message Cem received,
        // and the server's groupPicUrl must match it.
        val picture = cem.messages().last { it.stanzaType == StanzaType.UPDATE_GROUP_PICTURE }.content
        waitUntil(what = "the server's picture") { serverGroup(group).getString("groupPicUrl") == picture }

        // Ann, the only admin, leaves: a member becomes admin first
        detail = open(ConversationDetailActivity.getIntent(app, group))
        waitUntil(what = "the members listed") { detail.findViewById<RecyclerView>(R.id.users_recyclerview).adapter?.itemCount == 3 }
        detail.findViewById<View>(R.id.exit_group).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Ann is the only admin, so after she leaves the admins string must be non-empty and must
        // not contain her jid.
        waitUntil(what = "Ann gone, a new admin") { serverGroup(group).getString("admins").let { it.isNotEmpty() && !it.contains(ann.jid) } }
        waitUntil(what = "Bob told") { bob.messages().any { it.stanzaType == StanzaType.DELETE_GROUP_USER && it.content == ann.jid } }
    }

    @Test
    fun aBroadcastListReachesEachMemberOneToOneAndMessageInfoShowsWhoGotIt() {
        threeUsersOnline()
        val conversations = open<ConversationsActivity>(Intent(app, ConversationsActivity::class.java))
        // This menu item starts the picker for a result, and the request is kept to hand the
        // result back below.
        conversations.onOptionsItemSelected(RoboMenuItem(R.id.new_broadcast))
        val request = shadowOf(conversations).nextStartedActivityForResult
        val picker = open<MultipleUserSelectionActivity>(request.intent)
        pick(picker, 2)
        picker.findViewById<View>(R.id.next_button).performClick()
        // Robolectric does not deliver the picker's result by itself, so its code and intent are
        // passed to the conversations screen by hand.
        shadowOf(conversations).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The list is stored off the main thread, which then starts its chat
        waitUntil(what = "the list's chat opened") { shadowOf(conversations).peekNextStartedActivity()?.getStringExtra("conversation_id") != null }
        val chat = open<ChatActivity>(shadowOf(conversations).nextStartedActivity)
        chat.send("news for all")
        val sent = chat.shown().single { it.content == "news for all" }
        for (peer in listOf(bob, cem)) {
            waitUntil(what = "the copy") { peer.messages().any { it.content == "news for all" } }
            val copy = peer.messages().single { it.content == "news for all" }
            // Each copy is one-to-one: it is not a group message, it comes from Ann and it goes to
            // that peer.
            assertEquals(listOf(false, ann.jid, peer.account.jid), listOf(copy.isGroup(), copy.fromId, copy.toId))
            // Each peer acknowledges its copy as received, so Ann's sent message can become
            // RECEIVED.
            peer.sendStatus(copy, MessageStatus.RECEIVED)
        }
        // Message info lists both under "delivered to"
        waitUntil(what = "both copies delivered") { runBlocking(Dispatchers.IO) { database.messageDao().getMessageSync(sent.id).status } == MessageStatus.RECEIVED }
        val info = open<MessageInfoActivity>(MessageInfoActivity.getIntent(app, sent.id))
        waitUntil(what = "the members listed") { info.findViewById<ViewGroup>(R.id.delivered_to).childCount == 2 }

        // Its detail screen shows its title and none of a group's controls
        chat.onOptionsItemSelected(RoboMenuItem(R.id.view_contact))
        val detail = open<ConversationDetailActivity>(shadowOf(chat).nextStartedActivityForResult.intent)
        waitUntil(what = "the list's title") { detail.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title?.toString() == "2 recipients" }
        // List(3) { View.GONE } expects the edit, change-picture and exit-group controls all
        // hidden for a broadcast list.
        assertEquals(List(3) { View.GONE }, listOf(R.id.edit, R.id.change_picture, R.id.exit_group).map { detail.findViewById<View>(it).visibility })
    }

    @Test
    fun aConversationsMuteAndCustomToneAreKept() {
        signIn("Ann")
        val friend = addFriend("Bob")
        DeviceSounds.install()
        val detail = open<ConversationDetailActivity>(ConversationDetailActivity.getIntent(app, friend.jid))
        // This mutes the chat with Bob before the custom notification settings are opened.
        detail.findViewById<View>(R.id.mute_notifiations).performClick()
        detail.findViewById<View>(R.id.custom_notifications).performClick()
        val request = shadowOf(detail).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CustomNotificationActivity::class.java, request.intent).setup()
        val settings = screen.get()
        settings.findViewById<View>(R.id.enable).performClick()
        settings.findViewById<View>(R.id.notification_tone).performClick()
        val tones = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the tone list is the sound that DeviceSounds installed as "Pop", and the
        // positive button keeps it.
        tones.listView.performItemClick(null, 1, 0)
        tones.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The main looper is idled so the chosen tone's label is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Pop", settings.findViewById<TextView>(R.id.notification_tone_val).text.toString())
        settings.onBackPressed()
        screen.pause().stop().destroy()
        // Going back sets the settings screen's result, and that result is handed to the detail
        // screen by hand.
        shadowOf(detail).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.custom_notifications_enabled).visibility)

        // As a new process finds it: the choice comes back from storage
        CustomNotificationHelper.toneHashMap = null
        CustomNotificationHelper.enabledJids = null
        CustomNotificationHelper.muteListJids = null
        assertTrue(CustomNotificationHelper.isMuted(friend.jid))
        val again = open<CustomNotificationActivity>(CustomNotificationActivity.getIntent(app, friend.jid))
        assertEquals("Pop", again.findViewById<TextView>(R.id.notification_tone_val).text.toString())
        assertTrue(again.findViewById<CheckBox>(R.id.enable).isChecked)
        // The stored tone's location must be the URI of DeviceSounds entry 1, the tone picked
        // above.
        assertEquals(DeviceSounds.uri(1).toString(), CustomNotificationHelper.getCustomTone(friend.jid)!!.location)
    }
}
