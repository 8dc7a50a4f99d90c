/*
 * A paid user gets reminders on two of a peer's messages, set from the chat, and the test then
 * follows them through the shadow AlarmManager and NotificationManager. Deleting one reminder from
 * the list of future reminders must cancel only its alarm. The boot broadcast must re-arm an alarm
 * that was cancelled. Firing alarms must post notifications whose tap intents each open their own
 * message. The steps depend on their order, because several checks expect the alarm list to hold
 * exactly one entry.
 */
package com.tallenia.bowerchat.ui.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.openChat
import com.tallenia.bowerchat.testing.pause
import com.tallenia.bowerchat.testing.pickDate
import com.tallenia.bowerchat.testing.select
import com.tallenia.bowerchat.testing.setPaid
import com.tallenia.bowerchat.testing.shown
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AppTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun reminderFiresAtItsTimeAndDeletingAnotherCancelsItsAlarm() {
        val ann = signIn("Ann")
        // setPaid posts the reminder flag and then stores the server's user in the app, all before
        // the XMPP service and the chat start.
        setPaid(ann, reminder = true)
        // Bob exists only on the servers and goes online as a separate XMPP peer before he sends,
        // so Ann's service, started next, receives both texts.
        val bob = Servers.newPhone().let { Peer(Account(it, Servers.register(it, "Bob"))).online() }
        startXmpp()
        val bank = bob.sendText(ann.jid, "call the bank")
        val milk = bob.sendText(ann.jid, "buy milk")
        val chat = openChat(bob.account.jid)
        // Both rows must be listed before select(id) can find them.
        waitUntil(what = "messages listed") { chat.shown().map { it.id }.containsAll(listOf(bank.id, milk.id)) }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // This is a whole minute ten minutes ahead, so the alarm can be matched exactly: at
        // 12:03:40 bankTime is 12:13:00 and milkTime is 12:23:00.
        val bankTime = (System.currentTimeMillis() / 60_000 + 10) * 60_000
        val milkTime = bankTime + 10 * 60_000
        // Each call sets a reminder through the chat (select the message, tap the reminder action,
        // pick the date) and returns only once an alarm with exactly that trigger time exists.
        fun remind(id: String, time: Long) {
            pause()
            chat.select(id)
            chat.findViewById<View>(R.id.reminder).performClick()
            pickDate(chat, Date(time))
            waitUntil(what = "alarm set") { alarms.scheduledAlarms.any { it.triggerAtTime == time } }
        }
        remind(bank.id, bankTime)
        remind(milk.id, milkTime)
        // RTC_WAKEUP alarms count in wall-clock time, the same clock as System.currentTimeMillis
        // used for both times.
        assertTrue(alarms.scheduledAlarms.all { it.type == AlarmManager.RTC_WAKEUP })

        val reminders = Robolectric.buildActivity(ReminderMessagesActivity::class.java, ReminderMessagesActivity.getIntent(app, true)).setup().get()
        val future = reminders.findViewById<RecyclerView>(R.id.future_messages)
        waitUntil(what = "reminders listed") { future.adapter?.itemCount ?: 0 > 0 }
        // The RecyclerView creates no child rows until it is measured and laid out; a height of
        // 4000 leaves room for both rows.
        future.measure(0, 0)
        future.layout(0, 0, 480, 4000)
        (0 until future.childCount).map { future.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.row_title)?.text == "buy milk" }.performClick()
        // Position 2 in the row's dialog is the delete choice; the next two checks show that only
        // milk's alarm went.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 2, 2)
        waitUntil(what = "alarm cancelled") { alarms.scheduledAlarms.none { it.triggerAtTime == milkTime } }
        // Only bank's alarm is left, and it has not fired, so no notification exists yet.
        assertEquals(listOf(bankTime), alarms.scheduledAlarms.map { it.triggerAtTime })
        assertTrue(notifications.allNotifications.isEmpty())

        // A restart clears the alarms; the boot broadcast re-arms the reminder still ahead
        app.getSystemService(AlarmManager::class.java).cancel(alarms.scheduledAlarms.single().operation)
        // The wait compares the whole list, so it fails if the boot broadcast also re-arms milk's
        // deleted reminder.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil(what = "alarm re-armed") { alarms.scheduledAlarms.map { it.triggerAtTime } == listOf(bankTime) }

        // Its time comes
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        waitUntil(what = "reminder notification") { notifications.allNotifications.isNotEmpty() }
        // single() also asserts that firing one alarm posted exactly one notification.
        val shown = notifications.allNotifications.single()
        assertEquals("reminder_channel_id", shown.channelId)
        assertEquals("call the bank", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())

        // With a second one showing, a tap on each opens its own message
        remind(milk.id, milkTime)
        // After milk is set again, two alarms exist, so milk's is picked by its trigger time.
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtTime == milkTime })
        waitUntil(what = "second notification") { notifications.allNotifications.size == 2 }
        // Each contentIntent is sent, and Robolectric records the activity it starts; the ids are
        // compared as a set because the notification order is not fixed.
        val opened = notifications.allNotifications.map { it.contentIntent.send(); shadowOf(app).nextStartedActivity.getStringExtra("message_id") }
        assertEquals(setOf(bank.id, milk.id), opened.toSet())
    }
}
