/*
 * Waits 100 ms, then sends an available presence with priority 24 if the connection is connected
 * and authenticated; otherwise it does nothing. The send is asynchronous and matched by stanza id,
 * and only success is logged.
 */
package com.tallenia.bowerchat.network.xmpp

import android.util.Log
import kotlinx.coroutines.delay
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.util.SuccessCallback

internal suspend fun XmppSender.setOnlineTask() {
    Log.d(TAG, "called setOnline")
    // delay suspends the coroutine without blocking its thread.
    delay(100)
    if (xmppClient.connection.isConnected && xmppClient.connection.isAuthenticated) {

        val presence = Presence(Presence.Type.available)
        presence.mode = Presence.Mode.available
        presence.priority = 24
        xmppClient.connection.sendAsync(presence, StanzaIdFilter(presence.stanzaId))
            .onSuccess(SuccessCallback {
                Log.d(TAG, "online status delivered")
            })
    }
}
