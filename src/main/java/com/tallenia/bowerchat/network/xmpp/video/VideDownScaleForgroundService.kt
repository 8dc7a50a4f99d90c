/*
 * Downscales a video off the main thread and then resends the chat message it belongs to.
 * onStartCommand reads the source path, output path and message id from the intent, then launches
 * an IO coroutine. The coroutine reads the video's size from its metadata, resamples and muxes it
 * into the output file, and copies the original over the output unchanged if any of those steps
 * throws. In both cases it loads the message from the database, hands it to xmppSender for a
 * retry, and stops this start. onTaskRemoved deletes the file in progress and calls
 * updateAllStatuses with FAIL and WAITING.
 */
package com.tallenia.bowerchat.network.xmpp.video

import android.app.Service
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.IBinder
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.component.ServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.utils.video_smplr.SamplerClip
import com.tallenia.bowerchat.utils.video_smplr.VideoResampler
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VideDownScaleForgroundService : Service() {

    /**
     * Built when the service is constructed, with this service as base context; onCreate must run
     * inject before any start command uses the injected fields.
     */
    private val injector: ServiceInjector = DaggerServiceInjector.builder()
            .baseContext(this)
            .networkModule(NetworkModule)
            .localStorageModule(LocalStorageModule)
            .build()

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var xmppSender: XmppSender

    /**
     * Set only inside the start coroutine; onTaskRemoved reads it, so that access needs a start
     * command to have reached this assignment first.
     */
    lateinit var currentFileBeingProgressed: File

    override fun onCreate() {
        super.onCreate()
        injector.inject(this)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val originalFilePath = intent.getStringExtra("originalFilePath")
        val outputFilePath = intent.getStringExtra("outputFilePath")
        val messageId = intent.getStringExtra("messageId")

        GlobalScope.launch(context = Dispatchers.IO) {
            val originalFile = File(originalFilePath!!)
            val outputFile = File(outputFilePath!!)

            // Recorded so onTaskRemoved can delete a partly written output.
            currentFileBeingProgressed = outputFile

            val retriever = MediaMetadataRetriever()
            try {
            retriever.setDataSource(originalFile.getAbsolutePath())
            // A missing width or height makes the `!!` throw inside the try, which leads to the
            // copy-original fallback.
            val origWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
                .toInt()
            val origHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
                .toInt()
            val videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // Released before resampling; the catch releases again under runCatching because the
            // exception may come before this line.
            retriever.release()

            var modifiedWidth = origWidth
            var modifiedHeight = origHeight

            // Portrait videos report swapped dimensions
            if (videoRotation != null) {
                val rotation = videoRotation.toInt()
                // Example: 1920x1080 stored with rotation 90 becomes 1080 wide by 1920 high.
                if (rotation == 90 || rotation == 270) {
                    modifiedWidth = origHeight
                    modifiedHeight = origWidth
                }
            }

            // Halve both sides until neither exceeds 1000 px
            while (modifiedHeight > 1000 || modifiedWidth > 1000) {
                modifiedWidth = modifiedWidth / 2
                modifiedHeight = modifiedHeight / 2
            }

            val resampler =
                VideoResampler()
            resampler.addSamplerClip(SamplerClip(Uri.fromFile(originalFile)))
            resampler.setOutput(Uri.fromFile(outputFile))
            resampler.setOutputResolution(modifiedWidth, modifiedHeight)

                resampler.start()
                val muxerTempFile: File = File(
                    Constants.getAttachmentPath(
                        Constants.MimeType.VIDEO,
                        null,
                        "temp_" + outputFile.name
                    )
                )
                // Combines originalFile and the resampled outputFile into muxerTempFile, whose
                // copy then replaces outputFile before the temp file is deleted.
                resampler.mux(originalFile, outputFile, muxerTempFile)
                muxerTempFile.copyTo(outputFile, true)
                muxerTempFile.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { retriever.release() }
                // The output then holds the unscaled original, so the retry below still has a file
                // to send.
                originalFile.copyTo(outputFile, true)
            }
            Thread.sleep(1000)
            val message = database.messageDao().getMessageSync(messageId!!)
            xmppSender.retryVideoMessage(message)
            // Stops the service only if startId is still the latest start request, so newer jobs
            // keep running.
            stopSelf(startId)
        }

        // After being killed, the service is not restarted to redo unfinished work.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        GlobalScope.launch(context = Dispatchers.IO) {
            currentFileBeingProgressed.delete()
            // Runs on IO after deleting the output, then stops the service one second later.
            database.messageDao().updateAllStatuses(MessageStatus.FAIL, MessageStatus.WAITING)
            Thread.sleep(1000)
            stopSelf()
        }
    }
}
