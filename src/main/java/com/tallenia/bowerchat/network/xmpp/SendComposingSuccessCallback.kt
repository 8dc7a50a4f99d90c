package com.tallenia.bowerchat.network.xmpp

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.SuccessCallback

/**
 * Callback that ignores the result of sending the composing state.
 */
internal object SendComposingSuccessCallback : SuccessCallback<Message> {
    /**
     * Left empty, so the result of sending the composing state is ignored.
     */
    override fun onSuccess(response: Message?) {
    }
}
