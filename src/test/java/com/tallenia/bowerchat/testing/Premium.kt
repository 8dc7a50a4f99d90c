package com.tallenia.bowerchat.testing

import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/**
 * Test code alone makes a user paid: the flags go to the server as the purchase screens send them
 * (set_user_info), and the server's user is stored in the app as at sign-in.
 */
fun setPaid(account: Account, assistant: Boolean = false, reminder: Boolean = false, expireDate: Long = System.currentTimeMillis() + 86_400_000) {
    if (assistant) Servers.post("user/v1/set_user_info", mapOf("isPremium" to "1", "expireDate" to "$expireDate"), account.token)
    if (reminder) Servers.post("user/v1/set_user_info", mapOf("isPremiumReminder" to "1", "expireDate" to "$expireDate"), account.token)
    val authManager = AuthManager(RuntimeEnvironment.getApplication())
    val info = Servers.post("user/v1/get_user_info", mapOf("j_id" to account.jid), account.token)
    authManager.setUser(authManager.moshi.adapter(User::class.java).fromJson(info.getJSONObject("result").toString()))
}

/** The scheduled message [uid] as the REST replacement holds it (its saved state), or null. */
fun heldScheduledMessage(uid: String): JSONObject? {
    val state = File(System.getenv("BOWER_STUB_STATE") ?: "/tmp/bowerchat-stubs", "rest-state.json")
    return JSONObject(state.readText()).getJSONObject("scheduled").optJSONObject(uid)
}

/** Sends a text due at [due], as XmppSender sends a scheduled one: held on the server, and at once, marked scheduled. */
fun Peer.sendScheduled(to: String, text: String, due: Long): LocalMessage {
    val message = XmppPacketBuilder.createMessage(text, account.jid, to, MessageType.TEXT)
    message.isScheduledMessage = true
    message.messageTimeStamp = due
    Servers.post("scheduledmessages/v1/create_ready_message", mapOf("from_jid" to account.jid, "to_jid" to to, "uid" to message.id,
        "content" to text, "schedule_time" to "$due", "type" to "0", "isGroupMessage" to "false"), account.token)
    connection.sendStanza(message.clone().toXmppMessage(MessageCondition.DATA))
    return message
}
