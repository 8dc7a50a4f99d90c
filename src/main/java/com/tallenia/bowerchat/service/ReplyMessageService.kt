/*
 * Handles the inline reply typed into a chat notification. It reads the reply text and extras from
 * the intent, sends seen receipts for the listed messages and the reply itself over XMPP, then
 * clears the notifications. Both sends are separate IO coroutines that are started but not
 * awaited, so onStartCommand returns before either finishes and their order is not fixed.
 */
package com.tallenia.bowerchat.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import java.util.ArrayList
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReplyMessageService : BaseIntentService("ReplyMessageService") {

    @Inject
    lateinit var restApi: RestApi

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var xmppSender: XmppSender

    @Inject
    lateinit var authManager: AuthManager

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only an intent from a notification reply action carries a RemoteInput bundle; any other
        // start goes straight to clearing the notifications.
        val remoteInput: Bundle? = RemoteInput.getResultsFromIntent(intent)
        if(remoteInput != null){
            val inputString = remoteInput.getCharSequence("key_text_reply", "").toString()

            val markAsReadIds = intent?.extras?.getStringArrayList("markAsReadIds")
            val replyConversationId = intent?.extras?.getString("replyConversationId", "")

            markAsReadRepliedMessages(markAsReadIds)
            sendRepliedMessage(replyConversationId, inputString)
        }

        // The system notification and the in-app notification are both cancelled whether or not a
        // reply was found. Each cancel has its own try, so a failure in one does not stop the
        // other.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try{
            notificationManager.cancel(BowerMessagingService.NOTIFICATION_ID)
        }catch (e:Exception){}
        try{
            notificationManager.cancel(BowerMessagingService.INAPP_NOTIFICATION_ID)
        }catch (e:java.lang.Exception){}

        return super.onStartCommand(intent, flags, startId)
    }

    fun markAsReadRepliedMessages(markAsReadIds: ArrayList<String>?): Job =
        GlobalScope.launch(Dispatchers.IO){
            if(markAsReadIds !=null){
                for(messageId in markAsReadIds){
                    val message = database.messageDao().getMessageSync(messageId)
                    xmppSender.sendSeenMessage(message)
                }
            }
        }

    fun sendRepliedMessage(replyConversationId: String?, reply: String): Job =
        GlobalScope.launch(Dispatchers.IO){
            // If the intent has no extras, the id is null and nothing is sent; if only the key is
            // missing, the empty string is passed on as the conversation id.
            if(replyConversationId != null){

                val messageToSend = XmppPacketBuilder.createMessage(reply, authManager.jid, replyConversationId, MessageType.TEXT)
                xmppSender.sendMessage(messageToSend)

            }

        }
}
