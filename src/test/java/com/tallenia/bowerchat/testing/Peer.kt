package com.tallenia.bowerchat.testing

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.toGroupData
import com.tallenia.bowerchat.network.xmpp.toLocalMessage
import java.util.UUID
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.RuntimeEnvironment

/**
 * A second user on the servers, driven by a plain Smack client that speaks the app's stanza
 * format: what it sends is built, and what it gets is read, by the app's own XMPP classes.
 */
class Peer(val account: Account) {
    val received = CopyOnWriteArrayList<Message>()
    /** The group data of each group invitation received, read as XmppReceiver reads it. */
    val invitations = CopyOnWriteArrayList<Map<String, List<String>>>()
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
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener { _, _, _, reason, _, _, _ -> invitations.add(reason.toGroupData()) }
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

    /** Makes a group as XmppClient.createGroup does (the REST group, a MUC room, invitations with the group data); returns its jid. */
    fun createGroup(name: String, members: List<String>): String {
        val group = Constants.createGroupJid()
        val createdAt = System.currentTimeMillis()
        Servers.post("group/v1/createGroup", mapOf("name" to name, "groupPicURL" to "", "createdAt" to "$createdAt", "groupJID" to group,
            "groupUsers" to members.joinToString(","), "adminJID" to account.jid), account.token)
        val room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFromUnescaped(group))
        room.create(Resourcepart.from(account.jid)).makeInstant()
        // getGroupData reads nothing of the signed-in user
        val data = XmppPacketBuilder(AuthManager(RuntimeEnvironment.getApplication())).getGroupData(arrayListOf(account.jid), createdAt, group, "", ArrayList(members), name)
        members.forEach { room.invite(JidCreate.entityBareFromUnescaped(it), data) }
        return group
    }

    /** Sends a text to a group as XmppSender does: a copy of its own to each other member, marked as a group message. */
    fun sendGroupText(group: String, members: List<String>, text: String) {
        val message = XmppPacketBuilder.createMessage(text, account.jid, group, MessageType.TEXT)
        for (member in members.filter { it != account.jid })
            connection.sendStanza(message.clone().apply { id = UUID.randomUUID().toString(); toId = member }.toXmppMessage(MessageCondition.DATA))
    }

    /** Reports a message's new status to its sender in the app's format, as XmppSender.sendReceivedMessage does. */
    fun sendStatus(message: LocalMessage, status: MessageStatus) {
        val report = message.clone().apply { fromId = account.jid; toId = message.fromId; stanzaType = StanzaType.UPDATE_STATUS }
        report.status = status
        // A stanza of its own, as XmppPacketBuilder.updateMessageStatus builds a new Message
        connection.sendStanza(report.toXmppMessage(MessageCondition.METADATA).apply { stanzaId = UUID.randomUUID().toString() })
    }

    /** The app-format messages received so far, read by the app's own parser (as XmppReceiver, only those carrying its extension). */
    fun messages(): List<LocalMessage> = received.filter { it.hasExtension("bower:chat:app") }.mapNotNull { it.toLocalMessage() }
}
