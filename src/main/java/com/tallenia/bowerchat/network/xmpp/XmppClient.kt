package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MultiConnectionInitializerEvent
import com.tallenia.bowerchat.events.NewConversationEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.ServerSettings
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.iqregister.AccountManager

/**
 * The one XMPP connection of the app. It logs in as the digits of the stored phone number at
 * Constants.SERVICE_NAME, with the REST token as password (the server side provisions the account).
 */
class XmppClient(val authManager: AuthManager, val restApi: RestApi, val xmppPacketBuilder: XmppPacketBuilder, val database: BowerDatabase) {

    companion object {
        private var INSTANCE: XmppClient? = null

        @Synchronized
        fun getInstance(authManager: AuthManager, restApi: RestApi, xmppPacketBuilder: XmppPacketBuilder, database: BowerDatabase): XmppClient {
            if (INSTANCE == null) {
                INSTANCE = XmppClient(authManager, restApi, xmppPacketBuilder, database)
            }
            return INSTANCE!!
        }
    }

    // Exists before connect(), so listeners can be added to it; reInitConnection replaces it
    var connection = newConnection()
        private set

    private fun newConnection(): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(Constants.SERVICE_NAME)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
            // connect() sends the first presence, which brings the stored messages, once XmppReceiver listens
            .setSendPresence(false)
        // Without a host setting Smack finds the server of the service domain itself
        ServerSettings.xmppHost?.let { config.setHostAddress(InetAddress.getByName(it)).setPort(ServerSettings.xmppPort) }
        // XmppSender answers subscription requests itself
        return XMPPTCPConnection(config.build()).also { Roster.getInstanceFor(it).subscriptionMode = Roster.SubscriptionMode.manual }
    }

    // The connection that connect() is logging in
    @Volatile
    private var loggingIn: XMPPTCPConnection? = null

    // A second session would take the stored messages from the one that is logged in or logging in
    private fun keepsConnection() = connection.isAuthenticated || loggingIn === connection

    fun reInitConnection() {
        if (keepsConnection()) return
        // Smack waits for the server's stream end even on a connection that never connected
        if (connection.isConnected) connection.disconnect()
        connection = newConnection()
    }

    /**
     * Connects and logs in off the calling thread, unless the current connection is logged in or
     * logging in. XmppReceiver adds its listeners to the new connection when
     * MultiConnectionInitializerEvent(true) arrives; only then does the first presence go out. A
     * connection that a reInitConnection replaced while it connected logs out again.
     */
    @Synchronized
    fun connect(): Job = connection.let { connection ->
        if (keepsConnection()) return Job().apply { complete() }
        loggingIn = connection
        GlobalScope.launch(Dispatchers.IO) {
            try {
                connection.connect().login(authManager.jid.substringBefore("@"), authManager.token)
                if (connection !== this@XmppClient.connection) connection.disconnect()
                else {
                    EventBus.getDefault().post(MultiConnectionInitializerEvent(true))
                    connection.sendStanza(Presence(Presence.Type.available))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (loggingIn === connection) loggingIn = null
            }
        }
    }

    fun disconnect() {
        connection.disconnect()
    }

    // In-band removal of the logged-in account (XEP-0077)
    fun deleteAccount() {
        try {
            AccountManager.getInstance(connection).deleteAccount()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Registers the group with the REST API, stores it and invites the members to its room. Returns
     * the group jid, or null when any step fails.
     */
    fun createGroup(name: String, users: ArrayList<String>, picture: String?): String? {
        try {
            val groupJid = Constants.createGroupJid()
            val createdAt = XmppPacketBuilder.getTimestampLong()
            val response = restApi.createGroup(name, picture ?: "", createdAt, groupJid, users.joinToString(","),
                authManager.jid, authManager.token, "YOUR_API_KEY").execute().body()
            if (response?.success != true) return null
            val conversation = Conversation(groupJid, users, createdAt, false, createdAt, name, arrayListOf(authManager.jid), picture ?: "")
            database.conversationDao().insertSync(conversation)
            EventBus.getDefault().post(NewConversationEvent(conversation))
            val sender = XmppSender(this, restApi, EventBus.getDefault(), database, xmppPacketBuilder, authManager)
            users.forEach { sender.sendInvitationGroup(conversation, it) }
            return groupJid
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
