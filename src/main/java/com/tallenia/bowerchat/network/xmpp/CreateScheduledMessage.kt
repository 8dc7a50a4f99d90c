/*
 * Sends a stored message to the server's scheduling endpoint through restApi and waits for the
 * response on the calling thread. On success it marks the message SENT both on the object and in
 * the database, then, unless it is a multi-message, arms a one-shot Timer that posts a
 * MessageUpdateEvent at the message's timestamp. A non-successful response and any thrown
 * exception both end in onFailedMessage, so the caller gets a failure report either way.
 */
package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import java.util.Date
import java.util.Timer
import java.util.TimerTask

internal fun XmppSender.createScheduledMessageTask(message: LocalMessage) {
    try {
        val restApi = this.restApi
        val fromId = message.fromId
        val toId = message.toId
        val messageId = message.id
        val content = getMessageContent(BaseApplication.application!!, message.type, message.content)
        val messageTime = message.messageTimeStamp.toString()
        val type = message.type.ordinal
        val isGroup = message.isGroupMessage
        val authToken = authManager.token
        val apiKey = "YOUR_API_KEY"

        val call = restApi.createScheduledMessage(
            fromId, toId, messageId, content, messageTime, type, isGroup, authToken, apiKey
        )
        // execute() blocks until the server answers; network errors thrown here skip the status
        // update and reach the outer catch.
        val response = call.execute()
        if (response.isSuccessful) {
            message.status = MessageStatus.SENT
            database.messageDao()
                .updateStatus(message.id, MessageStatus.SENT)
            if (!message.isMultiMessage) {
                // Each Timer owns a background thread, so it is cancelled after its single run;
                // without that the thread would stay alive.
                val timer = Timer()
                try {
                    // Announce the message once its scheduled time is reached.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            try {
                                eventBus.post(
                                    MessageUpdateEvent(
                                        "XmppSender-onSuccessMessage",
                                        message.clone()
                                    )
                                )
                            } finally {
                                timer.cancel()
                            }
                        }
                    }, Date(message.messageTimeStamp))
                } catch (exception: Exception) {
                    // schedule can throw, for example for a negative time, so the timer is
                    // cancelled here to release its thread.
                    timer.cancel()
                    exception.printStackTrace()
                }

            }

        } else {
            // An HTTP error status counts as a failure just like a thrown exception.
            onFailedMessage(message, Exception(""))
        }
    } catch (exception: Exception) {
        onFailedMessage(message, exception)
    }
}
