/*
 * Checks blocking and unblocking a friend under Robolectric, and confirms every change both in the
 * blocked list on screen and in the server's block list. Erin is set up as a registered phone, a
 * device contact and a stored friend. She is then blocked through the contact picker, unblocked
 * from the blocked list's dialog, and finally blocked and unblocked again from her conversation
 * detail screen.
 */
package com.tallenia.bowerchat.ui.blocked_users

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.answer
import com.tallenia.bowerchat.testing.contactRows
import com.tallenia.bowerchat.testing.text
import com.tallenia.bowerchat.testing.DeviceContacts
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.contact_list.ContactListActivity
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class BlockedUsersTest {
    /**
     * Cast so that the test can reach the app's database to store Erin as a friend.
     */
    private val app = RuntimeEnvironment.getApplication() as BaseApplication

    /**
     * The names shown in the contact rows, in row order.
     */
    private fun RecyclerView.names() = contactRows().map { it.text(R.id.tvContactName) }

    @Test
    fun blocksAFriendPickedFromContactsAndUnblocksIt() {
        val erin = Servers.newPhone()
        val erinJid = Servers.jid(erin)
        Servers.register(erin, "Erin")
        DeviceContacts.install(app).add("Erin", erin)
        val me = signIn("Me")
        // Stored directly as a friend so that the contact picker has her to offer.
        runBlocking(Dispatchers.IO) { app.database.userDao().insertUserSync(FriendUser(erin, erinJid, null, "Erin", "", 0L, true)) }
        // The server's block list for Me, read from get_user_info as a list of jid strings.
        fun blockedOnServer() = Servers.post("user/v1/get_user_info", mapOf("j_id" to me.jid), me.token)
            .getJSONObject("result").getJSONArray("blocked").let { list -> (0 until list.length()).map { list.getString(it) } }

        val blocked = Robolectric.buildActivity(BlockedUsersActivity::class.java).setup().get()
        val list = blocked.findViewById<RecyclerView>(R.id.recycler_view)
        // The add action starts the contact picker; the block passed to answer works on that
        // screen and taps Erin's only row.
        shadowOf(blocked).clickMenuItem(R.id.action_add)
        answer(blocked, ContactListActivity::class.java) { contacts ->
            val friends = contacts.findViewById<RecyclerView>(R.id.recycler_view)
            waitUntil(what = "Erin in contacts") { friends.names() == listOf("Erin") }
            friends.contactRows().single().performClick()
        }

        waitUntil(what = "Erin blocked") { list.names() == listOf("Erin") }
        waitUntil(what = "server block list") { blockedOnServer() == listOf(erinJid) }

        list.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "Erin unblocked") { list.names().isEmpty() }
        waitUntil(what = "server block list emptied") { blockedOnServer().isEmpty() }

        // On Erin's detail screen one tap blocks her, the next unblocks her
        val detail = Robolectric.buildActivity(ConversationDetailActivity::class.java, ConversationDetailActivity.getIntent(app, erinJid)).setup().get()
        fun row() = detail.findViewById<TextView>(R.id.block_user_text).text.toString()
        // The first pass expects the block label and a tap that puts Erin's jid on the server
        // list; the second expects the unblock label and a tap that empties the list. Each wait
        // also needs the label to change, so a server update the screen does not follow fails.
        for ((label, server) in listOf(R.string.block_user to listOf(erinJid), R.string.unlock_user to emptyList<String>())) {
            waitUntil(what = "the block row") { row() == app.getString(label) }
            detail.findViewById<View>(R.id.block_user).performClick()
            waitUntil(what = "the server's block list after the tap") { blockedOnServer() == server && row() != app.getString(label) }
        }
    }
}
