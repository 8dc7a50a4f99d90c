/*
 * Downloads the attachment of a chat message (image, video, audio or document) through one shared
 * Fetch queue and tracks its progress in the local message database. Each download method builds a
 * request that carries the message id in its extras. It marks the message WAITING, stores it,
 * posts a MessageUpdateEvent and then enqueues the request. When Fetch reports a finished
 * download, onCompleted reads the id back, reloads the message, attaches the file according to its
 * type, marks it RECEIVED, stores it and posts another event; enqueue errors and thrown exceptions
 * go to onFailed instead, which marks it FAIL.
 */
package com.tallenia.bowerchat.network

import android.content.Context
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.ui.chat.adapter.toJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus

/**
 * Registers itself as a FetchListener on the shared fetch when constructed, so instances should
 * come from getInstance, which initializes fetch first.
 */
class FileDownloader(
    val context: Context,
    val database: BowerDatabase,
    val xmppSender: XmppSender
) : FetchListener {

    companion object {

        /**
         * Shared by every instance and assigned only inside getInstance; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var fetch: Fetch
        /**
         * Once set, later getInstance calls return this object and ignore the context and
         * xmppSender they are given.
         */
        var INSTANCE: FileDownloader? = null

        /**
         * Builds fetch before the instance because the init block calls fetch.addListener.
         */
        fun getInstance(context: Context, xmppSender: XmppSender): FileDownloader {

            // The isInitialized check means the Fetch configuration is built at most once per
            // process.
            if (!::fetch.isInitialized) {
                val okHttpClient = OkHttpClient.Builder()

                // Allows up to 5 downloads to run at the same time, all using an OkHttp-based
                // downloader.
                val fetchConfiguration =
                    FetchConfiguration.Builder(context).setDownloadConcurrentLimit(5)
                        .setHttpDownloader(OkHttpDownloader(okHttpClient.build()))
                        .build()
                fetch = Fetch.getInstance(fetchConfiguration)
            }


            if (INSTANCE == null) {

                // Keeps the application context rather than the caller's; the !! throws if
                // BowerDatabase.getInstance returns null.
                INSTANCE = FileDownloader(context.applicationContext, BowerDatabase.getInstance(context)!!, xmppSender)
            }


            return INSTANCE!!
        }
    }

    /**
     * Runs during construction, so fetch must already be initialized here.
     */
    init {
        fetch.addListener(this)
    }

    /**
     * Returns early only when both extras and extraFile are set; if just one is set, the download
     * runs again. A type matching none of the four checks is ignored.
     */
    fun downloadAttachments(localMessage: LocalMessage) {
        if (localMessage.extras != null && localMessage.extraFile != null) {
            return
        }
        if (localMessage.type == MessageType.IMAGE || localMessage.type == MessageType.IMAGE_WITH_TEXT) {
            downloadImageFile(localMessage)
        }
        if (localMessage.type == MessageType.VIDEO || localMessage.type == MessageType.VIDEO_WITH_TEXT) {
            downloadVideoFile(localMessage)
        }
        if (localMessage.type == MessageType.AUDIO) {
            downloadAudioFile(localMessage)
        }
        if (localMessage.type == MessageType.DOCUMENT) {
            downloadDocumentFile(localMessage)
        }
    }

    /**
     * Builds the target path as attachment folder + nanoTime + file name: a documentFilename of
     * "docs/report.pdf" with nanoTime 123456 gives folder + "123456report.pdf", so repeated
     * downloads of one name get distinct paths.
     */
    fun downloadDocumentFile(localMessage: LocalMessage) {
        try {
            val outputFile =
                Constants.getAttachmentFolder(
                    Constants.MimeType.DOCUMENT,
                    localMessage.conversationId
                ) + System.nanoTime() + documentFileName(localMessage)
            // A null value makes !! throw, which the catch below turns into onFailed.
            val url = localMessage.audiofileFromContent!!

            val request = Request(url, outputFile)
            request.priority = Priority.HIGH
            request.networkType = NetworkType.ALL
            // This message_id extra is the only link back from a completed download to its message
            // in onCompleted.
            var map = HashMap<String, String>()
            map["message_id"] = localMessage.id
            request.extras = Extras(map)

            // This write runs in its own coroutine, which is not awaited before enqueue is called.
            GlobalScope.launch(Dispatchers.IO) {
                localMessage.stts = MessageStatus.WAITING
                database.messageDao().insertMessageSync(localMessage)
                EventBus.getDefault()
                    .post(MessageUpdateEvent("FileDownloader", localMessage.clone()))
            }

            // The success callback does nothing; only an enqueue error marks the message failed.
            fetch.enqueue(request, Func<Request> { }, Func {
                onFailed(localMessage)
            })
        } catch (e: java.lang.Exception) {
            onFailed(localMessage)
        }
    }

    /**
     * Same steps as the document download, but the file always gets an ".mp4" suffix.
     */
    fun downloadAudioFile(localMessage: LocalMessage) {
        try {
            val outputFile =
                Constants.getAttachmentFolder(
                    Constants.MimeType.AUDIO,
                    localMessage.conversationId
                ) + System.nanoTime() + ".mp4"
            val url = localMessage.audiofileFromContent!!

            val request = Request(url, outputFile)
            request.priority = Priority.HIGH
            request.networkType = NetworkType.ALL
            var map = HashMap<String, String>()
            map["message_id"] = localMessage.id
            request.extras = Extras(map)

            GlobalScope.launch(Dispatchers.IO) {
                localMessage.stts = MessageStatus.WAITING
                database.messageDao().insertMessageSync(localMessage)
                EventBus.getDefault()
                    .post(MessageUpdateEvent("FileDownloader", localMessage.clone()))
            }

            fetch.enqueue(request, Func<Request> { }, Func {
                onFailed(localMessage)
            })
        } catch (e: java.lang.Exception) {
            onFailed(localMessage)
        }
    }

    /**
     * Sets FAIL on the in-memory object and writes only the status by id through updateStatus,
     * rather than reinserting the whole message. The returned Job is ignored by every caller in
     * this class.
     */
    fun onFailed(localMessage: LocalMessage): Job = GlobalScope.launch(Dispatchers.IO) {
        localMessage.stts = MessageStatus.FAIL
        database.messageDao().updateStatus(localMessage.id, MessageStatus.FAIL)
        EventBus.getDefault()
            .post(MessageUpdateEvent("FileDownloader", localMessage.clone()))
    }

    /**
     * Same steps as the document download, with a ".jpeg" suffix and the URL taken from
     * imageFileUrlFromContent.
     */
    fun downloadImageFile(localMessage: LocalMessage) {
        try {
            val outputFile =
                Constants.getAttachmentFolder(
                    Constants.MimeType.IMAGE,
                    localMessage.conversationId
                ) + System.nanoTime() + ".jpeg"
            val url = localMessage.imageFileUrlFromContent!!

            val request = Request(url, outputFile)
            request.priority = Priority.HIGH
            request.networkType = NetworkType.ALL
            var map = HashMap<String, String>()
            map["message_id"] = localMessage.id
            request.extras = Extras(map)

            GlobalScope.launch(Dispatchers.IO) {
                localMessage.stts = MessageStatus.WAITING
                database.messageDao().insertMessageSync(localMessage)
                EventBus.getDefault()
                    .post(MessageUpdateEvent("FileDownloader", localMessage.clone()))
            }

            fetch.enqueue(request, Func<Request> { }, Func {
                onFailed(localMessage)
            })
        } catch (e: java.lang.Exception) {
            onFailed(localMessage)
        }
    }

    fun downloadVideoFile(localMessage: LocalMessage) {
        try {
            val outputFile =
                Constants.getAttachmentFolder(
                    Constants.MimeType.VIDEO,
                    localMessage.conversationId
                ) + System.nanoTime() + ".mp4"
            // Video downloads also read their URL from imageFileUrlFromContent, not a
            // video-specific field.
            val url = localMessage.imageFileUrlFromContent!!

            val request = Request(url, outputFile)
            request.priority = Priority.HIGH
            request.networkType = NetworkType.ALL
            var map = HashMap<String, String>()
            map["message_id"] = localMessage.id
            request.extras = Extras(map)

            GlobalScope.launch(Dispatchers.IO) {
                localMessage.stts = MessageStatus.WAITING
                database.messageDao().insertMessageSync(localMessage)
                EventBus.getDefault()
                    .post(MessageUpdateEvent("FileDownloader", localMessage.clone()))
            }

            fetch.enqueue(request, Func<Request> { }, Func {
                onFailed(localMessage)
            })
        } catch (e: java.lang.Exception) {
            onFailed(localMessage)
        }
    }

    override fun onAdded(download: Download) {
    }

    override fun onCancelled(download: Download) {
    }

    /**
     * Fetch calls this for every finished download; other listener callbacks here are empty, so
     * only completion changes message state.
     */
    override fun onCompleted(download: Download) {
        // A missing extra makes messageId null, and the !! below then throws inside the coroutine.
        val messageId = download.extras.map["message_id"] as String?

        GlobalScope.launch(Dispatchers.IO) {
            val messageDao = database.messageDao()
            // Reloads the message from the database instead of reusing the object that was
            // enqueued, so the handlers act on the stored state.
            val message = messageDao.getMessageSync(messageId!!)

            // These type checks mirror downloadAttachments; each handler starts its own IO
            // coroutine to save the message.
            if (message.type == MessageType.AUDIO) {
                handleAudioMessage(message, download)
            }
            if (message.type == MessageType.DOCUMENT) {
                handleDocumentFile(message, download)
            }
            if (message.type == MessageType.IMAGE || message.type == MessageType.IMAGE_WITH_TEXT) {
                handleImageFile(message, download)
            }
            if (message.type == MessageType.VIDEO || message.type == MessageType.VIDEO_WITH_TEXT) {
                handleVideoFile(message, download)
            }
        }
    }

    override fun onDeleted(download: Download) {

    }

    override fun onDownloadBlockUpdated(
        download: Download,
        downloadBlock: DownloadBlock,
        totalBlocks: Int
    ) {
    }

    override fun onError(download: Download, error: Error, throwable: Throwable?) {
    }

    override fun onPaused(download: Download) {
    }

    override fun onProgress(
        download: Download,
        etaInMilliSeconds: Long,
        downloadedBytesPerSecond: Long
    ) {
    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
    }

    override fun onRemoved(download: Download) {
    }

    override fun onResumed(download: Download) {
    }

    override fun onStarted(
        download: Download,
        downloadBlocks: List<DownloadBlock>,
        totalBlocks: Int
    ) {
    }

    override fun onWaitingNetwork(download: Download) {
    }

    /**
     * A null documentFilename turns into the string "null", so the name becomes "null".
     */
    private fun documentFileName(localMessage: LocalMessage): String =
        File(localMessage.documentFilename.toString()).name

    /**
     * Parses content as JSON and returns its "title" value, or an empty string when that key is
     * absent.
     */
    private fun getTitleFromContent(localMessage: LocalMessage): String {
        val jsonContent = localMessage.content.toJson()
        var title = ""
        if (jsonContent.has("title"))
            title = jsonContent.getString("title")
        return title
    }

    /**
     * Attaches the downloaded file and the content title as video extras, then saves the message
     * as RECEIVED and posts a clone to subscribers.
     */
    private fun handleVideoFile(message: LocalMessage, download: Download) {
        GlobalScope.launch(Dispatchers.IO) {
            message.createExtraVideoFile(File(download.file), getTitleFromContent(message))
            message.stts = MessageStatus.RECEIVED
            database.messageDao().insertMessageSync(message)

            EventBus.getDefault()
                .post(MessageUpdateEvent("FileDownloader", message.clone()))

        }
    }


    private fun handleDocumentFile(message: LocalMessage, download: Download) {

        // Unlike the other handlers, this builds the extras before launching the coroutine and
        // passes an empty title rather than the content title.
        message.createExtraDocumentFile(File(download.file), "")

        GlobalScope.launch(Dispatchers.IO) {
            message.stts = MessageStatus.RECEIVED
            database.messageDao().insertMessageSync(message)
            EventBus.getDefault()
                .post(MessageUpdateEvent("FileDownloader", message.clone()))
        }
    }

    /**
     * Same as the video handler but builds image extras from the downloaded file and the content
     * title.
     */
    private fun handleImageFile(message: LocalMessage, download: Download) {
        GlobalScope.launch(Dispatchers.IO) {
            message.createExtraImageFile(File(download.file), getTitleFromContent(message))
            message.stts = MessageStatus.RECEIVED
            database.messageDao().insertMessageSync(message)

            EventBus.getDefault()
                .post(MessageUpdateEvent("FileDownloader", message.clone()))
        }
    }

    /**
     * Audio extras are built from the file alone, with no title.
     */
    private fun handleAudioMessage(message: LocalMessage, download: Download) {

        GlobalScope.launch(Dispatchers.IO) {
            message.createAudioExtras(File(download.file))
            message.stts = MessageStatus.RECEIVED
            database.messageDao().insertMessageSync(message)

            EventBus.getDefault()
                .post(MessageUpdateEvent("FileDownloader", message.clone()))
        }
    }
}
