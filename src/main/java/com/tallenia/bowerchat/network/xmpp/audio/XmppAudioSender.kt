/*
 * Sends voice messages in two stages. First, a local AUDIO message is saved as WAITING and
 * announced. Then the audio file is uploaded over REST on an IO coroutine, and only when the
 * upload returns a server path is the content filled in and handed to XmppSender for delivery. Any
 * upload failure marks the message FAIL. Each status change is written to the database before it
 * is posted on the EventBus: new messages go out as NewMessageEvent and later changes as a
 * MessageUpdateEvent carrying a clone. Retry rebuilds the upload from the local file path held in
 * the message extras.
 */
package com.tallenia.bowerchat.network.xmpp.audio

import android.os.AsyncTask
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.model.BaseResponse
import com.tallenia.bowerchat.model.ImageResponse
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.utils.AudioFile
import com.tallenia.bowerchat.utils.ProgressRequestBody
import okhttp3.MultipartBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class XmppAudioSender(val xmppSender: XmppSender) {
    /**
     * Collaborators are read from the XmppSender once, at construction.
     */
    private var eventBus: EventBus = xmppSender.eventBus
    var authManager: AuthManager = xmppSender.authManager
    var database: BowerDatabase = xmppSender.database
    var restApi: RestApi = xmppSender.restApi

    internal fun uploadFile(
        file: File,
        callback: UploadCallback
    ) {
        // Runs on GlobalScope with the IO dispatcher, so the callback is invoked on a background
        // thread and the work is not tied to any lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            // Progress and finish events are ignored; only a request-body error reports failure.
            val progressRequestBody = ProgressRequestBody(file, object : ProgressRequestBody.UploadCallbacks{
                override fun onProgressUpdate(percentage: Int) {
                }

                override fun onError() {
                    callback.onFail()
                }

                override fun onFinish() {
                }
            }, "audio/mp4")
            val fileBody = MultipartBody.Part.createFormData(
                "message_file",
                file.name,
                progressRequestBody
            )

            try {
                val response = restApi.uploadFileSync(
                    fileBody,
                    ".mp4",
                    authManager.token,
                    "YOUR_API_KEY"
                ).execute()
                // A non-successful response reports onFail, and so does any thrown exception. A
                // successful response with a null body throws at the !! assertion, and an
                // exception thrown inside onSuccess is caught too; both also end in onFail.
                if (response.isSuccessful) {
                    callback.onSuccess(response.body()!!)
                } else {
                    callback.onFail()
                }
            } catch (ex: Exception) {
                callback.onFail()
            }
        }
    }


    /**
     * Builds the content JSON with the uploaded path under both filePath and fileUrl, plus the
     * value returned by AudioFile.getDurationSecond under duration.
     */
    internal fun createAudioMessageBody(file: File, imagePath: String): String {
        val audio = JSONObject()
        audio.put("filePath", imagePath)
        audio.put("duration", AudioFile.getDurationSecond(file))
        audio.put("fileUrl", imagePath)
        return audio.toString()
    }

    /**
     * Extras must be a JSON object with a filePath string. Otherwise org.json throws a
     * JSONException, which propagates out of retryMessage.
     */
    private fun getLocalFileFromExtras(message: LocalMessage): File {
        val audio = JSONObject(message.extras)
        return File(audio.getString("filePath"))
    }

    fun sendMessage(toJid: String, file: File, createTime: Long, replyMessageId: String?) {
        // The whole send runs on AsyncTask's executor because it performs a synchronous database
        // insert.
        AsyncTask.execute {
            // Content starts empty and is filled only after the upload succeeds.
            val message = XmppPacketBuilder.createMessage(
                "",
                authManager.jid,
                toJid,
                MessageType.AUDIO
            )
            if (replyMessageId != null) {
                message.repliedMsgId = replyMessageId
            }
            message.messageTimeStamp = createTime
            // A creation time later than XmppPacketBuilder.timestampLong marks the message as
            // scheduled.
            message.isScheduledMessage = message.messageTimeStamp > XmppPacketBuilder.timestampLong
            message.createAudioExtras(file)
            // The synchronous insert guarantees the row exists before the upload starts.
            // onWaitingUpload then saves it again as WAITING on its own coroutine.
            database.messageDao().insertMessageSync(message)
            onWaitingUpload(message, true)
            uploadFile(file, object : UploadCallback {
                // No SENT update is made here, so the status after success depends on
                // xmppSender.sendMessage.
                override fun onSuccess(body: BaseResponse<ImageResponse>) {
                    val imagePath = body.data.imagePath
                    val audio = createAudioMessageBody(file, imagePath)
                    message.content = audio
                    xmppSender.sendMessage(message)
                }

                override fun onFail() {
                    onFailMessage(message)
                }
            })
        }
    }

    /**
     * isNewMessage chooses the event: NewMessageEvent for a first send, MessageUpdateEvent for a
     * retry.
     */
    internal fun onWaitingUpload(message: LocalMessage, isNewMessage: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            message.status = MessageStatus.WAITING
            database.messageDao().insertMessageSync(message)
            if (isNewMessage) {
                eventBus.post(NewMessageEvent(message))
            } else {
                eventBus.post(MessageUpdateEvent("XmppAudioSender", message.clone()))
            }
        }
    }

    private fun onSuccessMessage(message: LocalMessage) {
        GlobalScope.launch(Dispatchers.IO) {
            // The message is saved before the clone is posted, so the database already holds the
            // new status when listeners receive the event.
            message.status = MessageStatus.SENT
            database.messageDao().insertMessageSync(message)
            eventBus.post(MessageUpdateEvent("XmppAudioSender", message.clone()))
        }
    }

    internal fun onFailMessage(message: LocalMessage) {
        GlobalScope.launch(Dispatchers.IO) {
            // Used by both the first send and retry, so a failed message keeps its id and can be
            // retried later.
            message.status = MessageStatus.FAIL
            database.messageDao().insertMessageSync(message)
            eventBus.post(MessageUpdateEvent("XmppAudioSender", message.clone()))
        }
    }

    /**
     * Reuses the same LocalMessage, id included, so its existing row is updated. Unlike
     * sendMessage, it reads the extras on the caller's thread, and it marks the message SENT
     * itself after handing it to xmppSender.
     */
    fun retryMessage(message: LocalMessage) {
        val file = getLocalFileFromExtras(message)
        onWaitingUpload(message, false)
        uploadFile(file, object : UploadCallback {
            override fun onSuccess(body: BaseResponse<ImageResponse>) {
                val imagePath = body.data.imagePath
                val audio = createAudioMessageBody(file, imagePath)
                message.content = audio
                xmppSender.sendMessage(message)
                onSuccessMessage(message)
            }

            override fun onFail() {
                onFailMessage(message)
            }
        })
    }


    /**
     * Implemented inline by sendMessage and retryMessage, and called from uploadFile's IO
     * coroutine.
     */
    interface UploadCallback {
        fun onSuccess(body: BaseResponse<ImageResponse>)
        fun onFail()
    }
}
