package com.tallenia.bowerchat.service

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.component.ServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppReceiver
import com.tallenia.bowerchat.network.xmpp.XmppSender
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class BowerMessagingService : FirebaseMessagingService() {
    private val injector: ServiceInjector

    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var xmppReceiver: XmppReceiver

    @Inject
    lateinit var xmppSender: XmppSender

    override fun onCreate() {
        super.onCreate()
        // Injected fields are unset until this runs, so nothing may touch them before onCreate.
        injector.inject(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data: Map<String, String> = remoteMessage.getData()
        val senderJID = data["senderJID"]
        val messageType = data["messageType"]
        val isGroupMessage = data["isGroupMessage"]
        val os = data["os"]
        var title = data["title"]
        val messageUniqueId = data["messageUniqueId"]
        val body = data["body"]
        val isInForegroundMode = BaseApplication.isForeground
        val groupJid = data["groupJID"]

        // Pushes that echo this user's own JID are dropped before anything is stored or shown.
        if(senderJID == authManager.jid) {
            return
        }
        // A push without a body is a delivery ack. It marks the stored message RECEIVED and never
        // reaches the mute or notification steps. Group and private mute checks below key on
        // groupJID and senderJID; either `!!` throws if that key is absent.
        if (body == null) {
            // delivered ack
            if(messageUniqueId != null) {
                // The sync DAO calls run on the IO dispatcher, not on the thread that delivered
                // the push.
                GlobalScope.launch(Dispatchers.IO) {
                    var item = database.messageDao().getMessageSyncNullable(messageUniqueId)
                    if(item != null) {
                        item.status = MessageStatus.RECEIVED
                        database.messageDao().updateDeliveryStatusAndTimeWithId(item.id,MessageStatus.RECEIVED,XmppPacketBuilder.getTimestampLong())
                        EventBus.getDefault().post(MessageUpdateEvent("updateGroupMessageStatus", item.clone() ))
                    }
                }
            }
            return
        } else if(isGroupMessage == "1" || isGroupMessage == "true") {
            // actual group Jid
            if(CustomNotificationHelper.isMuted(groupJid!!)) {
                Log.d(TAG,"muted jid $senderJID")
                return
            }
        } else {
            // actual sender Jid
            if(CustomNotificationHelper.isMuted(senderJID!!)) {
                Log.d(TAG,"muted jid $senderJID")
                return
            }
        }



        // show notifcation
        if(isGroupMessage == "1" || isGroupMessage == "true") {
            // group message
            val groupName = title!!.split("@")

            // The group title is replaced only when it holds exactly one '@'. For example,
            // "team@Friends" becomes "Friends", while "a@b@c" keeps the full title.
            if (groupName.lastIndex == 1) {
                title = groupName[1]
            }
            // When pushes are blocked, no stack entry is added, but the foreground and background
            // handling below still runs.
            if(!authManager.isPushNotificationsBlocked) {
                // start the stack if Any
                NotificationStackHelper.addGroupMessaage(this@BowerMessagingService, title, messageUniqueId!!, senderJID!!, groupJid!!, body, messageType.toMessageType())
                // attach it to the conversations Id

                NotificationStackHelper.setLatestConversationId(groupJid)
            }
        } else {
            // private message
            if(!authManager.isPushNotificationsBlocked) {
                // start the stack if Any
                NotificationStackHelper.addMessage(this@BowerMessagingService, messageUniqueId!!, senderJID!!, body, messageType.toMessageType())
                // attach it to the conversations Id
                NotificationStackHelper.setLatestConversationId(senderJID)
            }
        }

        // The app's foreground flag is read again here rather than reusing the value taken at the
        // start.
        if(BaseApplication.isForeground) {

            GlobalScope.launch(Dispatchers.IO) {
                var item = database.messageDao().getMessageSyncNullable(messageUniqueId!!)
                if(item != null) {
                    // Only scheduled messages from another user are passed back to the XMPP
                    // receiver.
                    if(item!!.isScheduledMessage &&
                        item!!.fromId != authManager.jid) {
                        xmppReceiver.onNewMessage(item!!.clone())
                    }
                }
            }

            ShowNotificationHelper.onMessageReceived(this,database,authManager,data.toMutableMap())
        } else {
            // In the background, the push starts XmppService instead of showing the notification
            // here.
            startForegroundService()
        }



    }




    private fun startForegroundService() {
        var serviceIntent = Intent(this,XmppService::class.java)
        serviceIntent.putExtra("isForeground",true)
        startService(serviceIntent)
    }

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    companion object {
        private var TAG = "BowerFirebaseMsgService"
        var NOTIFICATION_TAG = "bower-notification"
        var INAPP_NOTIFICATION_ID = 221
        var NOTIFICATION_ID = 233
        var isNotificationShowing = false
    }

    /**
     * This runs in the constructor, so the injector exists before onCreate injects the fields.
     */
    init {
        injector = DaggerServiceInjector.builder()
                .baseContext(this)
                .networkModule(NetworkModule)
                .localStorageModule(LocalStorageModule)
                .build()
    }
}
