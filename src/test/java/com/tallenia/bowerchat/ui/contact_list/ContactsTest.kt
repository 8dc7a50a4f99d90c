/*
 * Robolectric tests that drive the contact list screens against the test servers. Each test seeds
 * device contacts and server accounts, signs in as "Me", then builds activities and taps their
 * views. Results come from work that finishes off the main thread, so every check polls with
 * waitUntil rather than asserting at once. The tests cover three flows: a synced contact turns
 * into a friend whose row opens its chat, stored friend statuses are shown in the list, and SMS
 * invites go out both from the list and from a chat, until a refused token stops them.
 */
package com.tallenia.bowerchat.ui.contact_list

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.service.ContactListFetchIntentService
import com.tallenia.bowerchat.service.UpdateContactsIntentService
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.answer
import com.tallenia.bowerchat.testing.contactRows
import com.tallenia.bowerchat.testing.text
import com.tallenia.bowerchat.testing.DeviceContacts
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.openChat
import com.tallenia.bowerchat.testing.runStartedServices
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class ContactsTest {
    /**
     * The cast to BaseApplication is what gives the tests access to the app's Room database.
     */
    private val app = RuntimeEnvironment.getApplication() as BaseApplication
    /**
     * Each test sets this with signIn before it reads it.
     */
    private lateinit var me: Account
    /**
     * JUnit builds a new instance for each test, so every test gets its own carol and dave from
     * Servers.newPhone.
     */
    private val carol = Servers.newPhone()
    private val dave = Servers.newPhone()

    @Test
    fun syncedContactBecomesAFriendWhoseRowOpensItsChat() {
        // Dave stays unregistered, so only Carol and Frank are users among the three device
        // contacts.
        val frank = Servers.newPhone()
        Servers.register(carol, "Carol")
        Servers.register(frank, "Frank")
        DeviceContacts.install(app).add("Carol", carol).add("Dave", dave).add("Frank", frank)
        me = signIn("Me")
        val conversations = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        // A list comparison checks order as well as membership. Setting up the conversations
        // screen starts exactly these two services, in this order.
        assertEquals(listOf(XmppService::class.java, UpdateContactsIntentService::class.java), runStartedServices(app))

        // The device has been up a while: the button's double-tap guard lets the first tap through
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The tap opens ContactListActivity. The answer block below works inside that screen.
        conversations.findViewById<View>(R.id.newMessage).performClick()
        answer(conversations, ContactListActivity::class.java) { contacts ->
            val list = contacts.findViewById<RecyclerView>(R.id.recycler_view)
            fun names() = list.contactRows().map { it.text(R.id.tvContactName) }
            // No rows are shown before the location button starts the fetch.
            assertEquals(emptyList<String>(), names())

            contacts.locButton!!.performClick()
            // Tapping locButton starts only the fetch service, and runStartedServices runs it.
            assertEquals(listOf(ContactListFetchIntentService::class.java), runStartedServices(app))
            // Unregistered Dave is left out, and the two users come back in name order.
            waitUntil(what = "the users among the contacts listed") { names() == listOf("Carol", "Frank") }

            contacts.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.mcp_action_search, 0)
            val field = contacts.findViewById<View>(R.id.search_view).touchables.filterIsInstance<EditText>().single()
            field.setText("fr")
            waitUntil(what = "search result") { names() == listOf("Frank") }
            field.setText("")
            waitUntil(what = "whole list again") { names() == listOf("Carol", "Frank") }
            // Row 0 is Carol, because the list is sorted by name as the assertion above shows.
            list.contactRows()[0].performClick()
        }

        // The chat intent is taken from the conversations screen, which means that screen is the
        // one that starts it.
        val chat = shadowOf(conversations).nextStartedActivity
        // The conversation id extra carries Carol's jid, not her phone number.
        assertEquals(Servers.jid(carol), chat.getStringExtra("conversation_id"))
        val title = Robolectric.buildActivity(ChatActivity::class.java, chat).setup().get().findViewById<TextView>(R.id.title_name)
        // The title fills in asynchronously, so it is polled rather than read once.
        waitUntil(what = "Carol's chat") { title.text.toString() == "Carol" }
    }

    @Test
    fun friendsStatusesFollowTheServerWhenTheConversationsListResumes() {
        // Both contacts are stored as friends straight into Room, with no status, before sign-in.
        DeviceContacts.install(app).add("Carol", carol).add("Dave", dave)
        for ((phone, status) in listOf(carol to "Hiking", dave to "At work")) {
            // Servers.register returns the token used to post each contact's status. The display
            // name reuses the status string.
            Servers.post("user/v1/set_user_info", mapOf("status" to status), Servers.register(phone, status))
            runBlocking(Dispatchers.IO) { app.database.userDao().insertUserSync(FriendUser(phone, Servers.jid(phone), null, "", "", 0L, true)) }
        }
        me = signIn("Me")

        // Setting up this screen starts services. Running them pulls each friend's status from the
        // server into the database.
        Robolectric.buildActivity(ConversationsActivity::class.java).setup()
        runStartedServices(app)
        waitUntil(what = "statuses stored") {
            runBlocking(Dispatchers.IO) { listOf(carol, dave).map { app.database.userDao().getUserByJidSync(Servers.jid(it)).status } } == listOf("Hiking", "At work")
        }
        val list = Robolectric.buildActivity(ContactListActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        // In this list the tvNumber view carries the status, in the order Carol, then Dave.
        assertEquals(listOf("Hiking", "At work"), list.contactRows().map { it.text(R.id.tvNumber) })
    }

    @Test
    fun invitesAContactWhoIsNotAUserBySms() {
        // Dave is a device contact with no server account, so he can only be invited.
        DeviceContacts.install(app).add("Dave", dave)
        me = signIn("Me")
        val contacts = Robolectric.buildActivity(ContactListActivity::class.java).setup().get()
        val list = contacts.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil(what = "rows listed") { list.contactRows(); list.childCount > 0 }
        fun inviteDave() {
            // The last child is the entry that opens MultiContactPickerActivity.
            list.getChildAt(list.childCount - 1).performClick()
            // In the picker the first list item, Dave, is ticked and the screen's second child, a
            // Button, confirms the choice.
            answer(contacts, MultiContactPickerActivity::class.java) { picker ->
                val screen = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
                (screen.getChildAt(0) as ListView).let { it.performItemClick(it.getChildAt(0), 0, 0) }
                (screen.getChildAt(1) as Button).performClick()
            }
        }
        inviteDave()

        // The invite counts only once Dave's outbox holds a message from Me's jid.
        waitUntil(what = "invite in the outbox") { Servers.outbox(dave).any { it.optString("from") == me.jid } }
        // There is exactly one message so far, and its text is the app's invite string.
        assertEquals(app.getString(R.string.bower_send_invite_sms), Servers.outbox(dave).single().getString("text"))

        // A chat with Dave, who has no stored user, offers the invite as well
        val chat = openChat(Servers.jid(dave))
        // The dialog appears because Dave has no stored user.
        val dialog = chat.findViewById<View>(R.id.invite_dialog)
        waitUntil(what = "the invite offered") { dialog.visibility == View.VISIBLE }
        dialog.findViewById<View>(R.id.yes).performClick()
        // This second invite goes to the same outbox, so its size goes from 1 to 2.
        waitUntil(what = "a second invite") { Servers.outbox(dave).size == 2 }
        // Both screens confirm their invite
        waitUntil(what = "the invite confirmed") { ShadowToast.shownToastCount() == 2 }

        // Signed in on another phone, this one's token is refused: the invite is not called sent
        Servers.register(me.phone, "Me")
        // Registering Me's phone again makes the token this app holds unusable, so the same picker
        // flow now fails.
        inviteDave()
        // A refused invite shows generic_error instead of a confirmation toast.
        waitUntil(what = "the invite refused") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.generic_error) }
        // The outbox still holds only the two earlier invites.
        assertEquals(2, Servers.outbox(dave).size)
    }
}
