// Stands in for gotev uploadservice's UploadService (not served): runs upload requests and tells the observers.
package net.gotev.uploadservice

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.network.ServerResponse
import net.gotev.uploadservice.observer.request.RequestObserverDelegate
import okhttp3.OkHttpClient
import okhttp3.Request

object UploadService {
    internal val observers = CopyOnWriteArrayList<Pair<Context, RequestObserverDelegate>>()
    private val tasks = CopyOnWriteArrayList<String>()
    private val client = OkHttpClient()
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Ids of the uploads still running. */
    val taskList: List<String>
        get() = ArrayList(tasks)

    /**
     * Sends request on a background thread. On the main thread each observer then gets
     * onSuccess (2xx) or onError, and onCompleted, after the id has left taskList.
     */
    internal fun start(uploadId: String, request: Request) {
        tasks.add(uploadId)
        val info = UploadInfo(uploadId)
        mainHandler.post { observers.forEach { (context, delegate) -> delegate.onProgress(context, info) } }
        executor.execute {
            val result: Any = try {
                client.newCall(request).execute().use { ServerResponse(it.code, it.body?.string() ?: "") }
            } catch (e: IOException) {
                e
            }
            mainHandler.post {
                tasks.remove(uploadId)
                observers.forEach { (context, delegate) ->
                    if (result is ServerResponse && result.code in 200..299) {
                        delegate.onSuccess(context, info, result)
                    } else {
                        delegate.onError(context, info, result as? Throwable ?: IOException("HTTP ${(result as ServerResponse).code}: ${result.bodyString}"))
                    }
                    delegate.onCompleted(context, info)
                }
            }
        }
    }
}
