/*
 * Covers one-to-one chat under Robolectric, with Bob as a scripted XMPP peer. It checks messages
 * both ways with delivery and read status, offline delivery by push and on login, keeping a draft,
 * and presence, typing and last seen in the toolbar. Each test signs Ann in, creates Bob, starts
 * XMPP and opens the chat, then waits on what the screen, the peer or the database shows.
 */
package com.tallenia.bowerchat.ui.chat

import android.text.style.DynamicDrawableSpan
import android.view.View
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.widget.AudioRecordView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.account
import com.tallenia.bowerchat.testing.bubble
import com.tallenia.bowerchat.testing.openChat
import com.tallenia.bowerchat.testing.select
import com.tallenia.bowerchat.testing.send
import com.tallenia.bowerchat.testing.shown
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.type
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.message_info.MessageInfoActivity
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ChatTest {

    @Test
    fun textGoesBothWaysShowingReceivedThenSeenAlsoInMessageInfo() {
        val ann = signIn("Ann")
        // Bob is brought online before Ann's connection starts.
        val bob = Peer(account("Bob")).online()
        startXmpp()
        val chat = openChat(bob.account.jid)
        // The emoji set draws a typed emoji as an image in the input, and the text goes as typed
        chat.type("hello \uD83D\uDE00")
        val input = chat.findViewById<AudioRecordView>(R.id.recordingView).messageView
        // The typed emoji must be drawn through at least one DynamicDrawableSpan in the input.
        assertTrue(input.text!!.getSpans(0, input.length(), DynamicDrawableSpan::class.java).isNotEmpty())
        chat.send("hello \uD83D\uDE00")
        waitUntil(what = "B gets hello") { bob.messages().any { it.content == "hello \uD83D\uDE00" } }
        val hello = bob.messages().first { it.content == "hello \uD83D\uDE00" }
        // Whether the chat or the sender made the conversation first, Ann's own profile is no contact
        assertNull(runBlocking(Dispatchers.IO) { chat.presenter.database.userDao().getUserByJidSyncNullable(ann.jid) })
        // Each status Bob sends back must move Ann's bubble, first to RECEIVED and then to SEEN.
        bob.sendStatus(hello, MessageStatus.RECEIVED)
        waitUntil(what = "received") { chat.shown().first { it.id == hello.id }.status == MessageStatus.RECEIVED }
        bob.sendStatus(hello, MessageStatus.SEEN)
        waitUntil(what = "seen") { chat.shown().first { it.id == hello.id }.status == MessageStatus.SEEN }
        // Message info shows when it was delivered and read
        chat.select(hello.id)
        chat.findViewById<View>(R.id.info).performClick()
        val info = Robolectric.buildActivity(MessageInfoActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        // Both time fields must show something other than "-" once the statuses have arrived.
        waitUntil(what = "info times") { listOf(R.id.deliveredTime, R.id.seenTime).all { info.findViewById<TextView>(it).text != "-" } }
        // hello.fromId is Ann's jid as Bob received it, so the reply goes back to her.
        val reply = bob.sendText(hello.fromId, "hi Ann")
        waitUntil(what = "reply listed") { chat.shown().any { it.id == reply.id && it.content == "hi Ann" } }
        // A text with marks and a line break shows as it was typed
        val marks = bob.sendText(hello.fromId, "is a<b or b<a?\nsee you")
        waitUntil(what = "marks listed") { chat.shown().any { it.id == marks.id } }
        // Trailing no-break spaces in the bubble text are trimmed, so only the message with its
        // marks and line break is compared.
        assertEquals("is a<b or b<a?\nsee you", chat.bubble(marks.id).findViewById<TextView>(R.id.messageText).text.toString().trimEnd('\u00a0'))
    }

    @Test
    fun offlinePeerGetsThePushAndTheStoredMessageOnLoginAndADraftIsKept() {
        signIn("Ann")
        // Bob is not brought online, so the message can reach him only through the push and the
        // server's stored copy.
        val bob = Peer(account("Bob"))
        val phone = bob.account.phone
        startXmpp()
        val chat = openChat(bob.account.jid)
        chat.send("are you there")
        waitUntil(what = "push in the outbox") {
            Servers.outbox(phone).any { it.getString("kind") == "push" && it.getJSONObject("data").optString("message_body") == "are you there" }
        }
        // Coming online later must bring him the stored message.
        bob.online()
        waitUntil(what = "stored message delivered on login") { bob.messages().any { it.content == "are you there" } }

        // Text left in the input when leaving is there again on the next visit
        chat.type("call me")
        // Leaving the chat saves the input text as the conversation's composing field.
        chat.onBackPressed()
        waitUntil(what = "draft saved") { runBlocking(Dispatchers.IO) { chat.presenter.database.conversationDao().getConversationSync(bob.account.jid).composing } == "call me" }
        val again = openChat(bob.account.jid)
        waitUntil(what = "draft restored") { again.findViewById<AudioRecordView>(R.id.recordingView).messageView.text.toString() == "call me" }

        // Text left in a chat that holds no message yet is dropped without a crash
        val crashes = ArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // A jid for a fresh phone that was never registered, so this chat holds no message.
            val empty = openChat(Servers.jid(Servers.newPhone()))
            empty.type("anyone?")
            empty.onBackPressed()
            // Gives background work a second to fail before the crash list is checked.
            Thread.sleep(1000)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun peerPresenceTypingAndLastSeenShowInTheToolbar() {
        val ann = signIn("Ann")
        val bob = Peer(account("Bob")).online()
        startXmpp()
        // B's first message makes A store B as a user, as the contact list would
        bob.sendText(ann.jid, "hey")
        val chat = openChat(bob.account.jid)
        waitUntil(what = "hey listed") { chat.shown().any { it.content == "hey" } }
        val subtitle = chat.findViewById<TextView>(R.id.subtitle_name)
        // The subtitle must first show Bob online.
        waitUntil(what = "online") { subtitle.text == chat.getString(R.string.online) }

        // Bob's composing states switch the subtitle between typing and online.
        bob.sendComposing(ann.jid, true)
        waitUntil(what = "B typing") { subtitle.text == chat.getString(R.string.composing) }
        bob.sendComposing(ann.jid, false)
        waitUntil(what = "B stopped") { subtitle.text == chat.getString(R.string.online) }
        chat.type("h")
        // Typing one letter must send Bob a chat state extension with the composing state.
        waitUntil(what = "A typing at B") { bob.received.any { (it.getExtension(ChatStateExtension.NAMESPACE) as ChatStateExtension?)?.chatState == ChatState.composing } }

        // Going offline turns the subtitle into a last-seen line.
        bob.offline()
        waitUntil(what = "last seen") { subtitle.text.startsWith(chat.getString(R.string.last_seen)) }
    }
}
