/*
 * Marks the user offline before dropping the connection, and only when the connection is connected
 * and authenticated. It reads the roster's presence for the user's own bare JID and, unless that
 * is already unavailable, sends an unavailable presence with mode away. The disconnect waits for
 * that send to finish, whether it succeeds or fails.
 */
package com.tallenia.bowerchat.network.xmpp

import android.util.Log
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.util.ExceptionCallback
import org.jivesoftware.smack.util.SuccessCallback
import org.jxmpp.jid.impl.JidCreate

internal fun XmppSender.setOfflineTask() {
    Log.d(TAG, "called setOffline")
    if (xmppClient.connection.isConnected && xmppClient.connection.isAuthenticated) {
        val roster = Roster.getInstanceFor(xmppClient.connection)
        val jid = authManager.jid
        // bareFrom drops any resource, so the roster lookup is for the account as a whole rather
        // than one device.
        val presence = roster.getPresence(JidCreate.bareFrom(jid))
        // When the presence is already unavailable, nothing is sent and the client is not
        // disconnected.
        if (presence.type != Presence.Type.unavailable) {
            val away = Presence(Presence.Type.unavailable)
            away.mode = Presence.Mode.away
            val future =
                xmppClient.connection.sendAsync(away, StanzaIdFilter(away.stanzaId))
            future.onSuccess(SuccessCallback {
                Log.d(TAG, "offline status delivered")
                xmppClient.disconnect()
            })
            // The client is disconnected on error too, so a failed presence send never leaves the
            // connection open.
            future.onError(object : ExceptionCallback<Exception> {
                override fun processException(e: Exception) {
                    e.printStackTrace()
                    xmppClient.disconnect()
                }
            })

        }

    }

}
