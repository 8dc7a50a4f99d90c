/*
 * Turns an incoming push data map into a stacked chat notification. onMessageReceived runs on the
 * IO dispatcher and drops the user's own messages and muted chats. It restores the conversation of
 * a scheduled message, then hands the message to NotificationStackHelper before calling
 * showNotification. showNotification and updateNotication both read the shared stack in
 * NotificationStackHelper, and updateNotication cancels the in-app notification before it redraws
 * anything.
 */
package com.tallenia.bowerchat.service

import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.util.Log
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.xmpp.MessageType
import java.util.ConcurrentModificationException
import java.util.NoSuchElementException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ShowNotificationHelper {
    companion object{

        var TAG = "InAppNotificationHelper"

        //Method for showing notification
        fun onMessageReceived(context: android.content.Context, database: BowerDatabase, authManager: AuthManager, data: Map<String, String?>): Job = GlobalScope.launch(Dispatchers.IO) {
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val from = data.get("userJID")
            val messageType = data.get("messageType")
            val isGroup = data.get("isGroupMessage")
            val os = data.get("os")
            var message_title: String? = data.get("message_title")

            val messageUniqueId: String? = data.get("messageUniqueId")
            val message_body: String? = data.get("message_body")
            val isForeground = BaseApplication.isForeground
            val groupJid = data.get("groupJID")

            // Messages sent from this account's own JID never produce a notification.
            if(from == authManager.jid) return@launch
            // Without a message id nothing can be looked up or stacked.
            if (messageUniqueId == null) return@launch

            //Move the conversation of a scheduled message back to the top and out of the archive
            GlobalScope.launch(Dispatchers.IO){
                    val message = database.messageDao().getMessageSyncNullable(messageUniqueId)
                    if(message != null){
                        if(message.isScheduledMessage){
                            // Undo messages, NONE messages and messages with empty content leave
                            // the conversation untouched.
                            if(message.type != MessageType.UNDO_MESSAGE &&
                                    message.type != MessageType.NONE && !message.content.equals("")){
                                database.conversationDao().updateLastUpdateSync(message.conversationId, System.currentTimeMillis())
                                database.conversationDao().updateIsArchived(message.conversationId, false)
                            }
                        }
                    }
            }

            if (message_body == null) return@launch
            // A group push is checked for muting by its group JID and a direct push by the
            // sender's JID. isGroupMessage counts as a group only when it is "1" or "true".
            if (isGroup == "1" || isGroup == "true") {
                if(CustomNotificationHelper.isMuted(groupJid!!)){
                    Log.d(TAG, "muted jid ${from}")
                    return@launch
                }
            } else {
                if(CustomNotificationHelper.isMuted(from!!)){
                    Log.d(TAG, "muted jid ${from}")
                    return@launch
                }
            }

            if (isGroup == "1" || isGroup == "true") {
                // Keeps the part after the @: "Alice@Team" becomes "Team", a title without an @ is
                // kept as it is, and a title with two or more @ signs is left unchanged.
                val titleParts = message_title!!.split("@")
                if(titleParts.size == 1){
                    message_title = titleParts[0]
                }else if(titleParts.size == 2){
                    message_title = titleParts[1]
                }

                // When push notifications are blocked, the message is neither stacked nor shown.
                if(!authManager.isPushNotificationsBlocked){
                    NotificationStackHelper.addGroupMessaage(context, message_title!!, messageUniqueId!!, from!!, groupJid!!, message_body, messageType.toMessageType())
                    // latestConversationId is set to the group JID here and to the sender JID in
                    // the direct branch below.
                    NotificationStackHelper.latestConversationId = groupJid!!
                    showNotification(context, true)
                }

            } else {
                if(!authManager.isPushNotificationsBlocked){
                    NotificationStackHelper.addMessage(context, messageUniqueId!!, from!!, message_body, messageType.toMessageType())
                    NotificationStackHelper.latestConversationId = from!!
                    showNotification(context, true)
                }
            }
        }

        /**
         * Redraws the in-app notification from the current stack. It stays cancelled when the
         * stack is empty or BowerMessagingService.isNotificationShowing is false.
         */
        fun updateNotication(context: android.content.Context) {
            cancelNotification(context)
            if (NotificationStackHelper.messages.isNotEmpty()){
                if(BowerMessagingService.isNotificationShowing)
                    showNotification(context, true)
            }
        }

        private fun cancelNotification(context: android.content.Context) {
            NotificationStackHelper.cancelInappNotification(context)
        }

        fun showNotification(context: android.content.Context, isInAppNotification: Boolean) {

            // Only ConcurrentModificationException and NoSuchElementException are caught here.
            // Either one prints its stack trace, and nothing is posted on that call.
            try {
                if (NotificationStackHelper.hasMessages()) {
                    Log.d("NOTIFICATION", "from " + "ShowNotificationHelper")
                    val mNotificationManager = context
                            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The id decides which notification is replaced: INAPP_NOTIFICATION_ID when
                    // isInAppNotification is true, otherwise NOTIFICATION_ID. getNotification is
                    // always passed true.
                    mNotificationManager.notify(
                            if (isInAppNotification) BowerMessagingService.INAPP_NOTIFICATION_ID else BowerMessagingService.NOTIFICATION_ID,
                            getNotification(context, true)
                    )
                }
            } catch (e: ConcurrentModificationException) {
                e.printStackTrace()
            } catch (e: NoSuchElementException) {
                e.printStackTrace()
            }

        }
    }
}
