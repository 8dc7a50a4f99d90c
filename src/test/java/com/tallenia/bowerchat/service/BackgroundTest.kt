/*
 * Drives the app's background paths end to end against the test servers: a network loss and return
 * through the connection monitor, a push handed to the messaging service while the app is not in
 * front, and the notification's reply action. Each test signs Ann in and brings Bob online as a
 * Smack peer. The app works on its own threads, so each test then polls Ann's message store or
 * Bob's received stanzas. The push tests need Bob's send to come before deliverPush, which reads
 * the push that send left in Ann's outbox.
 */
package com.tallenia.bowerchat.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.account
import com.tallenia.bowerchat.testing.deviceContact
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.conversation_detail.CustomNotificationActivity
import kotlin.concurrent.thread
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
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Each call builds a new Peer with its own connection, so a test calls it once and keeps the
     * result.
     */
    private fun bob() = Peer(account("Bob")).online()

    /**
     * Runs on the IO dispatcher because Room refuses synchronous queries on the main thread; null
     * means the message is not stored yet, which the waits poll for.
     */
    private fun stored(id: String) = runBlocking(Dispatchers.IO) { BowerDatabase.getInstance(app)!!.messageDao().getMessageSyncNullable(id) }

    /** Firebase hands the last push that the REST replacement sent to [phone] to the app's service. */
    private fun deliverPush(phone: String) {
        // last takes the newest push when the outbox holds several, and throws if none was sent.
        val data = Servers.outbox(phone).last { it.getString("kind") == "push" }.getJSONObject("data")
        // Copies each JSON entry into the string map that RemoteMessage carries, since its data
        // values are strings.
        val message = RemoteMessage.Builder(Servers.jid(phone)).setData(data.keys().asSequence().associateWith { data.getString(it) }).build()
        // A fresh service instance, created first so its onCreate has run before the message
        // reaches it.
        Robolectric.buildService(BowerMessagingService::class.java).create().get().onMessageReceived(message)
    }

    @Test
    fun afterTheNetworkComesBackTheConnectionIsBackAndWaitingMessagesArrive() {
        val ann = signIn("Ann")
        val bob = bob()
        val client = startXmpp().xmppClient

        // The system calls network callbacks on its own thread
        val monitor = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.filterIsInstance<ConnectionStateMonitor>().single()
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!
        // Running the callback on another thread and joining it ends the loss before the assert,
        // so the connection is down when Bob sends and his message waits on the server.
        thread { monitor.onLost(network) }.join()
        assertFalse(client.connection.isConnected)
        val waiting = bob.sendText(ann.jid, "are you there?")

        // The wait passes only once the stored copy holds the text, which shows that the app
        // logged in again and took the queued message.
        thread { monitor.onAvailable(network) }.join()
        waitUntil(what = "the waiting message") { stored(waiting.id)?.content == "are you there?" }
        // A network coming up while connected (another one joining) leaves the connection as it is
        thread { monitor.onAvailable(network) }.join()
        assertTrue(client.connection.isAuthenticated)
        val next = bob.sendText(ann.jid, "good")
        waitUntil(what = "the next message") { stored(next.id) != null }
    }

    @Test
    fun aPushInTheBackgroundShowsTheSenderAndTextAndItsActionsReplyAndMarkRead() {
        val ann = signIn("Ann")
        val bob = bob()
        deviceContact("Bob Stone", bob.account.phone)
        // Ann gives Bob's chat a red notification light
        val settings = Robolectric.buildActivity(CustomNotificationActivity::class.java, CustomNotificationActivity.getIntent(app, bob.account.jid)).setup()
        // The host runs the connection service that the screen asks for on its create and its resume
        val service = Robolectric.buildService(XmppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The same controller takes the second start command, so both requests land on one service
        // instance.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitUntil(what = "XMPP login") { service.get().xmppClient.connection.isAuthenticated }
        // A text from Bob while Ann is on this screen shows with the usual settings
        bob.sendText(ann.jid, "Are you in?")
        // The in-app notification shows that the foreground path works before the chat's settings
        // change.
        waitUntil(what = "the in-app notification") { shadowOf(notifications).getNotification(BowerMessagingService.INAPP_NOTIFICATION_ID) != null }
        settings.get().findViewById<View>(R.id.enable).performClick()
        settings.get().findViewById<View>(R.id.light).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        // Tearing the screen down puts the app in the background, and the next wait sees this as
        // the connection closing.
        settings.pause().stop().destroy()
        waitUntil(what = "the app offline once it left") { !service.get().xmppClient.connection.isConnected }
        // The push is posted before the stanza, so Ann's outbox already holds it when deliverPush
        // reads it.
        val hello = bob.sendTextWithPush(ann.jid, "Lunch today?", "Bob")

        deliverPush(ann.phone)
        // In the background the push starts the connection service, which shows the notification
        // (after the Play store billing bind that the service made, which nothing answers here)
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component != null }
        assertEquals(XmppService::class.java.name, started.component!!.className)
        // The notification is read right after this start command, with no wait in between.
        service.withIntent(started).startCommand(0, 3)
        val notification = shadowOf(notifications).getNotification(BowerMessagingService.NOTIFICATION_ID)
        // The sender shows under the device contact's name, Bob Stone, not under the name Bob that
        // the push carries.
        assertEquals("Bob Stone: Lunch today?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        waitUntil(what = "Bob's message") { stored(hello.id) != null }
        assertEquals(Color.RED, notifications.getNotificationChannel(notification.channelId).lightColor)

        // The reply action, as the system fills in the typed text
        val reply = NotificationCompat.getAction(notification, 0)!!
        val intent = shadowOf(reply.actionIntent).savedIntent
        // addResultsToIntent stores the typed text in the saved intent under the remote input's
        // key, as the system does before it fires the action.
        RemoteInput.addResultsToIntent(reply.remoteInputs!!, intent, Bundle().apply { putCharSequence("key_text_reply", "Yes, at one") })
        Robolectric.buildService(ReplyMessageService::class.java, intent).create().startCommand(0, 1)
        waitUntil(what = "the reply at Bob") { bob.messages().any { it.content == "Yes, at one" && it.fromId == ann.jid } }
        // A reply also marks Bob's message read, so Bob receives a status update with hello's id
        // and SEEN.
        waitUntil(what = "the seen status at Bob") {
            bob.messages().any { it.stanzaType == StanzaType.UPDATE_STATUS && it.id == hello.id && it.status == MessageStatus.SEEN }
        }
    }

    @Test
    fun aMutedChatsPushShowsNothing() {
        val ann = signIn("Ann")
        val bob = bob()
        // Mutes the chat straight through the helper, without opening a screen.
        CustomNotificationHelper.mute(bob.account.jid)
        bob.sendTextWithPush(ann.jid, "psst", "Bob")

        deliverPush(ann.phone)
        // With no service started, the push stopped before the connection service could come up.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
