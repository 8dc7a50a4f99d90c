package com.tallenia.bowerchat.ui.blocked_users

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.DeviceContacts
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.contact_list.ContactListActivity
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class BlockedUsersTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication

    private fun RecyclerView.names(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(R.id.tvContactName)?.text?.toString() }
    }

    @Test
    fun blocksAFriendPickedFromContactsAndUnblocksIt() {
        val erin = Servers.newPhone()
        val erinJid = Servers.jid(erin)
        Servers.register(erin, "Erin")
        DeviceContacts.install(app).add("Erin", erin)
        val me = signIn("Me")
        runBlocking(Dispatchers.IO) { app.database.userDao().insertUserSync(FriendUser(erin, erinJid, null, "Erin", "", 0L, true)) }
        fun blockedOnServer(): List<String> = JSONArray(Servers.post("user/v1/get_user_info", mapOf("j_id" to me.jid), me.token)
            .getJSONObject("result").getJSONArray("blocked").toString()).let { list -> (0 until list.length()).map { list.getString(it) } }

        val blocked = Robolectric.buildActivity(BlockedUsersActivity::class.java).setup().get()
        val list = blocked.findViewById<RecyclerView>(R.id.recycler_view)
        shadowOf(blocked).clickMenuItem(R.id.action_add)
        val pick = shadowOf(blocked).nextStartedActivityForResult
        val contacts = Robolectric.buildActivity(ContactListActivity::class.java, pick.intent).setup().get()
        val friends = contacts.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil(what = "Erin in contacts") { friends.names() == listOf("Erin") }
        (0 until friends.childCount).map { friends.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvContactName) != null }.performClick()
        shadowOf(blocked).receiveResult(pick.intent, shadowOf(contacts).resultCode, shadowOf(contacts).resultIntent)

        waitUntil(what = "Erin blocked") { list.names() == listOf("Erin") }
        waitUntil(what = "server block list") { blockedOnServer() == listOf(erinJid) }

        list.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "Erin unblocked") { list.names().isEmpty() }
        waitUntil(what = "server block list emptied") { blockedOnServer().isEmpty() }
    }
}
