/*
 * Sends video chat messages. sendMessage builds a local message, stores it, posts it on EventBus,
 * then, on an IO coroutine, either uploads the prepared file or starts
 * VideDownScaleForgroundService with the original and output paths. retryMessage resets the status
 * and timestamp, then either resends the XMPP message or takes the same upload or downscale route.
 * uploadVideo records each upload id against its message id in UploadMemDb. The private extensions
 * read paths from a JSON upload response and write bitmaps to files.
 */
package com.tallenia.bowerchat.network.xmpp.image

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.ServerSettings
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.getNotificationConfig
import com.tallenia.bowerchat.network.xmpp.video.VideDownScaleForgroundService
import com.tallenia.bowerchat.service.UploadMemDb
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.ui.chat.adapter.copyFileToBowerFolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest
import org.greenrobot.eventbus.EventBus
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject

/**
 * Copies the connection, auth manager, REST api and database from xmppSender once, at
 * construction.
 */
class XmppVideoSender(
    val xmppSender: XmppSender,
) {
    val connection: XMPPTCPConnection = xmppSender.xmppClient.connection
    val authManager: AuthManager = xmppSender.authManager
    val restApi = xmppSender.restApi
    val database: BowerDatabase = xmppSender.database

    fun uploadVideo(
        messageId: String,
        path: String,
        config: (Context, String) -> UploadNotificationConfig,
    ) {
        // Uploads path as the "message_file" part with extension ".mp4". The upload id is null
        // when XmppService has no context, and then no upload starts.
        val uploadId = XmppService.context?.applicationContext?.let { context ->
            MultipartUploadRequest(
                context,
                ServerSettings.url("https://messenger.example/api/message/v1/upload_file")
            ).addFileToUpload(
                filePath = path,
                parameterName = "message_file"
            )
                .addParameter("file_extension", ".mp4")
                .setNotificationConfig { context, uploadId ->
                    config(context, uploadId)
                }
                .startUpload()
        }
        UploadMemDb.put(uploadId, messageId)
    }

    fun sendMessage(
        toJid: String,
        file: File,
        originalFile: File,
        title: String?,
        createTime: Long,
        uploadedBefore: Boolean,
        replyMessageId: String?,
    ) {
        // A title of null or "" gives VIDEO; a title of "hi" gives VIDEO_WITH_TEXT.
        val messageType =
            if (title.isNullOrEmpty())
                MessageType.VIDEO
            else
                MessageType.VIDEO_WITH_TEXT

        val message = XmppPacketBuilder.createMessage(
            body = "",
            fromJid = authManager.jid,
            toJid = toJid,
            messageType
        )
        replyMessageId?.let {
            message.repliedMsgId = it
        }
        message.messageTimeStamp = createTime
        // The message is scheduled only when createTime is later than now, for example a
        // createTime one hour ahead.
        message.isScheduledMessage = message.messageTimeStamp > XmppPacketBuilder.getTimestampLong()

        // Keeps the original file and title on the message, which retryMessage later reads through
        // extraFile and extraVideoFile.
        message.createExtraVideoFile(originalFile, title)
        // The message is inserted and posted before any upload starts, so it exists in the
        // database whatever the upload outcome.
        database.messageDao().insertMessageSync(message)

        EventBus.getDefault().post(NewMessageEvent(message))
        uploadOrMinimize(uploadedBefore, originalFile, file, message)
    }

    // Uploads the prepared file directly, or hands the original to the downscale service first.
    private fun uploadOrMinimize(
        uploaded: Boolean,
        originalFile: File,
        file: File,
        message: LocalMessage
    ) {
        // Runs on the IO dispatcher, so neither the upload start nor the delay blocks the caller.
        GlobalScope.launch(Dispatchers.IO) {
            if (uploaded) {
                uploadVideo(
                    messageId = message.id,
                    path = file.absolutePath,
                    config = message::getNotificationConfig
                )
            } else {
                // Waits 1000 ms, then returns silently if no application context is available.
                delay(1_000)
                val context = XmppService.context?.applicationContext ?: return@launch
                // The service gets the source path, the output path and the message id as extras,
                // under these exact keys.
                val intent = Intent(context, VideDownScaleForgroundService::class.java)
                intent.putExtra("originalFilePath", originalFile.absolutePath)
                intent.putExtra("outputFilePath", file.absolutePath)
                intent.putExtra("messageId", message.id)
                context.startService(intent)
            }
        }
    }


    /**
     * Resends a failed video message, choosing the step that matches how far it got.
     */
    fun retryMessage(message: LocalMessage) {
        message.status = MessageStatus.WAITING
        // The timestamp becomes the current time, and updateMesage stores and announces the
        // change.
        message.messageTimeStamp = XmppPacketBuilder.timestamp.toLong()
        updateMesage(message)

        // When the video is flagged as uploaded, only the XMPP message is sent again, with no new
        // upload.
        if (message.extraVideoFile?.isUploaded!!) {
            xmppSender.sendMessage(message)
        } else {
            val extraFile = message.extraFile!!
            val toId = message.toId
            // This is where a prepared copy is expected: the recipient's video attachment folder,
            // with spaces removed from the name, so "my clip.mp4" becomes "myclip.mp4".
            val file = File(
                Constants.getAttachmentPath(
                    Constants.MimeType.VIDEO,
                    toId,
                    extraFile.name.replace(" ", "")
                )
            )
            // A copy larger than 1024 bytes is uploaded as it is. A missing or smaller copy is
            // made again from the original and sent through downscaling.
            if (file.exists() && file.length() > 1024) {
                uploadOrMinimize(
                    uploaded = true,
                    originalFile = extraFile,
                    file = file,
                    message = message
                )
            } else {
                val file =
                    copyFileToBowerFolder(toId, extraFile, Constants.MimeType.VIDEO)
                uploadOrMinimize(
                    uploaded = false,
                    originalFile = extraFile,
                    file = file,
                    message = message
                )
            }
        }
    }


    /**
     * The database write runs asynchronously, but the clone is posted at once, so the event can
     * arrive before the row is written.
     */
    private fun updateMesage(message: LocalMessage) {
        GlobalScope.launch(Dispatchers.IO) {
            database.messageDao().insertMessageSync(message)
        }
        EventBus.getDefault().post(MessageUpdateEvent("XmppVideoSender", message.clone()))
    }

}

/**
 * Reads data.imagePath from the JSON body. A missing key throws JSONException.
 */
private fun ServerResponse.getImagePath(): String {
    val response = JSONObject(this.bodyString)
    return response.getJSONObject("data").getString("imagePath")
}

/**
 * Reads data.thumbnailPath from the JSON body, in the same way as getImagePath.
 */
private fun ServerResponse.getThumbnailPath(): String {
    val response = JSONObject(this.bodyString)
    return response.getJSONObject("data").getString("thumbnailPath")
}

/**
 * Overwrites the file with the compressed bitmap. use closes the stream even if compression
 * throws.
 */
private fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
    outputStream().use { out ->
        bitmap.compress(format, quality, out)
        out.flush()
    }
}
