package com.tallenia.bowerchat.utils

/**
 * Fields of the media message contents that MessageContentHelper writes as JSON.
 */
class MediaJsonClass {
    class Image(
        val fileName: String?, val message_type: String?, val message_id: String?, val title: String?,
        val fileUrl: String?, val filePath: String?, val thumbnailPath: String?
    )

    class Video(
        val thumbnail: String?, val fileName: String?, val message_id: String?, val message_type: String?,
        val duration: String?, val title: String?, val fileUrl: String?, val filePath: String?,
        val thumbnailPath: String?
    )

    class Document(val fileName: String?, val fileUrl: String?, val filePath: String?, val fileSize: Long)

    class Audio(
        val filePath: String?, val duration: Long, val fileUrl: String?, val current_time: Long,
        @get:JvmName("getIsPlaying") val isPlaying: Boolean
    )
}
