/*
 * Drives the paid assistant and reminder features under Robolectric against the test servers, and
 * checks each outcome both in the app's local state and on the server. Unpaid taps must stop at
 * buy dialogs and plan screens without creating anything. A paid user schedules a message through
 * the pick-chat, compose and date screens, then edits, reschedules and cancels it. A receiver sees
 * a scheduled message and its push only once it is due. Each simulated purchase sets only its own
 * flag, and an expired plan is cleared when settings open.
 */
package com.tallenia.bowerchat.ui.assistant

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.service.BowerMessagingService
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.heldScheduledMessage
import com.tallenia.bowerchat.testing.openChat
import com.tallenia.bowerchat.testing.pause
import com.tallenia.bowerchat.testing.pickDate
import com.tallenia.bowerchat.testing.select
import com.tallenia.bowerchat.testing.sendScheduled
import com.tallenia.bowerchat.testing.setPaid
import com.tallenia.bowerchat.testing.shown
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.ui.reminder.ReminderPurchaseActivity
import com.tallenia.bowerchat.ui.send_asistant_message.SendAssistantActivity
import com.tallenia.bowerchat.ui.single_assistant_message.SingleAssistantMessageActivity
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AppTestRunner::class)
class AssistantTest {
    /**
     * A getter, so the application is fetched on each use rather than once when the test object is
     * built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Registers a fresh phone under the given name on the test servers and returns the peer after
     * online(), so it is connected before the test sends it anything.
     */
    private fun peer(name: String) = Servers.newPhone().let { Peer(Account(it, Servers.register(it, name))).online() }

    /**
     * Reads the server's user record for the account, using its token; the tests check the premium
     * flags, the expiry and scheduledMessages in it.
     */
    private fun serverUser(account: Account) =
        Servers.post("user/v1/get_user_info", mapOf("j_id" to account.jid), account.token).getJSONObject("result")

    /** Taps "buy" in the dialog the app shows over [activity]; returns the screen it starts. */
    private fun buy(activity: Activity): Intent {
        // Must run right after the tap that showed the dialog, because it takes the most recently
        // shown alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.buy).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun unpaidUserGetsBuyDialogsAndPurchaseScreensAndNothingIsMade() {
        val ann = signIn("Ann")
        val bob = peer("Bob")
        startXmpp()
        val note = bob.sendText(ann.jid, "remind me")
        val chat = openChat(bob.account.jid)
        // The chat must list Bob's message before it can be selected for the reminder step below.
        waitUntil(what = "message listed") { chat.shown().any { it.id == note.id } }
        pause()

        chat.findViewById<EditText>(R.id.editTextMessage).setText("later")
        // With no assistant plan this tap opens the buy dialog instead of scheduling, and "later"
        // must not end up anywhere.
        chat.findViewById<View>(R.id.send_assistant).performClick()
        val plans = buy(chat)
        assertEquals(AssistantActivity::class.java.name, plans.component!!.className)
        // The default of -1 makes a missing "type" extra fail the check instead of matching by
        // chance.
        assertEquals(AssistantActivity.SETTINGS_TYPE, plans.getIntExtra("type", -1))
        val assistant = Robolectric.buildActivity(AssistantActivity::class.java, plans).setup().get()
        waitUntil(what = "plans shown") { assistant.findViewById<View>(R.id.non_premium).visibility == View.VISIBLE }
        // No store answers here: the plans keep their plain names, the progress keeps turning and a tap buys nothing
        assertEquals(app.getString(R.string.weekly), assistant.findViewById<TextView>(R.id.weekly).text.toString())
        assertEquals(View.VISIBLE, assistant.findViewById<View>(R.id.progress_bar).visibility)
        assistant.findViewById<View>(R.id.weekly).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        // A purchase result that no store signed: the billing library's signature check refuses it
        val forged = Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk")
            .putExtra("INAPP_PURCHASE_DATA", """{"productId":"weekly","purchaseToken":"t","purchaseTime":0}""")
        // onActivityResult is protected on Activity, so it is reached by reflection; the final
        // checks then prove that this result set no flag.
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(assistant, 32459, Activity.RESULT_OK, forged)

        chat.select(note.id)
        chat.findViewById<View>(R.id.reminder).performClick()
        val reminderPlans = buy(chat)
        assertEquals(ReminderPurchaseActivity::class.java.name, reminderPlans.component!!.className)
        val reminderScreen = Robolectric.buildActivity(ReminderPurchaseActivity::class.java, reminderPlans).setup().get()
        assertEquals(app.getString(R.string.monthly), reminderScreen.findViewById<TextView>(R.id.monthly).text.toString())
        reminderScreen.findViewById<View>(R.id.monthly).performClick()

        // Both paid paths end with nothing changed: no flag locally or on the server, no alarm,
        // the message still at -1 remindedTimeStamp, and no scheduled bubble.
        assertFalse(AuthManager.getIsPremium(app))
        assertFalse(AuthManager.getIsPremiumReminder(app))
        val user = serverUser(ann)
        assertEquals(0, user.getInt("isPremium"))
        assertEquals(0, user.getInt("isPremiumReminder"))
        assertEquals("", user.getString("scheduledMessages"))
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        val stored = runBlocking(Dispatchers.IO) { BowerDatabase.getInstance(app)!!.messageDao().getMessageSync(note.id) }
        assertEquals(-1L, stored.remindedTimeStamp)
        assertTrue(chat.shown().none { it.isScheduledMessage })
    }

    @Test
    fun paidUserSchedulesMessageThenEditsAndCancelsIt() {
        val ann = signIn("Ann")
        setPaid(ann, assistant = true)
        val bob = peer("Bob")
        startXmpp()

        val tab = Robolectric.buildActivity(AssistantActivity::class.java).setup().get()
        waitUntil(what = "first message view") { tab.findViewById<View>(R.id.premium_empty_messages).visibility == View.VISIBLE }
        tab.findViewById<View>(R.id.create_first_message).performClick()
        // The chat picker is started for a result; the test answers with Bob's jid under
        // "sended_users", and the tab then starts the compose screen.
        val pickChat = shadowOf(tab).nextStartedActivityForResult
        assertEquals(ForwardActivity::class.java.name, pickChat.intent.component!!.className)
        shadowOf(tab).receiveResult(pickChat.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("sended_users", arrayListOf(bob.account.jid)))
        val compose = Robolectric.buildActivity(SendAssistantActivity::class.java, shadowOf(tab).nextStartedActivity).setup().get()
        compose.findViewById<EditText>(R.id.editText).setText("see you later")
        compose.findViewById<View>(R.id.next).performClick()
        val preview = shadowOf(compose).nextStartedActivityForResult
        val single = Robolectric.buildActivity(SingleAssistantMessageActivity::class.java, preview.intent).setup().get()
        // Rounds now down to a whole minute and adds two minutes: at 125,000 ms this gives 2 + 2
        // minutes, which is 240,000 ms. The due time therefore falls on a minute, one to two
        // minutes ahead, and the peer's timestamp and the server's schedule_time must equal it
        // exactly.
        val due = (System.currentTimeMillis() / 60_000 + 2) * 60_000
        pickDate(single, Date(due))
        assertTrue(single.isFinishing)

        // The peer gets the message before it is due, flagged as scheduled and stamped with the
        // due time.
        waitUntil(what = "peer gets it") { bob.messages().any { it.content == "see you later" } }
        val sent = bob.messages().first { it.content == "see you later" }
        assertTrue(sent.isScheduledMessage)
        assertEquals(due, sent.messageTimeStamp)
        // The server keeps a held copy with the same content and the time in milliseconds as text.
        waitUntil(what = "server holds it") { heldScheduledMessage(sent.id) != null }
        assertEquals("see you later", heldScheduledMessage(sent.id)!!.getString("content"))
        assertEquals("$due", heldScheduledMessage(sent.id)!!.getString("schedule_time"))
        waitUntil(what = "listed as pending") { tab.findViewById<RecyclerView>(R.id.wait_messages).adapter?.itemCount ?: 0 > 0 }

        val info = Robolectric.buildActivity(AssistantMessageInfoActivity::class.java, AssistantMessageInfoActivity.getIntent(app, sent.id)).setup().get()
        waitUntil(what = "message shown") { info.getItems().isNotEmpty() }
        // The edit menu shows a dialog whose view is the text field; its positive button saves the
        // new text to the server.
        shadowOf(info).clickMenuItem(R.id.menuEdit)
        val edit = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(edit).view.let { it as EditText }.setText("see you tomorrow")
        edit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "edit on the server") { heldScheduledMessage(sent.id)?.getString("content") == "see you tomorrow" }
        val later = due + 60 * 60_000
        pickDate(info, Date(later))
        waitUntil(what = "new time on the server") { heldScheduledMessage(sent.id)?.getString("schedule_time") == "$later" }

        // Deleting removes the held copy on the server and sends the peer a MESSAGE_UPDATE with
        // empty content under the same id.
        shadowOf(info).clickMenuItem(R.id.menuDelete)
        waitUntil(what = "cancelled on the server") { heldScheduledMessage(sent.id) == null }
        waitUntil(what = "peer told") { bob.messages().any { it.id == sent.id && it.stanzaType == StanzaType.MESSAGE_UPDATE && it.content == "" } }
    }

    @Test
    fun scheduledMessageShowsAndIsPushedOnlyOnceDue() {
        val ann = signIn("Ann")
        val bob = peer("Bob")
        startXmpp()
        val chat = openChat(bob.account.jid)
        val due = System.currentTimeMillis() + 4000
        val message = bob.sendScheduled(ann.jid, "happy birthday", due)
        val cancelled = bob.sendScheduled(ann.jid, "never mind", due)
        // Bob cancels the second message before it is due; the single() check below proves that no
        // push goes out for it.
        Servers.post("scheduledmessages/v1/delete_ready_message", mapOf("uid" to cancelled.id), bob.account.token)
        fun pushes() = Servers.outbox(ann.phone).filter { it.getString("kind") == "push" }
        waitUntil(what = "stored") { runBlocking(Dispatchers.IO) { BowerDatabase.getInstance(app)!!.messageDao().getMessageSyncNullable(message.id) } != null }
        assertTrue(chat.shown().none { it.id == message.id })
        assertTrue(pushes().isEmpty())
        waitUntil(what = "shown when due") { chat.shown().any { it.id == message.id } }
        assertTrue(System.currentTimeMillis() >= due)

        // The server's push at the due time, none for the cancelled one; Firebase hands it to the app
        waitUntil(what = "the push") { pushes().isNotEmpty() }
        // Gives a second push time to land, so single() fails if the cancelled message was also
        // pushed.
        Thread.sleep(500)
        val push = pushes().single()
        assertTrue(push.getLong("time") >= due)
        val data = push.getJSONObject("data")
        assertEquals(message.id, data.getString("messageUniqueId"))
        // Feeds the push data to the messaging service as Firebase would, with each JSON field
        // turned into a string entry of the data map.
        Robolectric.buildService(BowerMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder(ann.jid).setData(data.keys().asSequence().associateWith { data.getString(it) }).build())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil(what = "the notification") { notifications.allNotifications.any { "happy birthday" in "${it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}" } }
    }

    @Test
    fun eachPurchaseSetsOnlyItsOwnFlag() {
        val ann = signIn("Ann")
        val service = startXmpp()
        // The store's answer for a bought plan, played by the test
        service.onProductPurchased("weekly", null)
        waitUntil(what = "assistant flag") { serverUser(ann).getInt("isPremium") == 1 && AuthManager.getIsPremium(app) }
        // Gives a wrongly set reminder flag a second to arrive before the next two checks.
        Thread.sleep(1000)
        assertEquals(0, serverUser(ann).getInt("isPremiumReminder"))
        assertFalse(AuthManager.getIsPremiumReminder(app))
        service.onProductPurchased("yearly_reminder", null)
        waitUntil(what = "reminder flag") { AuthManager.getIsPremiumReminder(app) }
        // The yearly reminder must expire more than 300 days ahead, which is 300 × 86,400,000 ms
        // per day, or 25,920,000,000 ms past now.
        assertTrue(serverUser(ann).getString("expireDateReminder").toLong() > System.currentTimeMillis() + 300L * 86_400_000)
    }

    @Test
    fun expiredPlanIsResetWhenSettingsOpen() {
        val ann = signIn("Ann")
        // Both plans are marked paid with an expiry one second in the past, so the local flag
        // reads true before settings open.
        setPaid(ann, assistant = true, reminder = true, expireDate = System.currentTimeMillis() - 1000)
        assertTrue(AuthManager.getIsPremium(app))
        // Opening the settings screen is what must clear the expired flags, locally and on the
        // server.
        Robolectric.buildActivity(com.tallenia.bowerchat.ui.settings.SettingsActivity::class.java).setup()
        waitUntil(what = "flags reset") { !AuthManager.getIsPremium(app) && !AuthManager.getIsPremiumReminder(app) }
        waitUntil(what = "server reset") { serverUser(ann).let { it.getInt("isPremium") == 0 && it.getInt("isPremiumReminder") == 0 } }
    }
}
