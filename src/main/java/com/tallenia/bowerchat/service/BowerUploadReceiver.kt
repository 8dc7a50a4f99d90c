/*
 * Reacts to the results of background uploads of chat media. Each callback maps the upload id to a
 * stored chat message through UploadMemDb, then works on a GlobalScope IO coroutine. If the
 * upload's JSON body reports success, the returned URLs go into the message extras, and the
 * message is sent over XMPP and saved as SENT. Any failure saves it as FAIL, and every saved
 * change is also posted on the EventBus. onCompleted later drops the upload's mapping and, once no
 * uploads remain, clears the upload notification.
 */
package com.tallenia.bowerchat.service

import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.toJson
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.createDocumentMessageBody
import com.tallenia.bowerchat.network.xmpp.createImageMessageBody
import com.tallenia.bowerchat.network.xmpp.createVideoMessageBody

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.gotev.uploadservice.UploadService
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.RequestObserverDelegate

import org.greenrobot.eventbus.EventBus

class BowerUploadReceiver(context: Context): RequestObserverDelegate {

    @Inject
    lateinit var xmppSender:XmppSender

    @Inject
    lateinit var database:BowerDatabase

    /**
     * Injection runs in the constructor, so xmppSender and database are set before any upload
     * callback can use them; reading a lateinit field before injection would throw.
     */
    init {
        DaggerServiceInjector
            .builder()
            .baseContext(context)
            .networkModule(NetworkModule)
            .localStorageModule(LocalStorageModule)
            .build()
            .inject(this)
    }

    @Synchronized
    override fun onSuccess(context:Context, uploadInfo: UploadInfo, serverResponse: ServerResponse) {
        // UploadMemDb maps the upload id back to the chat message. onCompleted removes
        // that mapping, so it is read here before the coroutine starts.
        val messageIdResult = runCatching { UploadMemDb.getMessageId(uploadInfo.uploadId) }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val messageId = messageIdResult.getOrThrow()
                val localMessage = database.messageDao().getMessageSync(messageId)
                // An HTTP success alone is not enough, because the body's own success flag
                // decides. A body that is not JSON or has no such flag throws, lands in the catch
                // below and also ends with the message marked FAIL.
                if (!controlledSuccess(serverResponse)) {
                    onFailed(context, localMessage)
                } else {
                    sendMessage(context, localMessage, serverResponse)
                }
            } catch (ex: Exception) {
                // On this fallback the message is reloaded and marked FAIL. If the id lookup or
                // the load itself is what failed, the inner catch drops that error and the stored
                // message keeps its status.
                ex.printStackTrace()
                try {
                    val messageId = messageIdResult.getOrThrow()
                    val localMessage = database.messageDao().getMessageSync(messageId)
                    onFailed(context, localMessage)
                } catch (ex: Exception) {
                }
            }
        }
    }

    override fun onError(context: Context, uploadInfo: UploadInfo, exception: Throwable) {
        val messageIdResult = runCatching { UploadMemDb.getMessageId(uploadInfo.uploadId) }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val messageId = messageIdResult.getOrThrow()
                val localMessage = database.messageDao().getMessageSync(messageId)
                onFailed(context, localMessage)
            } catch (ex: Exception) {
                // Unlike onSuccess, a failed lookup here is only printed, so the message keeps its
                // previous status.
                ex.printStackTrace()
            }
        }
    }

    /**
     * Progress is not tracked; the stored message changes status only from onSuccess or onError.
     */
    override fun onProgress(context: Context, uploadInfo: UploadInfo) {
    }

    override fun onCompleted(context: Context, uploadInfo: UploadInfo) {
        GlobalScope.launch(Dispatchers.IO) {
            // onSuccess and onError read the UploadMemDb mapping before launching, so removing it
            // below after a short pause does not affect them.
            delay(500)
            try {
                dissmissNotification(context, uploadInfo.uploadId)
                UploadMemDb.remove(uploadInfo.uploadId)
            } catch (ex: Exception) {
            }
        }
    }

    // Clears the upload notification once no upload tasks remain
    private fun dissmissNotification(context: Context, uploadId: String) {
        if (UploadService.taskList.size == 0) {
            val manager = NotificationManagerCompat.from(context.applicationContext)
            manager.cancel(546434)
        }

    }

    /**
     * Each media branch fills in the upload URLs, re-serialises the extras, rebuilds the message
     * body and sends it. data.imagePath becomes remoteUrl for images, documents and videos alike,
     * and videos also take data.thumbnailPath as thumbnailUrl. For example, a VIDEO message with
     * the body {"success":true,"data":{"imagePath":"a","thumbnailPath":"b"}} gets remoteUrl a and
     * thumbnailUrl b.
     */
    private fun sendMessage(context: Context, localMessage: LocalMessage, serverResponse: ServerResponse) {
        when(localMessage.type) {
            MessageType.IMAGE -> {
                // If extraImageFile is null, the ?. chain skips the URL update and extras is set
                // to null.
                val extraImageFile = localMessage.extraImageFile
                extraImageFile?.image?.remoteUrl = getImagePath(serverResponse)
                localMessage.extras = extraImageFile?.toJson()
                localMessage.createImageMessageBody()
                xmppSender.sendMessage(localMessage)
            }
            MessageType.DOCUMENT -> {
                val extraDocumentFile = localMessage.extraDocumentFile
                extraDocumentFile?.document?.remoteUrl = getImagePath(serverResponse)
                localMessage.extras = extraDocumentFile?.toJson()
                localMessage.createDocumentMessageBody()
                xmppSender.sendMessage(localMessage)
            }
            MessageType.VIDEO -> {
                val extraVideoFile = localMessage.extraVideoFile
                extraVideoFile?.video?.remoteUrl = getImagePath(serverResponse)
                extraVideoFile?.video?.thumbnailUrl = getThumbnailPath(serverResponse)
                localMessage.extras = extraVideoFile?.toJson()
                localMessage.createVideoMessageBody()
                xmppSender.sendMessage(localMessage)
            }
            MessageType.IMAGE_WITH_TEXT -> {
                val extraImageFile = localMessage.extraImageFile
                extraImageFile?.image?.remoteUrl = getImagePath(serverResponse)
                localMessage.extras = extraImageFile?.toJson()
                localMessage.createImageMessageBody()
                xmppSender.sendMessage(localMessage)
            }
            MessageType.VIDEO_WITH_TEXT -> {
                val extraVideoFile = localMessage.extraVideoFile
                extraVideoFile?.video?.remoteUrl = getImagePath(serverResponse)
                extraVideoFile?.video?.thumbnailUrl = getThumbnailPath(serverResponse)
                localMessage.extras = extraVideoFile?.toJson()
                localMessage.createVideoMessageBody()
                xmppSender.sendMessage(localMessage)
            }
            else -> {}
        }
        // Reached only if no send threw, and any other message type sends nothing but is still
        // saved as SENT. An exception from sendMessage skips this line, and the caller's catch
        // marks the message FAIL.
        localMessage.stts = MessageStatus.SENT
        updateMessage(context, localMessage)
    }

    /**
     * Writes the message back with insertMessageSync, then posts localMessage.clone() rather than
     * the instance itself, tagged with this class name as the source.
     */
    private fun updateMessage(context: Context, localMessage: LocalMessage) {
        database.messageDao().insertMessageSync(localMessage)
        EventBus.getDefault().post(MessageUpdateEvent(where = "BowerUploadReceiver", message = localMessage.clone()))
    }

    /**
     * Shared by onSuccess and onError: the message passed in is changed in place to FAIL before it
     * is stored.
     */
    private fun onFailed(context: Context, localMessage: LocalMessage) {
        localMessage.stts = MessageStatus.FAIL
        updateMessage(context, localMessage)
    }

    override fun onCompletedWhileNotObserving() {

    }
}
