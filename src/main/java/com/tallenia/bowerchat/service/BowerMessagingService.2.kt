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
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.xmpp.MessageType

import java.util.Random

/**
 * Treats the string as an ordinal into MessageType.values(), so "2" gives the third constant.
 * Null, non-numeric or out-of-range input throws.
 */
fun String?.toMessageType(): MessageType {
    return MessageType.values()[Integer.parseInt(this!!)]
}

@SuppressLint("NewApi")
fun getNotification(context: Context, soundAndVibrate: Boolean, cancel: Boolean = true): Notification {
    if (cancel) {
        NotificationStackHelper.cancelInappNotification(context)
    }
    // This is read once, so the channel and the builder settings refer to the same conversation.
    val latestConversationId = NotificationStackHelper.latestConversationId
    createNotificationChannel(context, soundAndVibrate)
    val icon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
    val mBuilder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))

    val title = NotificationStackHelper.getTitle(context)
    if (!TextUtils.isEmpty(title)) {
        mBuilder.setContentTitle(title)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
        mBuilder.setGroup("com.tallenia.bowerchat")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mBuilder.setChannelId(context.getString(R.string.default_notification_channel_id))
    }
    // This throws NoSuchElementException when messages_2 is empty. Bold tags are stripped because
    // the content text is plain.
    mBuilder.setContentText(NotificationStackHelper.messages_2.first().replace("<b>", "").replace("</b>", ""))
    // Before O there are no channels, so sound, vibration and priority are set on the builder
    // itself.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        if (CustomNotificationHelper.isCustomNotificationEnabled(latestConversationId)) {
            if (soundAndVibrate) {
                val customTone = CustomNotificationHelper.getCustomTone(latestConversationId)
                // This throws if custom notifications are enabled but no tone is stored.
                mBuilder.setSound(Uri.parse(customTone!!.location))
            } else {
                mBuilder.setSound(null)
            }
            if (soundAndVibrate) {
                when (CustomNotificationHelper.getVibrateIndex(latestConversationId)) {
                    // Patterns are a start delay followed by alternating on and off times in ms.
                    // Index 1 waits 0, buzzes 120, pauses 120, then buzzes 120. Index 0 gives no
                    // vibration.
                    0 -> mBuilder.setVibrate(longArrayOf(0, 0))
                    1 -> mBuilder.setVibrate(longArrayOf(0, 120, 120, 120))
                    2 -> mBuilder.setVibrate(longArrayOf(0, 500))
                    3 -> mBuilder.setVibrate(longArrayOf(0, 1000))
                }
            } else {
                mBuilder.setVibrate(longArrayOf(0, 0))
            }
            if (CustomNotificationHelper.isHighPriorityEnabled(latestConversationId)) {
                mBuilder.priority = NotificationCompat.PRIORITY_HIGH
            } else {
                mBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
            }
        } else {
            if (soundAndVibrate) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            } else {
                mBuilder.setSound(null)
            }
            mBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        }
    }

    // Dismissing the notification fires the delete broadcast, which clears the showing flag set
    // just before build.
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            BowerMessagingService.setNotificationShowing(false)
        }
    }

    val intent = PendingIntent.getBroadcast(context, 0, Intent("NOTIFICATION_DELETED"), 0)
    context.applicationContext.registerReceiver(receiver, IntentFilter("NOTIFICATION_DELETED"))
    mBuilder.setDeleteIntent(intent)

    mBuilder.setSmallIcon(R.drawable.main_logo)
    mBuilder.setLargeIcon(icon)
    mBuilder.setAutoCancel(true)
    mBuilder.setStyle(NotificationStackHelper.getStyle(context))

    val pendingIntent = getPendingIntent(context)
    if (pendingIntent != null) {
        mBuilder.setContentIntent(pendingIntent)
    }

    //reply
    val replyId = NotificationStackHelper.replyId
    if (!TextUtils.isEmpty(replyId)) {
        val replyLabel = context.getString(R.string.reply)
        val bundle = Bundle()
        // This uses the same key that getMessageReplyIntent uses for the conversation id.
        bundle.putString("replyConversationId", replyId)
        bundle.putStringArrayList("markAsReadIds", NotificationStackHelper.markAsReadIds)
        val remoteInput = RemoteInput.Builder("key_text_reply")
                .setLabel(replyLabel)
                .build()

        val replyIntent = Intent(context, ReplyMessageService::class.java)
        replyIntent.putExtras(bundle)
        // PendingIntents with equal intents but different extras would be matched and reused. A
        // random request code from 0 to 54324 gives this reply its own PendingIntent in most
        // cases.
        val pendingMessageReplyIntent = PendingIntent.getService(context, Random().nextInt(54325), replyIntent, 0)
        val action = NotificationCompat.Action.Builder(R.drawable.ic_send_black_24dp,
                context.getString(R.string.reply), pendingMessageReplyIntent)
                .addRemoteInput(remoteInput)
                .build()
        mBuilder.addAction(action)
    }

    BowerMessagingService.setNotificationShowing(true)
    return mBuilder.build()
}

@SuppressLint("NewApi")
fun createNotificationChannel(context: Context, soundAndVibrate: Boolean) {
    val latestConversationId = NotificationStackHelper.latestConversationId
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val importance = when {
            CustomNotificationHelper.isCustomNotificationEnabled(latestConversationId)
                    && CustomNotificationHelper.isHighPriorityEnabled(latestConversationId) -> NotificationManager.IMPORTANCE_HIGH
            else -> NotificationManager.IMPORTANCE_DEFAULT
        }
        val channel = NotificationChannel(context.getString(R.string.default_notification_channel_id), "Bower", importance)
        channel.enableLights(true)
        var location: String? = null
        // The channel stays silent on every version it exists. On O and later the tone and
        // vibration are played by hand below, so each conversation can have its own.
        channel.setSound(null, null)
        channel.description = "Message app"
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        //delete old notification channel
        notificationManager.deleteNotificationChannel(context.getString(R.string.default_notification_channel_id))

        notificationManager.createNotificationChannel(channel)

        if (soundAndVibrate) {
            val customTone = if (CustomNotificationHelper.isCustomNotificationEnabled(latestConversationId)) {
                CustomNotificationHelper.getCustomTone(latestConversationId)
            } else {
                null
            }
            if (customTone != null) {
                location = customTone.location
            }
            // A null location falls back to the default notification sound. When soundAndVibrate
            // is false, nothing is played on O and later.
            playNotificationSound(context, location)
            playNotificationVibrate(context, latestConversationId)
        }
    }
}

fun playNotificationSound(context: Context, toneLocation: String?) {
    // Ringtone lookup and playback run off the calling thread.
    val thread = Thread(object : Runnable {
        override fun run() {
            val r = if (toneLocation != null) {
                RingtoneManager.getRingtone(context, Uri.parse(toneLocation))
            } else {
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
            r.streamType = AudioManager.STREAM_NOTIFICATION
            r.play()
        }
    })
    thread.start()
}

fun playNotificationVibrate(context: Context, latestConversationId: String) {
    val thread = Thread(object : Runnable {
        override fun run() {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            when (CustomNotificationHelper.getVibrateIndex(latestConversationId)) {
                // A repeat index of -1 plays the pattern once. Indexes other than 1 to 3 do not
                // vibrate.
                1 -> v.vibrate(longArrayOf(0, 120, 120, 120), -1)
                2 -> v.vibrate(longArrayOf(0, 500), -1)
                3 -> v.vibrate(longArrayOf(0, 1000), -1)
            }
        }
    })
    thread.start()
}

fun getPendingIntent(context: Context): PendingIntent? {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    if (intent != null) {
        intent.`package` = null
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        return PendingIntent.getActivity(context, 0, intent, 0)
    }
    return null
}

fun getMessageReplyIntent(context: Context, replyConversationId: String): Intent {
    val intent = Intent(context, ReplyMessageService::class.java)
    intent.putExtra("replyConversationId", replyConversationId)
    return intent
}
