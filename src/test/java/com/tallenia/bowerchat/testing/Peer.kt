package com.tallenia.bowerchat.testing

import android.content.ContextWrapper
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.toJson
import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.createDocumentMessageBody
import com.tallenia.bowerchat.network.xmpp.createImageMessageBody
import com.tallenia.bowerchat.network.xmpp.createVideoMessageBody
import com.tallenia.bowerchat.network.xmpp.toLocalMessage
import com.tallenia.bowerchat.network.xmpp.toNotificationMessage
import java.io.File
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
import org.json.JSONObject
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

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

    /** Sends a text (or a contact's or place's JSON) as the app's XmppPacketBuilder and LocalMessage build it; returns the message. */
    fun sendText(to: String, text: String, type: MessageType = MessageType.TEXT): LocalMessage {
        val message = XmppPacketBuilder.createMessage(text, account.jid, to, type)
        connection.sendStanza(message.toXmppMessage(MessageCondition.DATA))
        return message
    }

    /**
     * Sends a text as the app's XmppSender.sendWithNotification does: the push (the app's own
     * notification map, under the sender's [name]) through the REST replacement, then the stanza.
     */
    fun sendTextWithPush(to: String, text: String, name: String): LocalMessage {
        val message = XmppPacketBuilder.createMessage(text, account.jid, to, MessageType.TEXT)
        Servers.post("user/v1/push_notification_content_available", message.toXmppMessage(MessageCondition.DATA).toNotificationMessage(name), account.token)
        connection.sendStanza(message.toXmppMessage(MessageCondition.DATA))
        return message
    }

    /**
     * Sends [file] as the app's senders do: uploaded to message/v1/upload_file first, then the
     * stanza whose body carries the uploaded URL, built by the app's own body builders.
     */
    fun sendFile(to: String, file: File, type: MessageType, durationSeconds: Long = 0): LocalMessage {
        val url = upload(file)
        val message = XmppPacketBuilder.createMessage("", account.jid, to, type)
        when (type) {
            MessageType.IMAGE -> {
                message.createExtraImageFile(file, null)
                message.extras = message.extraImageFile!!.apply { image.remoteUrl = url }.toJson()
                message.createImageMessageBody()
            }
            MessageType.VIDEO -> {
                message.createExtraVideoFile(file, null)
                message.extras = message.extraVideoFile!!.apply { video.remoteUrl = url; video.thumbnailUrl = "" }.toJson()
                message.createVideoMessageBody()
            }
            MessageType.DOCUMENT -> {
                message.createExtraDocumentFile(file, "")
                message.extras = message.extraDocumentFile!!.apply { document.remoteUrl = url }.toJson()
                message.createDocumentMessageBody()
            }
            // XmppAudioSender's extras and body
            else -> {
                message.createAudioExtras(file)
                message.content = JSONObject().put("filePath", url).put("duration", durationSeconds).put("fileUrl", url).toString()
            }
        }
        connection.sendStanza(message.toXmppMessage(MessageCondition.DATA))
        return message
    }

    private fun upload(file: File): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("message_file", file.name, file.asRequestBody())
            .addFormDataPart("file_extension", "." + file.extension).build()
        val request = Request.Builder().url(Servers.ROOT + "api/message/v1/upload_file").header("x-access-token", account.token).post(body).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }.getJSONObject("data").getString("imagePath")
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
