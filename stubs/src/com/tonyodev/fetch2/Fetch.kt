// Stands in for tonyodev fetch2's Fetch and FetchConfiguration (not served): downloads requests to their files.
package com.tonyodev.fetch2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

class FetchConfiguration(val concurrentLimit: Int, val httpDownloader: OkHttpDownloader) {

    class Builder(context: Context) {
        private var concurrentLimit = 1
        private var httpDownloader = OkHttpDownloader(OkHttpClient())

        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }

        fun setHttpDownloader(downloader: OkHttpDownloader) = apply { httpDownloader = downloader }

        fun build() = FetchConfiguration(concurrentLimit, httpDownloader)
    }
}

/**
 * Runs up to the configured number of downloads at once on background threads. The enqueue
 * callbacks and every listener event run on the main thread.
 */
class Fetch private constructor(private val configuration: FetchConfiguration) {
    private val executor = Executors.newFixedThreadPool(configuration.concurrentLimit)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private val lastId = AtomicInteger()

    fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    fun enqueue(request: Request, func: Func<Request>?, func2: Func<Error>?): Fetch {
        if (request.url.toHttpUrlOrNull() == null) {
            mainHandler.post { func2?.call(Error.UNKNOWN) }
            return this
        }
        val download = Download(lastId.incrementAndGet(), request.url, request.file, request.extras)
        // Only onQueued, onProgress, onCompleted and onError are fired here; fetch2 also reports
        // onAdded and onStarted, and it honours the request's priority and network type, which
        // this stub ignores.
        mainHandler.post {
            func?.call(request)
            listeners.forEach { it.onQueued(download, false) }
        }
        executor.execute { run(download) }
        return this
    }

    private fun run(download: Download) {
        val start = System.currentTimeMillis()
        var reported = start
        try {
            configuration.httpDownloader.download(download.url, File(download.file)) { done, total ->
                val now = System.currentTimeMillis()
                if (now - reported >= 500) {
                    reported = now
                    val speed = done * 1000 / (now - start)
                    val eta = if (total > 0 && speed > 0) (total - done) * 1000 / speed else -1
                    mainHandler.post { listeners.forEach { it.onProgress(download, eta, speed) } }
                }
            }
            mainHandler.post { listeners.forEach { it.onCompleted(download) } }
        } catch (e: Exception) {
            mainHandler.post { listeners.forEach { it.onError(download, Error.UNKNOWN, e) } }
        }
    }

    companion object {
        fun getInstance(fetchConfiguration: FetchConfiguration) = Fetch(fetchConfiguration)
    }
}
