/*
 * Sends document messages. sendMessage builds a DOCUMENT message, stores it, announces it, then
 * starts a multipart upload of the local file. retryMessage sets a message back to WAITING and
 * either resends it through XmppSender, when the file is already uploaded, or uploads the file
 * again. Uploads are linked back to their messages through UploadMemDb, keyed by upload id.
 * Database writes run on a background coroutine while EventBus events are posted at once, so
 * subscribers can see a message before its row is stored.
 */
package com.tallenia.bowerchat.network.xmpp.image

import android.content.Context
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
import com.tallenia.bowerchat.network.xmpp.document.DocumentFileExtra
import com.tallenia.bowerchat.network.xmpp.getNotificationConfig
import com.tallenia.bowerchat.service.UploadMemDb
import com.tallenia.bowerchat.service.XmppService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject

class XmppDocumentSender(val xmppSender: XmppSender) {
    val authManager: AuthManager = xmppSender.authManager
    val connection: XMPPTCPConnection = xmppSender.xmppClient.connection
    val restApi: RestApi = xmppSender.restApi
    val database: BowerDatabase = xmppSender.database

    fun uploadDocument(messageId: String, it: DocumentFileExtra.Document, config: (Context, String) -> UploadNotificationConfig) {

        // The file is sent in part message_file and its extension in file_extension, so report.pdf
        // gives .pdf.
        val serverUrl = ServerSettings.url("https://upload.example/api/message/v1/upload_file")

        // Upload id stays null when no context is available
        val uploadId: String? = XmppService.context?.applicationContext?.let { context ->
            MultipartUploadRequest(context, serverUrl)
                .addFileToUpload(
                    filePath = it.localFile.absolutePath,
                    parameterName = "message_file"
                )
                .addParameter("file_extension", "." + it.localFile.extension)
                .setNotificationConfig(config)
                .startUpload()
        }


        // This is called even when no upload started, in which case null is passed as the upload
        // id.
        UploadMemDb.put(uploadId, messageId)
    }


    fun sendMessage(toJid: String, file: File, title: String, createTime: Long, replyMessageId: String?) {
        val message = XmppPacketBuilder.createMessage("", authManager.jid, toJid, MessageType.DOCUMENT)

        replyMessageId?.let {
            message.repliedMsgId = it
        }

        message.createExtraDocumentFile(file, title)

        message.messageTimeStamp = createTime
        // A message is scheduled only when createTime is strictly later than
        // XmppPacketBuilder.timestampLong; equal times count as immediate.
        message.isScheduledMessage = message.messageTimeStamp > XmppPacketBuilder.timestampLong

        val extra = message.extraDocumentFile

        // The insert is not awaited, so the event below and the upload can begin before the row
        // exists.
        GlobalScope.launch(Dispatchers.IO) {
            database.messageDao().insertMessageSync(message)
        }
        EventBus.getDefault().post(NewMessageEvent(message))

        // extra!! needs createExtraDocumentFile to have set extraDocumentFile; otherwise it throws
        // after the message was already announced.
        uploadDocument(message.id, extra!!.document) { context, uploadId ->
            message.getNotificationConfig(context, uploadId)
        }
    }

    fun retryMessage(message: LocalMessage) {
        val extra = message.extraDocumentFile
        // Status and timestamp are reset before persisting, so both the stored row and the update
        // event carry WAITING and the retry time.
        message.status = MessageStatus.WAITING
        message.messageTimeStamp = XmppPacketBuilder.timestamp.toLong()
        updateMesage(message)

        // An uploaded file skips the upload and goes straight to XmppSender; otherwise document
        // must be non-null or !! throws.
        if (extra!!.isUploaded) {
            xmppSender.sendMessage(message)
        } else {
            uploadDocument(message.id, extra.document!!) { context, uploadId ->
                message.getNotificationConfig(context, uploadId)
            }
        }

    }

    private fun updateMesage(message: LocalMessage) {
        GlobalScope.launch(Dispatchers.IO) {
            database.messageDao().insertMessageSync(message)
        }
        // Subscribers get the result of message.clone(), tagged with this sender's name.
        EventBus.getDefault().post(MessageUpdateEvent("XmppDocumentSender", message.clone()))
    }

    private fun createMessageBody(message: LocalMessage): String {
        val extra = message.extraDocumentFile

        return JSONObject().apply {
            // filePath and fileUrl both carry remoteUrl. org.json drops a key whose value is null,
            // so a missing extra yields {}.
            put("filePath", extra?.document?.remoteUrl)
            put("fileUrl", extra?.document?.remoteUrl)
            put("fileSize", extra?.document?.localFile?.length())
            put("fileName",  extra?.document?.localFile?.name)
        }.toString()

    }

}
