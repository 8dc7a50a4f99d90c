/*
 * Sends image messages by uploading the image file over HTTP and tracking the upload against the
 * message. sendMessage builds a LocalMessage, saves and announces it on a background coroutine,
 * then starts a multipart upload through uploadFiles. uploadFiles records the returned upload id
 * in UploadMemDb, keyed to the message id. retryMessage marks the message WAITING again and saves
 * it, then either hands it straight to XmppSender if the image is already uploaded or restarts the
 * upload. Database writes and events run in GlobalScope on the IO dispatcher, so they are not
 * ordered against the upload start.
 */
package com.tallenia.bowerchat.network.xmpp.image

import android.content.Context

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.ServerSettings
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.getNotificationConfig
import com.tallenia.bowerchat.service.UploadMemDb

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest

import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.tcp.XMPPTCPConnection

class XmppImageSender(val xmppSender: XmppSender) {
    val authManager: AuthManager = xmppSender.authManager
    val connection: XMPPTCPConnection = xmppSender.xmppClient.connection
    val database: BowerDatabase = xmppSender.database
    val restApi: RestApi = xmppSender.restApi

    fun uploadFiles(
            messageId: String,
            imageFilesExtra: ImageFilesExtra,
            config: (Context, String) -> UploadNotificationConfig
    ) {
        val image = imageFilesExtra.image
        // Evaluates to null, and starts no upload, when no application context is available; the
        // UploadMemDb entry is still written.
        val uploadId = BaseApplication.application?.applicationContext?.let {
            MultipartUploadRequest(it, ServerSettings.url("https://chat-app.example/api/message/v1/upload_file"))
                    .addFileToUpload(image.localFile, "message_file")
                    .addParameter("file_extension", ".jpg")
                    .setNotificationConfig(config)
                    .startUpload()
        }

        UploadMemDb.put(uploadId, messageId)
    }

    fun sendMessage(toJid: String, file: File, title: String?, createTime: Long, replyMessageId: String?) {
        // A null or empty title gives IMAGE, so a title of "" gives IMAGE, while "hi" gives
        // IMAGE_WITH_TEXT.
        val type = if (title != null && title != "") MessageType.IMAGE_WITH_TEXT else MessageType.IMAGE
        val message = XmppPacketBuilder.createMessage("", authManager.jid, toJid, type)
        if (replyMessageId!=null) message.repliedMsgId=replyMessageId

        message.messageTimeStamp = createTime

        // a timestamp in the future marks the message as scheduled
        message.isScheduledMessage = message.messageTimeStamp > XmppPacketBuilder.getTimestampLong()
        message.createExtraImageFile(file = file, title = title)
        // Read after createExtraImageFile; the non-null assertion below relies on that call having
        // set it.
        val extraImageFile = message.extraImageFile
        // Runs on its own, so the upload below may begin before the insert finishes.
        GlobalScope.launch(Dispatchers.IO) {
            database.messageDao().insertMessageSync(message)
            EventBus.getDefault().post(NewMessageEvent(message))
        }

        uploadFiles(
            messageId = message.id,
            imageFilesExtra = extraImageFile!!,
            config = { context, s -> message.getNotificationConfig(context, s) }
        )
    }

    fun retryMessage(message: LocalMessage) {
        val extraImageFile = message.extraImageFile
        message.status = MessageStatus.WAITING
        // Replaces the original creation time with the current timestamp.
        message.messageTimeStamp = XmppPacketBuilder.timestamp.toLong()
        updateMesage(message)
        // Throws if the message has no image extra; an already uploaded image skips the upload
        // step.
        if (extraImageFile!!.isUploaded) {
            xmppSender.sendMessage(message)
        } else {
            uploadFiles(
                messageId = message.id,
                imageFilesExtra = extraImageFile,
                config = { context, s -> message.getNotificationConfig(context, s) }
            )
        }
    }

    private fun updateMesage(message: LocalMessage) {
        GlobalScope.launch(Dispatchers.IO) {
            database.messageDao().insertMessageSync(message)
            // Posts a clone rather than the saved instance.
            EventBus.getDefault().post(MessageUpdateEvent("XmppImageSender", message.clone()))
        }
    }
}
