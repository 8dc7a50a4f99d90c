// Stands in for tonyodev fetch2okhttp's OkHttpDownloader (not served): fetches one url to a file over OkHttp.
package com.tonyodev.fetch2okhttp

import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpDownloader(private val client: OkHttpClient) {

    /** Blocks until the whole body is in file; progress gets (bytes so far, length or -1). */
    internal fun download(url: String, file: File, progress: (Long, Long) -> Unit) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            val body = response.body!!
            file.parentFile?.mkdirs()
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        progress(done, body.contentLength())
                    }
                }
            }
        }
    }
}
