/*
 * Waits five seconds, then, if the connection is connected and authenticated, makes sure the
 * user's own presence reads as available with mode away. It checks the roster's presence for the
 * user's bare JID and sends a new presence only when that pair differs. The send is asynchronous
 * and matched by stanza id; success is logged and errors are printed.
 */
package com.tallenia.bowerchat.network.xmpp

import android.util.Log
import kotlinx.coroutines.delay
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.util.ExceptionCallback
import org.jivesoftware.smack.util.SuccessCallback
import org.jxmpp.jid.impl.JidCreate

internal suspend fun XmppSender.setSubscribedTask() {
    delay(5000)
    if (xmppClient.connection.isConnected && xmppClient.connection.isAuthenticated) {
        val roster = Roster.getInstanceFor(xmppClient.connection)
        val jid = authManager.jid
        val presence = roster.getPresence(JidCreate.bareFrom(jid))
        // For example, unavailable, or available with mode available, leads to a send, while
        // available with mode away is left alone.
        if (!(presence.type == Presence.Type.available && presence.mode == Presence.Mode.away)) {
            Log.d(TAG, "subscribe")
            val away = Presence(Presence.Type.available)
            away.mode = Presence.Mode.away
            val future =
                xmppClient.connection.sendAsync(away, StanzaIdFilter(away.stanzaId))
            future.onSuccess(SuccessCallback {
                Log.d(TAG, "subscribe")
            })
            future.onError(ExceptionCallback { exception ->
                exception.printStackTrace()
            })
        }
    }
}
