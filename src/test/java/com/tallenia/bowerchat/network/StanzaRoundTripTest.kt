/*
 * Checks that a text message keeps its fields through the wire format. The message is turned into
 * a Smack stanza, written as XML and parsed back as a receiving client would. It is then converted
 * to a LocalMessage again and compared field by field with the one that was sent.
 */
package com.tallenia.bowerchat.network

import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.toLocalMessage
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.tallenia.bowerchat.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class StanzaRoundTripTest {

    @Test
    fun textMessageSurvivesTheStanzaRoundTrip() {
        val sent = XmppPacketBuilder.createMessage("Hello, world", "15550001111@bower-chat-demo", "15550002222@bower-chat-demo", MessageType.TEXT)
        // A non-null reply reference makes the test cover that field too, not just its default.
        sent.repliedMsgId = "an-earlier-message"
        // What goes over the wire, read back as the peer's Smack reads it
        val xml = sent.toXmppMessage(MessageCondition.DATA).toXML(null).toString()
        // Fails here with a null-pointer error if the parsed stanza cannot be read as an app
        // message.
        val received = PacketParserUtils.parseStanza<Message>(xml).toLocalMessage()!!

        assertEquals(sent.id, received.id)
        assertEquals(sent.fromId, received.fromId)
        assertEquals(sent.toId, received.toId)
        // A one-to-one message lands in the sender's conversation
        assertEquals(sent.fromId, received.conversationId)
        assertEquals(sent.content, received.content)
        // The timestamp must survive unchanged, not be replaced with the receive time.
        assertEquals(sent.messageTimeStamp, received.messageTimeStamp)
        assertEquals(sent.type, received.type)
        assertEquals(sent.stanzaType, received.stanzaType)
        assertEquals(sent.status, received.status)
        assertEquals(sent.isScheduledMessage, received.isScheduledMessage)
        assertEquals(sent.isGroupMessage, received.isGroupMessage)
        assertEquals(sent.repliedMsgId, received.repliedMsgId)
    }
}
