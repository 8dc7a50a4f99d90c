/*
 * Tests what SplashActivity opens for each stored state: first run, a signed-in user, and a stored
 * number with no token. Each test sets that state through AuthManager or signIn before building
 * the screen. It then plays the system's part: it idles the main looper, grants permissions, runs
 * the requested XmppService with Robolectric.buildService, and moves to each started activity with
 * follow. Presence and delivery are checked from a Peer's side, through Bob's roster and Bob's
 * received messages, on the shared stub servers.
 */
package com.tallenia.bowerchat.ui

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.stfalcon.chatkit.dialogs.DialogsList
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.account
import com.tallenia.bowerchat.testing.send
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.follow
import com.tallenia.bowerchat.testing.grantPermissions
import com.tallenia.bowerchat.testing.pause
import com.tallenia.bowerchat.testing.runStartedServices
import com.tallenia.bowerchat.testing.shown
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startedBy
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.auth.AuthActivity
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.otp.OtpActivity
import com.tallenia.bowerchat.ui.splash.SplashActivity
import com.tallenia.bowerchat.ui.webview.WebViewActivity
import java.time.Duration
import org.jivesoftware.smack.roster.Roster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class StartTest {
    /**
     * The Robolectric application. It gives the expected strings, takes permission grants, and
     * keeps the record of started services that the tests hand to buildService.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstRunShowsTheIntroAndGoesOnToSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The intro comes in after the presenter's delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val button = splash.findViewById<Button>(R.id.button2)
        val terms = splash.findViewById<TextView>(R.id.textView2)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(app.getString(R.string.continue_next), button.text.toString())
        assertEquals(View.VISIBLE, terms.visibility)
        assertEquals(app.getString(R.string.user_agreement), terms.text.toString())

        // The terms open in the in-app page when no browser offers Custom Tabs
        terms.performClick()
        // nextStartedActivity removes this record, so the startedBy check at the end sees the
        // AuthActivity start instead of the terms page.
        val page = shadowOf(splash).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(app.getString(R.string.terms_and_condition_url), page.getStringExtra("url"))

        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Granted before the dialog's positive button is pressed. The test then expects the number
        // screen to be started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // startedBy only peeks, so the record would still be there for follow.
        assertEquals(AuthActivity::class.java.name, startedBy(splash))
    }

    @Test
    fun signedInUserGoesToConversationsConnectedAndIsSeenOnlineUntilTheAppLeaves() {
        // signIn stores the token and the server's user, so the splash takes the signed-in path
        // instead of the intro.
        val ann = signIn("Ann")
        grantPermissions()
        val bob = Peer(account("Bob")).online()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Nothing opens before the blocked users worker reports back
        assertNull(startedBy(splash.get()))
        // The host runs the XMPP service, with a start command for each of the screen's two requests
        val service = Robolectric.buildService(XmppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // withIntent keeps the same service instance and gives it the second queued intent. Start
        // ids go 1, 2, then 3 after the resume below, so every start command reaches one service.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitUntil(what = "the XMPP login") { service.get().xmppClient.connection.isAuthenticated }
        waitUntil(what = "ConversationsActivity") { startedBy(splash.get()) == ConversationsActivity::class.java.name }
        // follow stops and destroys the splash only if it finished itself.
        val conversations = follow(splash)

        // Bob asks to see Ann's presence, which the app approves; then they write to each other
        val roster = Roster.getInstanceFor(bob.connection)
        val annJid = JidCreate.bareFrom(ann.jid)
        roster.createEntry(annJid, "Ann", null)
        // Waits until Ann shows as available at Bob, which only happens once the app has approved
        // the subscription Bob just asked for.
        waitUntil(what = "Ann available at Bob") { roster.getPresence(annJid).isAvailable }
        bob.sendText(ann.jid, "hi Ann")
        val list = conversations.get().findViewById<DialogsList>(R.id.dialogsList)
        waitUntil(what = "Bob's row") { list.childCount == 1 }
        pause()
        list.getChildAt(0).performClick()
        val chat = follow(conversations)
        (chat.get() as ChatActivity).send("hi Bob")
        waitUntil(what = "the reply at Bob") { bob.messages().any { it.content == "hi Bob" } }

        // The last screen stops: Bob sees Ann leave
        chat.pause().stop()
        conversations.pause().stop()
        waitUntil(what = "Ann unavailable at Bob") { !roster.getPresence(annJid).isAvailable }

        // Back to the chat: the app connects again and Bob sees Ann again
        chat.start().resume()
        // Resuming the chat queues another start of XmppService. The host runs it as start command
        // 3 on the same service.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        waitUntil(what = "Ann available again at Bob") { roster.getPresence(annJid).isAvailable }
    }

    @Test
    fun textsSentWhileTheAppWasClosedArriveWhenItIsOpened() {
        val ann = signIn("Ann")
        grantPermissions()
        val bob = Peer(account("Bob")).online()
        // Sent before the splash is built, while Ann has no XMPP session. The returned messages
        // keep their ids, so their arrival can be matched later.
        val texts = listOf(bob.sendText(ann.jid, "are you there?"), bob.sendText(ann.jid, "call me"))

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitUntil(what = "ConversationsActivity") { startedBy(splash.get()) == ConversationsActivity::class.java.name }
        val conversations = follow(splash)
        // The host runs every start command that the two screens asked for
        runStartedServices(app)
        // Bob's copies reach RECEIVED only after the app is online and has taken both stored
        // texts.
        waitUntil(what = "RECEIVED for both texts at Bob") {
            texts.all { text -> bob.messages().any { it.id == text.id && it.status == MessageStatus.RECEIVED } }
        }
        val list = conversations.get().findViewById<DialogsList>(R.id.dialogsList)
        waitUntil(what = "Bob's row") { list.childCount == 1 }
        pause()
        list.getChildAt(0).performClick()
        val chat = follow(conversations).get() as ChatActivity
        // containsAll passes whatever the order is, and also if other messages are shown too.
        waitUntil(what = "both texts in the chat") { chat.shown().map { it.id }.containsAll(texts.map { it.id }) }
    }

    @Test
    fun aStoredNumberReopensTheCodeScreenUntilWrongNumberIsTapped() {
        val phone = Servers.newPhone()
        // A stored number with no token. The splash treats this as verification still pending and
        // opens the code screen for that number.
        AuthManager(app).run { appOpened(); setPhoneNumber(phone) }
        grantPermissions()
        // follow works only because the splash itself started OtpActivity. It fails if nothing was
        // started.
        val otp = follow(Robolectric.buildActivity(SplashActivity::class.java).setup())
        assertEquals(OtpActivity::class.java, otp.get().javaClass)
        assertEquals(phone, otp.get().intent.getStringExtra("phone_number"))

        otp.get().findViewById<Button>(R.id.wrong_number).performClick()
        // Wrong number finishes the code screen.
        assertTrue(otp.get().isFinishing)
        // The number is forgotten: the next start asks for it again
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(AuthActivity::class.java.name, startedBy(splash))
    }
}
