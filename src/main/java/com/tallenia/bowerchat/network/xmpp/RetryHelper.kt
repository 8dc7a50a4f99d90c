/*
 * Resends messages that previously failed for the signed-in user, on a background IO coroutine:
 * either all failed direct and group messages, or only the failed direct messages to one contact.
 * Each entry point sets its flag before launching, and the coroutine clears it when done, so a
 * repeat call during a pass returns at once.
 */
package com.tallenia.bowerchat.network.xmpp

import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RetryHelper(
    private val authManager: AuthManager,
    private val xmppSender: XmppSender,
    private val database: BowerDatabase
) {

    private var isRetrying = false
    private var isRetryingOnline = false

    @Synchronized
    fun checkWaitingMessages() {
        val iamUser = authManager.hasUser()
        if (!iamUser) return

        if (isRetrying) return
        isRetrying = true

        GlobalScope.launch(Dispatchers.IO) {
            val failedMessages = database.messageDao().getFailedMessages(authManager.jid)
            for (item in failedMessages) {
                xmppSender.retryMessage(item)
                // Retries go out one at a time, 500 ms apart.
                delay(500)
            }
            // Group sub-messages are retried only after every direct message, 1000 ms apart.
            val failedGroupSubMessages = database.groupSubMessageDao().getFailedMessages(authManager.jid)
            for (item in failedGroupSubMessages) {
                xmppSender.retryGroupMessage(item)
                delay(1000)
            }
            isRetrying = false
        }
    }

    @Synchronized
    fun checkWaitingMessagesSpecificUsers(userJid: String) {
        if (isRetryingOnline) return

        val iamUser = authManager.hasUser()
        if (!iamUser) return
        val myself = authManager.jid == userJid
        // No pass is run when the given jid is the user's own.
        if (myself) return
        isRetryingOnline = true

        GlobalScope.launch(Dispatchers.IO) {
            val messageList = database.messageDao().getFailedMessagesSpecificUser(authManager.jid, userJid)
            for (message in messageList) {
                xmppSender.retryMessage(message)
                delay(500)
            }
            isRetryingOnline = false
        }
    }

    companion object {
        private var instance: RetryHelper? = null

        fun getInstance(xmppSender: XmppSender): RetryHelper {
            // Only the first call's sender is used; later arguments are ignored once the instance
            // exists.
            return instance ?: RetryHelper(
                xmppSender.authManager,
                xmppSender,
                xmppSender.database
            ).also { instance = it }
        }
    }
}
