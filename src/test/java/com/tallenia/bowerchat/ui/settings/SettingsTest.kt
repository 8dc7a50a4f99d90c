/*
 * Tests drive the settings screens on Robolectric against the shared stub servers, and each test
 * signs in a fresh account. Results are checked in two places: in the app's stored state
 * (AuthManager, the database, the shadow notification manager), and on the server through REST or
 * a second XMPP login. Screens are built directly. Activities and services that a screen starts
 * are read from the shadows and built by hand, so the test plays the host. The last test catches
 * the process exit that account deletion causes, then follows the restart intent.
 */
package com.tallenia.bowerchat.ui.settings

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.Switch
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.service.BowerMessagingService
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.grantPermissions
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.about_bower.AboutBowerActivity
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.edit_status.EditStatusActivity
import com.tallenia.bowerchat.ui.splash.SplashActivity
import com.wafflecopter.multicontactpicker.ContactResult
import com.wafflecopter.multicontactpicker.RxContacts
import java.security.Permission
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.sasl.SASLErrorException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class SettingsTest {
    /**
     * This is read at each use, so it always gives the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A peer is signed up on the servers only, with a fresh number because the servers are shared.
     */
    private fun account(name: String) = Servers.newPhone().let { Account(it, Servers.register(it, name)) }

    /**
     * The server is asked for the last seen time of account using asker's token; the tests read 0
     * as hidden.
     */
    private fun lastSeenOf(account: Account, asker: Account) =
        Servers.post("user/v1/get_last_seen", mapOf("j_id" to account.jid), asker.token).getLong("last_seen")

    @Test
    fun chosenStatusReachesServerAndSettingsHomeShowsNameAndStatus() {
        val ann = signIn("Ann")
        val status = Robolectric.buildActivity(EditStatusActivity::class.java).setup().get()
        val list = status.findViewById<RecyclerView>(R.id.editRecyclerView)
        // Without measure and layout the list has no view holders, and the !! on the next line
        // would throw.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        // Position 2 is the status that the server is then expected to hold as status_busy.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        status.onBackPressed()
        // Back sends the status; the server is read only once the screen is finishing.
        waitUntil(what = "status on the server") { status.isFinishing }
        val info = Servers.post("user/v1/get_user_info", mapOf("j_id" to ann.jid), ann.token).getJSONObject("result")
        assertEquals(app.getString(R.string.status_busy), info.getString("status"))

        val home = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The summary fills in asynchronously, so the test waits for the name before reading the
        // status and the phone number.
        waitUntil(what = "profile summary") { home.findViewById<TextView>(R.id.user_name).text == "Ann" }
        assertEquals(app.getString(R.string.status_busy), home.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(ann.phone, home.findViewById<TextView>(R.id.phone_number).text.toString())

        // Invite friends: the contact picker's choice gets the invite SMS
        val friend = Servers.newPhone()
        home.findViewById<View>(R.id.invite_friends).performClick()
        val picker = shadowOf(home).nextStartedActivityForResult
        // This plays the contact picker: a single contact carrying the new number, under the
        // picked_contacts extra.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("picked_contacts",
            arrayListOf(ContactResult("Cid", listOf(RxContacts.PhoneNumber(friend))))))
        // The stub outbox is queried per recipient, and the text must equal the app's invite
        // string.
        waitUntil(what = "invite sent") { Servers.outbox(friend).any { it.getString("text") == app.getString(R.string.bower_send_invite_sms) } }

        // About: the logo shows on the white page and on the action bar
        home.findViewById<View>(R.id.about_bower).performClick()
        // About is built from the very intent that Settings started.
        val about = Robolectric.buildActivity(AboutBowerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The logo is taken as the first child of the layout root.
        val logo = (about.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        val colour = (logo.drawable as GradientDrawable).color!!.defaultColor
        // calculateContrast runs from 1 (identical colours) to 21. Needing more than 1.5 against
        // both white and colorPrimary keeps the logo distinct on both backgrounds.
        assertTrue(listOf(Color.WHITE, app.getColor(R.color.colorPrimary)).all { ColorUtils.calculateContrast(colour, it) > 1.5 })

        // Typed text stays in the field while the user is away from the app, and is what back sends
        val typing = Robolectric.buildActivity(EditStatusActivity::class.java).setup()
        typing.get().findViewById<View>(R.id.status_container_relative_layout).performClick()
        typing.get().findViewById<EditText>(R.id.mainEditText).setText("At the gym")
        // This is the full lifecycle round trip the activity goes through when the user leaves the
        // app and returns.
        typing.pause().stop().restart().start().resume()
        typing.get().onBackPressed()
        waitUntil(what = "typed status on the server") { typing.get().isFinishing }
        val typed = Servers.post("user/v1/get_user_info", mapOf("j_id" to ann.jid), ann.token).getJSONObject("result")
        assertEquals("At the gym", typed.getString("status"))
    }

    @Test
    fun lastSeenOffIsStoredAndHiddenFromOthers() {
        val ann = signIn("Ann")
        val bob = account("Bob")
        // Before the change, Bob can see Ann's last seen time.
        assertTrue(lastSeenOf(ann, bob) > 0)
        val privacy = Robolectric.buildActivity(SettingsAccountPrivacyActivity::class.java).setup().get()
        privacy.findViewById<View>(R.id.last_seen).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Item 2 is "Nobody", and its index is also the stored value.
        dialog.listView.performItemClick(null, 2, 2)
        assertEquals(2, AuthManager(app).privacyLastSeenEnabled)
        assertEquals("Nobody", privacy.findViewById<TextView>(R.id.last_seen_val).text.toString())
        // The server hides the time from others, but Ann's own query still gets it.
        waitUntil(what = "last seen hidden") { lastSeenOf(ann, bob) == 0L }
        assertTrue(lastSeenOf(ann, ann) > 0)
    }

    @Test
    fun notificationSwitchOffMeansNoNotificationForNewMessage() {
        val ann = signIn("Ann")
        // Bob must be online before Ann's service starts, so his texts arrive over XMPP.
        val bob = Peer(account("Bob")).online()
        startXmpp()
        val database = BowerDatabase.getInstance(app)!!
        val authManager = AuthManager(app)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The app is open on its notification settings, not in Bob's chat
        val screen = Robolectric.buildActivity(SettingsNotificationsActivity::class.java).setup().get()
        val switch = screen.findViewById<Switch>(R.id.notification_switch)
        // A fresh sign-in starts with notifications on.
        assertTrue(switch.isChecked)

        switch.performClick()
        // The switch state is stored asynchronously, so the test waits on AuthManager's flag.
        waitUntil(what = "switch stored") { authManager.isPushNotificationsBlocked }
        val muted = bob.sendText(ann.jid, "sent while off")
        // The Room query runs on Dispatchers.IO, off the main thread.
        waitUntil(what = "message stored") { runBlocking(Dispatchers.IO) { database.messageDao().getMessageSyncNullable(muted.id) } != null }
        // The notification is decided off the main thread just after the message is stored
        Thread.sleep(1500)
        // Even after the delay, no notification may exist for the muted message.
        assertTrue(notifications.allNotifications.isEmpty())

        switch.performClick()
        waitUntil(what = "switch stored") { !authManager.isPushNotificationsBlocked }
        bob.sendText(ann.jid, "sent while on")
        waitUntil(what = "notification") { notifications.allNotifications.isNotEmpty() }
        // The joined extras serve as the assertion message, so a failure shows what was posted.
        val shown = notifications.allNotifications.joinToString { it.extras.toString() }
        assertTrue(shown, shown.contains("sent while on"))
        assertFalse(shown, shown.contains("sent while off"))
    }

    @Test
    fun inBackgroundPushNotifiesOnlyWhileSwitchOn() {
        signIn("Ann")
        val bob = account("Bob")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // No XMPP service is running here, so this notification can come only from the push
        // itself.
        push(bob, "first push")
        assertTrue(notifications.allNotifications.single().extras.toString().contains("first push"))

        val screen = Robolectric.buildActivity(SettingsNotificationsActivity::class.java).setup()
        screen.get().findViewById<Switch>(R.id.notification_switch).performClick()
        waitUntil(what = "switch stored") { AuthManager(app).isPushNotificationsBlocked }
        // Destroying the only screen leaves the app in the background, which is the case the push
        // must honour.
        screen.pause().stop().destroy()
        assertFalse(BaseApplication.isForeground)
        push(bob, "second push")
        // With the switch off, the second push leaves no notification.
        assertFalse(notifications.allNotifications.joinToString { it.extras.toString() }.contains("second push"))
    }

    /** A push for a new message from [from] reaches the app in the background, which starts its XMPP service. */
    private fun push(from: Account, body: String) {
        // messageUniqueId reuses the body, so each push carries its own id.
        val data = mapOf("userJID" to from.jid, "messageType" to "0", "isGroupMessage" to "0", "message_title" to "Bob",
            "messageUniqueId" to body, "message_body" to body)
        // onMessageReceived is called directly, in place of Firebase delivering the push.
        Robolectric.buildService(BowerMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.key, it.value) } }))
        // The test plays the host for the XMPP service that the push asked for.
        Robolectric.buildService(XmppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 0)
    }

    @Test
    fun chosenBackgroundColourShowsInChat() {
        signIn("Ann")
        val backgrounds = Robolectric.buildActivity(SettingsChatBackgroundActivity::class.java).setup().get()
        val grid = backgrounds.findViewById<GridView>(R.id.grid)
        // Grid position 8 is the background_24 resource that the next assertion expects.
        grid.performItemClick(null, 8, 8)
        val preview = shadowOf(backgrounds).nextStartedActivityForResult
        assertEquals(R.drawable.background_24, preview.intent.getIntExtra("resId", 0))

        val previewScreen = Robolectric.buildActivity(SettingsChatBackgroundPreviewActivity::class.java, preview.intent).setup().get()
        // The check mark stores the choice and finishes the preview with RESULT_OK.
        shadowOf(previewScreen).clickMenuItem(R.id.check_mark)
        assertTrue(previewScreen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(previewScreen).resultCode)
        waitUntil(what = "background stored") { AuthManager(app).chatBackgroundResourceString == "#36ACD5" }
        // Handing the preview's result back finishes the grid screen as well.
        shadowOf(backgrounds).receiveResult(preview.intent, Activity.RESULT_OK, null)
        assertTrue(backgrounds.isFinishing)

        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(app, account("Bob").jid)).setup().get()
        val background = chat.window.decorView.background as GradientDrawable
        // "#36ACD5" with full alpha is 0xFF36ACD5. That literal is a Long because it exceeds Int's
        // range, and toInt gives the signed ARGB int.
        assertEquals(0xFF36ACD5.toInt(), background.color!!.defaultColor)
    }

    @Test
    fun deletingAccountRemovesItFromServerAndProsodyAndTheRestartShowsTheIntro() {
        val ann = signIn("Ann")
        val bob = account("Bob")
        grantPermissions()
        val screen = Robolectric.buildActivity(SettingsAccountActivity::class.java).setup().get()
        // The host runs the XMPP service that the screen asked for
        val service = Robolectric.buildService(XmppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitUntil(what = "the XMPP login") { service.xmppClient.connection.isAuthenticated }
        // restartApp ends the process; the test keeps its own
        val exits = ExitCatcher().apply { install() }
        // The finally block puts the previous security manager back even if the wait times out.
        try {
            screen.findViewById<View>(R.id.delete_account).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil(what = "restart") { exits.status != null }
        } finally {
            exits.uninstall()
        }
        // The restart exits with status 0.
        assertEquals(0, exits.status)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, restart).setup().get()
        // Four seconds lets the splash reach the point where the intro button shows, as on a first
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.button2).visibility)
        // Bob's token is used for the query, since Ann's account is gone.
        val info = Servers.post("user/v1/get_user_info", mapOf("j_id" to ann.jid), bob.token)
        assertFalse(info.getBoolean("success"))
        // Logging Ann in must fail with a SASL error; any other exception propagates and fails the
        // test.
        try {
            Peer(ann).online()
            fail("the XMPP account still logs in")
        } catch (e: SASLErrorException) {
        }
    }

    /** Stops System.exit / Runtime.exit and records its status. */
    private class ExitCatcher : SecurityManager() {
        /**
         * exit may be called on another thread while waitUntil reads the status on the test
         * thread.
         */
        @Volatile
        var status: Int? = null
        /**
         * Taken at construction, so uninstall can put it back.
         */
        private val previous = System.getSecurityManager()

        fun install() = System.setSecurityManager(this)
        fun uninstall() = System.setSecurityManager(previous)

        /**
         * The status is recorded first; the throw then stops the exit and ends the caller's code
         * path.
         */
        override fun checkExit(status: Int) {
            this.status = status
            throw SecurityException("exit($status) stopped by the test")
        }

        /**
         * Empty overrides allow every other permission check, so only exit is stopped.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
    }
}
