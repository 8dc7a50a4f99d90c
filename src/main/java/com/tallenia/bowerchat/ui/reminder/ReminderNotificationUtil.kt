/*
 * Builds and posts the notification for a message whose reminder has come due. The text comes from
 * getMessageContent, so media messages show a localized label instead of their body. Tapping the
 * notification opens ReminderMessageInfoActivity for that message id. On Android 8.0 and later the
 * reminder channel is registered again on every call, before notify.
 */
package com.tallenia.bowerchat.ui.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageType

class ReminderNotificationUtil(private val context: Context) {
    fun sendRemindedNotificationNotification(localMessage: LocalMessage) {
        val intent = ReminderMessageInfoActivity.getIntent(context, localMessage.id)
        // The message's request code keeps each reminder's intent its own. FLAG_ONE_SHOT lets the
        // content intent be sent only once.
        val pendingIntent = PendingIntent.getActivity(context, localMessage.id.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        // The channel id must match the one registered below, or Android 8.0+ does not show the
        // notification. Sound, lights and default vibration set here apply only before 8.0; after
        // that the channel's settings govern.
        val mBuilder = NotificationCompat.Builder(context, "reminder_channel_id")
            .setContentTitle(context.getString(R.string.service_notifications))
            .setContentText(getMessageContent(localMessage))
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)
            .setContentInfo(getMessageContent(localMessage))
            .setColor(Color.BLACK)
            .setLights(Color.GREEN, 1000, 300)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setSmallIcon(R.drawable.ic_reminder_24dp)

        // Big-text style lets a long message expand past one line.
        mBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(getMessageContent(localMessage)))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name and description.
            // Importance, lights and vibration stay as first registered, and the description ends
            // up as the latest reminder's text.
            val resolvedNotificationChannel = NotificationChannel("reminder_channel_id", "reminder_channel_name", NotificationManager.IMPORTANCE_DEFAULT)
            resolvedNotificationChannel.description = getMessageContent(localMessage)
            resolvedNotificationChannel.setShowBadge(true)
            resolvedNotificationChannel.canShowBadge()
            resolvedNotificationChannel.enableLights(true)
            resolvedNotificationChannel.lightColor = Color.GREEN
            resolvedNotificationChannel.enableVibration(true)
            // The pattern is in milliseconds: wait 0, vibrate 120, pause 120, vibrate 120.
            resolvedNotificationChannel.vibrationPattern = longArrayOf(0, 120, 120, 120)
            notificationManager.createNotificationChannel(resolvedNotificationChannel)
        }

        // A random id from 0 to Int.MAX_VALUE gives each reminder its own notification instead of
        // replacing an earlier one, though two draws can coincide.
        notificationManager.notify((0..Int.MAX_VALUE).random(), mBuilder.build())
    }

    /**
     * IMAGE_WITH_TEXT and VIDEO_WITH_TEXT also show only the label, and any type not listed shows
     * content as stored.
     */
    fun getMessageContent(localMessage: LocalMessage) = when (localMessage.type) {
        MessageType.IMAGE, MessageType.IMAGE_WITH_TEXT -> context.getString(R.string.photo)
        MessageType.CURRENT_LOCATION, MessageType.PLACE_LOCATION -> context.getString(R.string.location)
        MessageType.CONTACT -> context.getString(R.string.contact)
        MessageType.VIDEO, MessageType.VIDEO_WITH_TEXT -> context.getString(R.string.video_message)
        MessageType.DOCUMENT -> context.getString(R.string.document)
        MessageType.AUDIO -> context.getString(R.string.audio_message)
        else -> localMessage.content
    }
}
