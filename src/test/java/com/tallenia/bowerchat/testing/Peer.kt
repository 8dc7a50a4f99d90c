package com.tallenia.bowerchat.testing

import android.content.ContextWrapper
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.toLocalMessage
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.robolectric.RuntimeEnvironment

/**
 * A second user on the servers, driven by a plain Smack client that speaks the app's stanza
 * format: what it sends is built, and what it gets is read, by the app's own XMPP classes.
 */
class Peer(val account: Account) {
    val received = CopyOnWriteArrayList<Message>()
    val connection = XMPPTCPConnection(
        XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("bower-chat-demo")
            .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(5222)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
            .setUsernameAndPassword(account.phone, account.token)
            .build()
    )

    /** The app's packet builder as B's own app holds it: B's number in B's own AuthManager. */
    val builder = XmppPacketBuilder(AuthManager(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("peer_${account.phone}", mode)
    }).apply { setPhoneNumber(account.phone) })

    init {
        connection.addAsyncStanzaListener({ received.add(it as Message) }, StanzaTypeFilter.MESSAGE)
        // The app approves every presence subscription request (XmppSender.approveFriendSubscription)
        Roster.getInstanceFor(connection).subscriptionMode = Roster.SubscriptionMode.accept_all
    }

    fun online(): Peer {
        if (!connection.isConnected) connection.connect()
        if (!connection.isAuthenticated) connection.login()
        connection.sendStanza(Presence(Presence.Type.available))
        return this
    }

    fun offline() = connection.disconnect()

    /** Sends a text as the app's XmppPacketBuilder and LocalMessage build it; returns the message. */
    fun sendText(to: String, text: String): LocalMessage {
        val message = XmppPacketBuilder.createMessage(text, account.jid, to, MessageType.TEXT)
        connection.sendStanza(message.toXmppMessage(MessageCondition.DATA))
        return message
    }

    /** The app-format messages received so far, read by the app's own parser. */
    fun messages(): List<LocalMessage> = received.filter { it.hasExtension("bower:chat:app") }.mapNotNull { it.toLocalMessage() }

    /** Answers [message] with RECEIVED or SEEN, built as XmppSender.sendReceivedMessage / sendSeenMessage build it. */
    fun sendStatus(message: LocalMessage, status: MessageStatus) {
        val answer = message.clone().also { it.status = status }
        connection.sendStanza(builder.updateMessageStatus(message.fromId, status, answer))
    }

    /** Typing starts or stops, as XmppSender.sendComposing sends it. */
    fun sendComposing(to: String, composing: Boolean) = connection.sendStanza(builder.composing(to, composing))

    /** Sends an edit of [message] (an unsend when it is an empty UNDO_MESSAGE), as XmppSender.updateMessage builds it. */
    fun sendUpdate(message: LocalMessage) =
        connection.sendStanza(builder.messageUpdate(message.toId, message, message.type != MessageType.UNDO_MESSAGE, false))
}
