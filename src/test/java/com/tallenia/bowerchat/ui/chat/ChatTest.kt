package com.tallenia.bowerchat.ui.chat

import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.widget.AudioRecordView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.widget.TextView
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import java.time.Duration

@RunWith(AppTestRunner::class)
class ChatTest {

    private fun peer(): Peer {
        val phone = Servers.newPhone()
        return Peer(Account(phone, Servers.register(phone, "Bob"))).online()
    }

    private fun openChat(jid: String): ChatActivity =
        Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(RuntimeEnvironment.getApplication(), jid)).setup().get()

    private fun ChatActivity.send(text: String) {
        val input = findViewById<AudioRecordView>(R.id.recordingView)
        input.messageView.setText(text)
        // A person takes a moment to type; the send view ignores taps within a second of the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        input.sendView.performClick()
    }

    private fun ChatActivity.shown() = getItems().mapNotNull { it.item as? LocalMessageUi }.map { it.localMessage }

    @Test
    fun textGoesBothWaysAndShowsReceivedThenSeen() {
        signIn("Ann")
        val bob = peer()
        startXmpp()
        val chat = openChat(bob.account.jid)
        chat.send("hello")
        waitUntil(what = "B gets hello") { bob.messages().any { it.content == "hello" } }
        val hello = bob.messages().first { it.content == "hello" }
        bob.sendStatus(hello, MessageStatus.RECEIVED)
        waitUntil(what = "received") { chat.shown().first { it.id == hello.id }.status == MessageStatus.RECEIVED }
        bob.sendStatus(hello, MessageStatus.SEEN)
        waitUntil(what = "seen") { chat.shown().first { it.id == hello.id }.status == MessageStatus.SEEN }
        val reply = bob.sendText(hello.fromId, "hi Ann")
        waitUntil(what = "reply listed") { chat.shown().any { it.id == reply.id && it.content == "hi Ann" } }
    }

    @Test
    fun offlinePeerGetsThePushAndTheStoredMessageOnLogin() {
        signIn("Ann")
        val phone = Servers.newPhone()
        val bob = Peer(Account(phone, Servers.register(phone, "Bob")))
        startXmpp()
        openChat(bob.account.jid).send("are you there")
        waitUntil(what = "push in the outbox") {
            Servers.outbox(phone).any { it.getString("kind") == "push" && it.getJSONObject("data").optString("message_body") == "are you there" }
        }
        bob.online()
        waitUntil(what = "stored message delivered on login") { bob.messages().any { it.content == "are you there" } }
    }

    @Test
    fun peerPresenceTypingAndLastSeenShowInTheToolbar() {
        val ann = signIn("Ann")
        val bob = peer()
        startXmpp()
        // B's first message makes A store B as a user, as the contact list would
        bob.sendText(ann.jid, "hey")
        val chat = openChat(bob.account.jid)
        waitUntil(what = "hey listed") { chat.shown().any { it.content == "hey" } }
        val subtitle = chat.findViewById<TextView>(R.id.subtitle_name)
        waitUntil(what = "online") { subtitle.text == chat.getString(R.string.online) }

        bob.sendComposing(ann.jid, true)
        waitUntil(what = "B typing") { subtitle.text == chat.getString(R.string.composing) }
        bob.sendComposing(ann.jid, false)
        waitUntil(what = "B stopped") { subtitle.text == chat.getString(R.string.online) }
        chat.findViewById<AudioRecordView>(R.id.recordingView).messageView.setText("h")
        waitUntil(what = "A typing at B") { bob.received.any { (it.getExtension(ChatStateExtension.NAMESPACE) as ChatStateExtension?)?.chatState == ChatState.composing } }

        bob.offline()
        waitUntil(what = "last seen") { subtitle.text.startsWith(chat.getString(R.string.last_seen)) }
    }
}
