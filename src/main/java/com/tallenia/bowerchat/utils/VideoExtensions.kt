/*
 * Asks the platform metadata retriever whether a file has a video track, and any failure to read
 * the source yields false.
 */
package com.tallenia.bowerchat.utils

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.File

fun File.isVideoFile(context: Context): Boolean {

    val media = MediaMetadataRetriever()
    try {
        media.setDataSource(context, Uri.fromFile(this))

        val hasVideo = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)

        return "yes" == hasVideo
    } catch (e: Exception) {
        return false
    } finally {
        // Errors from release are swallowed so they never replace the result already returned.
        runCatching { media.release() }
    }
}
