package com.tallenia.bowerchat.testing

import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.toLocalMessage
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration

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

    init {
        connection.addAsyncStanzaListener({ received.add(it as Message) }, StanzaTypeFilter.MESSAGE)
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
    fun messages(): List<LocalMessage> = received.mapNotNull { it.toLocalMessage() }
}
