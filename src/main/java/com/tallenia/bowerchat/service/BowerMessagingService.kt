/*
 * Turns data-only pushes into chat notifications and delivery updates. onMessageReceived drops the
 * user's own pushes, delivery acks and muted conversations, then adds the message to
 * NotificationStackHelper and sets its latestConversationId. It then either shows the message
 * through ShowNotificationHelper when the app is in the foreground, or starts XmppService. The
 * top-level functions build the stacked notification from NotificationStackHelper state. On
 * Android O and later, createNotificationChannel plays the sound and vibration itself.
 * BowerMessagingService.isNotificationShowing is set to true when a notification is built and back
 * to false by its delete broadcast.
 */
package com.tallenia.bowerchat.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.component.ServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppReceiver
import com.tallenia.bowerchat.network.xmpp.XmppSender
import java.util.Random
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Dagger fills the lateinit fields in onCreate, and onMessageReceived reads them. They have no
 * value before onCreate runs.
 */
class BowerMessagingService : FirebaseMessagingService() {
    /**
     * Built once per instance in the init block, so it already exists when onCreate calls inject.
     */
    private val injector: ServiceInjector

    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var xmppReceiver: XmppReceiver

    @Inject
    lateinit var xmppSender: XmppSender

    override fun onCreate() {
        super.onCreate()
        // Must run before any lateinit field is read; reading one earlier throws
        // UninitializedPropertyAccessException.
        injector.inject(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Every key is optional in the payload, so each value here may be null.
        val data: Map<String, String> = remoteMessage.getData()
        val senderJID = data["userJID"]
        val messageType = data["messageType"]
        val isGroupMessage = data["isGroupMessage"]
        val os = data["os"]
        var title = data["message_title"]
        val messageUniqueId = data["messageUniqueId"]
        val body = data["message_body"]
        val isInForegroundMode = BaseApplication.isForeground
        val groupJid = data["groupJID"]

        // Compared before the ack branch, so even acks that carry the user's own JID are ignored.
        if(senderJID == authManager.jid) {
            return
        }
        // A push without a body is a delivery ack. It marks the stored message RECEIVED and never
        // reaches the mute or notification steps. Group and private mute checks below key on
        // groupJID and userJID; either `!!` throws if that key is absent.
        if (body == null) {
            // delivered ack
            if(messageUniqueId != null) {
                // Launched in GlobalScope, so the update is not tied to this service and may
                // finish after onMessageReceived returns.
                GlobalScope.launch(Dispatchers.IO) {
                    // An id with no stored row is ignored silently.
                    var item = database.messageDao().getMessageSyncNullable(messageUniqueId)
                    if(item != null) {
                        item.status = MessageStatus.RECEIVED
                        // The status is set on the loaded item so the posted clone carries
                        // RECEIVED, while the DAO updates the row by id together with the current
                        // timestamp.
                        database.messageDao().updateDeliveryStatusAndTimeWithId(item.id,MessageStatus.RECEIVED,XmppPacketBuilder.getTimestampLong())
                        // Posted under the action "updateGroupMessageStatus" whether the message
                        // was a group or a private one.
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
        // Without a message id nothing can be stacked or looked up.
        if (messageUniqueId == null) return



        // show notifcation
        if(isGroupMessage == "1" || isGroupMessage == "true") {
            // group message
            val groupName = title!!.split("@")

            // A group title like "Ann@Team" splits into [Ann, Team], so lastIndex is 1 and the
            // title becomes "Team". A title with no "@", or with two or more such as "a@b@c"
            // (lastIndex 2), is kept as it is.
            if (groupName.lastIndex == 1) {
                title = groupName[1]
            }
            // When pushes are blocked, nothing is stacked and latestConversationId keeps its old
            // value, but the foreground or service step below still runs.
            if(!authManager.isPushNotificationsBlocked) {
                // start the stack if Any
                NotificationStackHelper.addGroupMessaage(this@BowerMessagingService, title, messageUniqueId!!, senderJID!!, groupJid!!, body, messageType.toMessageType())
                // attach it to the conversations Id

                NotificationStackHelper.latestConversationId = groupJid
            }
        } else {
            // private message
            if(!authManager.isPushNotificationsBlocked) {
                // start the stack if Any
                NotificationStackHelper.addMessage(this@BowerMessagingService, messageUniqueId!!, senderJID!!, body, messageType.toMessageType())
                // attach it to the conversations Id
                NotificationStackHelper.latestConversationId = senderJID
            }
        }

        // Only in the foreground is the message shown directly; in the background the XMPP service
        // is started instead.
        if(BaseApplication.isForeground) {

            // Runs at the same time as the notification call below, so there is no order between
            // the replay and the notification. Only scheduled messages sent by someone else are
            // handed to xmppReceiver.
            GlobalScope.launch(Dispatchers.IO) {
                var item = database.messageDao().getMessageSyncNullable(messageUniqueId!!)
                if(item != null) {
                    if(item!!.isScheduledMessage &&
                        item!!.fromId != authManager.jid) {
                        xmppReceiver.onNewMessage(item!!.clone())
                    }
                }
            }

            // Gets a mutable copy of the full payload, not just the fields read above.
            ShowNotificationHelper.onMessageReceived(this,database,authManager,data.toMutableMap())
        } else {
            // Despite its name, the called method uses startService, not startForegroundService.
            startForegroundService()
        }



    }




    private fun startForegroundService() {
        // XmppService receives the extra isForeground=true.
        var serviceIntent = Intent(this,XmppService::class.java)
        serviceIntent.putExtra("isForeground",true)
        startService(serviceIntent)
    }

    /**
     * Injected in onCreate like the fields above; declaring it after its use in onMessageReceived
     * is fine in Kotlin.
     */
    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    companion object {
        private var TAG = "BowerFirebaseMsgService"
        var NOTIFICATION_TAG = "bower-notification"
        var INAPP_NOTIFICATION_ID = 221
        var NOTIFICATION_ID = 233
        /**
         * getNotification sets this to true and the NOTIFICATION_DELETED receiver sets it back to
         * false; it is process-wide, not per notification.
         */
        var isNotificationShowing = false
    }

    /**
     * Runs at construction, before onCreate, so the component is ready for inject.
     */
    init {
        injector = DaggerServiceInjector.builder()
                .baseContext(this)
                .networkModule(NetworkModule)
                .localStorageModule(LocalStorageModule)
                .build()
    }
}

/**
 * The string must be a decimal index into MessageType.values(): "2" gives the third constant. A
 * null value throws NullPointerException, a non-number throws NumberFormatException, and an index
 * too large throws ArrayIndexOutOfBoundsException.
 */
fun String?.toMessageType(): MessageType {
    return MessageType.values()[Integer.parseInt(this!!)]
}

/** The colours of R.array.notification_light_options, whose first item is "None". */
private val lightColors = intArrayOf(0, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE)

/** Whether the delete receiver is already registered on the application context. */
private var isDeleteReceiverRegistered = false

/**
 * Builds one notification from the current stack: title, first line, style, reply action, and
 * sound settings for the latest conversation. With cancel set to true, the in-app notification is
 * dismissed first.
 */
@SuppressLint("NewApi")
fun getNotification(context: Context, soundAndVibrate: Boolean, cancel: Boolean = true): Notification {
    if (cancel) {
        NotificationStackHelper.cancelInappNotification(context)
    }
    // The same stack field that createNotificationChannel reads, so the channel and the builder
    // settings follow the same conversation.
    val latestConversationId = NotificationStackHelper.latestConversationId
    // On O and later this call may also play the sound and vibration, because the channel itself
    // is silent.
    val channelId = createNotificationChannel(context, soundAndVibrate)
    val icon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
    val mBuilder = NotificationCompat.Builder(context, channelId)

    val title = NotificationStackHelper.getTitle(context)
    // An empty or null title leaves the notification without a content title.
    if (!TextUtils.isEmpty(title)) {
        mBuilder.setContentTitle(title)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        // A fixed group key, so all these notifications share one group on API 20 and later.
        mBuilder.setGroup("com.tallenia.bowerchat")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mBuilder.setChannelId(channelId)
    }
    // This throws NoSuchElementException when no message lines are stacked. Bold tags are stripped because
    // the content text is plain.
    mBuilder.setContentText(NotificationStackHelper.messageLines().first().replace("<b>", "").replace("</b>", ""))
    // Before O there are no channels, so sound, vibration, light and priority are set on the builder
    // itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // Settings per conversation, used only when that conversation has custom notifications
        // turned on.
        if (CustomNotificationHelper.isCustomNotificationEnabled(latestConversationId)) {
            if (soundAndVibrate) {
                val customTone = CustomNotificationHelper.getCustomTone(latestConversationId)
                mBuilder.setSound(Uri.parse(customTone!!.location))
            } else {
                mBuilder.setSound(null)
            }
            if (soundAndVibrate) {
                // Each pattern is delay then on/off times in milliseconds: index 1 is two 120 ms
                // pulses 120 ms apart, index 3 is one 1 s buzz. Other indices set no pattern.
                when (CustomNotificationHelper.getVibrateIndex(latestConversationId)) {
                    0 -> mBuilder.setVibrate(longArrayOf(0, 0))
                    1 -> mBuilder.setVibrate(longArrayOf(0, 120, 120, 120))
                    2 -> mBuilder.setVibrate(longArrayOf(0, 500))
                    3 -> mBuilder.setVibrate(longArrayOf(0, 1000))
                }
            } else {
                mBuilder.setVibrate(longArrayOf(0, 0))
            }
            // Index 0 means "None" and sets no light; index 2 gives Color.RED, blinking 1 s on and
            // 1 s off.
            val light = CustomNotificationHelper.getNotificationLightIndex(latestConversationId)!!
            if (light > 0) mBuilder.setLights(lightColors[light], 1000, 1000)
            if (CustomNotificationHelper.isHighPriorityEnabled(latestConversationId)) {
                mBuilder.priority = NotificationCompat.PRIORITY_HIGH
            } else {
                mBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
            }
        } else {
            // Without custom settings, the system default notification tone is used and there is
            // no vibration pattern.
            if (soundAndVibrate) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            } else {
                mBuilder.setSound(null)
            }
            mBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        }
    }

    // Clears the showing flag when the user dismisses the notification. A new object is made on
    // each call, but only the first one is ever registered.
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            BowerMessagingService.isNotificationShowing = false
        }
    }

    // Request code 0 with no flags, so every notification shares the same delete PendingIntent.
    val intent = PendingIntent.getBroadcast(context, 0, Intent("NOTIFICATION_DELETED"), 0)
    if (!isDeleteReceiverRegistered) {
        context.applicationContext.registerReceiver(receiver, IntentFilter("NOTIFICATION_DELETED"))
        isDeleteReceiverRegistered = true
    }
    mBuilder.setDeleteIntent(intent)

    mBuilder.setSmallIcon(R.drawable.main_logo)
    mBuilder.setLargeIcon(icon)
    // Tapping the notification removes it, and the content intent then opens the app.
    mBuilder.setAutoCancel(true)
    mBuilder.setStyle(NotificationStackHelper.getStyle(context))

    val pendingIntent = getPendingIntent(context)
    if (pendingIntent != null) {
        mBuilder.setContentIntent(pendingIntent)
    }

    //reply
    val replyId = NotificationStackHelper.getReplyId()
    // The reply action is added only when the stack gives a reply target; it carries that id and
    // the ids to mark as read to ReplyMessageService.
    if (!TextUtils.isEmpty(replyId)) {
        val replyLabel = context.getString(R.string.reply)
        val bundle = Bundle()
        bundle.putString("replyConversationId", replyId)
        bundle.putStringArrayList("markAsReadIds", NotificationStackHelper.getMarkAsReadIds())
        val remoteInput = RemoteInput.Builder("key_text_reply")
                .setLabel(replyLabel)
                .build()

        val replyIntent = Intent(context, ReplyMessageService::class.java)
        replyIntent.putExtras(bundle)
        // A random request code from a fixed range keeps PendingIntents with different extras
        // apart, because extras alone do not make PendingIntents distinct.
        val pendingMessageReplyIntent = PendingIntent.getService(context, Random().nextInt(54325), replyIntent, 0)
        val action = NotificationCompat.Action.Builder(R.drawable.ic_send_black_24dp,
                context.getString(R.string.reply), pendingMessageReplyIntent)
                .addRemoteInput(remoteInput)
                .build()
        mBuilder.addAction(action)
    }

    BowerMessagingService.isNotificationShowing = true
    return mBuilder.build()
}

/**
 * Returns the channel id to build with. Before O it returns the base resource id unchanged and
 * plays nothing.
 */
@SuppressLint("NewApi")
fun createNotificationChannel(context: Context, soundAndVibrate: Boolean): String {
    val latestConversationId = NotificationStackHelper.latestConversationId
    var channelId = context.getString(R.string.default_notification_channel_id)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // HIGH only when custom settings and high priority are both on; otherwise DEFAULT.
        val importance = when {
            CustomNotificationHelper.isCustomNotificationEnabled(latestConversationId)
                    && CustomNotificationHelper.isHighPriorityEnabled(latestConversationId) -> NotificationManager.IMPORTANCE_HIGH
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }
        // The conversation's custom light, or the default one when it has no custom settings
        val light = if (CustomNotificationHelper.isCustomNotificationEnabled(latestConversationId)) CustomNotificationHelper.getNotificationLightIndex(latestConversationId)!! else -1
        // A deleted channel created again gets back its old settings, so each importance and light
        // has a channel of its own
        channelId += "_${importance}_$light"
        // With base id B, a custom high-priority conversation with light 2 gets "B_4_2"; one
        // without custom settings gets "B_3_-1".
        val channel = NotificationChannel(channelId, "Bower", importance)
        // Light -1 still turns lights on but sets no colour, so the system default light is used.
        channel.enableLights(light != 0)
        if (light > 0) channel.lightColor = lightColors[light]
        var location: String? = null
        // The channel stays silent; sound and vibration are played by hand below, so they follow
        // the current conversation's settings.
        channel.setSound(null, null)
        channel.description = "Message app"
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        //delete old notification channels
        notificationManager.notificationChannels.filter { it.id != channelId && it.id.startsWith(context.getString(R.string.default_notification_channel_id)) }
                .forEach { notificationManager.deleteNotificationChannel(it.id) }

        notificationManager.createNotificationChannel(channel)

        // The custom tone is used only with custom settings on; a null location falls back to the
        // default tone.
        if (soundAndVibrate) {
            val customTone = if (CustomNotificationHelper.isCustomNotificationEnabled(latestConversationId)) {
                CustomNotificationHelper.getCustomTone(latestConversationId)
            } else {
                null
            }
            if (customTone != null) {
                location = customTone.location
            }
            playNotificationSound(context, location)
            playNotificationVibrate(context, latestConversationId)
        }
    }
    return channelId
}

/**
 * Plays on a new thread; a null location plays the default notification tone, and if getRingtone
 * returns null nothing plays.
 */
fun playNotificationSound(context: Context, toneLocation: String?) {
    val thread = Thread(object : Runnable {
        override fun run() {
            val r = if (toneLocation != null) {
                RingtoneManager.getRingtone(context, Uri.parse(toneLocation))
            } else {
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
            r?.streamType = AudioManager.STREAM_NOTIFICATION
            r?.play()
        }
    })
    thread.start()
}

/**
 * Runs on its own thread. Repeat -1 plays the pattern once; index 0 or any index not listed does
 * not vibrate.
 */
fun playNotificationVibrate(context: Context, latestConversationId: String) {
    val thread = Thread(object : Runnable {
        override fun run() {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            when (CustomNotificationHelper.getVibrateIndex(latestConversationId)) {
                1 -> v.vibrate(longArrayOf(0, 120, 120, 120), -1)
                2 -> v.vibrate(longArrayOf(0, 500), -1)
                3 -> v.vibrate(longArrayOf(0, 1000), -1)
            }
        }
    })
    thread.start()
}

fun getPendingIntent(context: Context): PendingIntent? {
    // Null when the package has no launcher activity, in which case the function returns null and
    // no content intent is set.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (intent != null) {
        intent.`package` = null
        // Opens the app's launcher task in a new task, resetting that task if needed.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        return PendingIntent.getActivity(context, 0, intent, 0)
    }
    return null
}

/**
 * Carries only the conversation id, without the markAsReadIds that the notification's reply action
 * adds.
 */
fun getMessageReplyIntent(context: Context, replyConversationId: String): Intent {
    val intent = Intent(context, ReplyMessageService::class.java)
    intent.putExtra("replyConversationId", replyConversationId)
    return intent
}
