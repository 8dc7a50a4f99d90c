/*
 * Builds XMPP addresses and on-disk folder paths for the app. User addresses come from a cleaned
 * phone number, and group addresses from a random UUID under the conference subdomain. Media,
 * backup and background folders sit under one base folder on external storage. Each folder getter
 * creates its directory with mkdirs before returning the path, so callers can write into it
 * straight away. Attachment paths nest a folder chosen by MimeType, optionally followed by a
 * conversation id.
 */
package com.tallenia.bowerchat

import android.os.Environment
import com.tallenia.bowerchat.service.cleanPhoneNumber
import java.io.File
import java.util.UUID

class Constants {
    companion object {
        val media_zip_file_name: String = "bower_media.zip"
        val db_file_name: String = "bower_database.db"

        val APPLICATION_NAME: String = "Bower"
        val SERVICE_NAME: String = "bower-chat-demo"
        /**
         * 5 * 1000 gives 5000 milliseconds, that is five seconds.
         */
        val stanzaCustomTimeout = 5 * 1000L
        val RETROFIT_LOG = false
        val reminder_conversation_id = "reminder_conversation_id"


        @JvmStatic
        fun getJid(phoneNumber: String): String {
            // Appends "@" and SERVICE_NAME to the cleaned number, so the result has the form
            // number@bower-chat-demo.
            return cleanPhoneNumber(phoneNumber) + "@$SERVICE_NAME"
        }

        @JvmStatic
        fun createGroupJid(): String {
            // Each call gives a new address, because the upper-cased random UUID is placed under
            // the conference subdomain of SERVICE_NAME.
            return "${UUID.randomUUID().toString().toUpperCase()}@conference.$SERVICE_NAME"
        }

        /**
         * Computed once when the companion object is initialized. It ends with a slash so that
         * subfolder names can be appended directly.
         */
        private val BASE_PATH: String = Environment.getExternalStorageDirectory().path + "/" + APPLICATION_NAME + "/"
        private val MEDIA_PATH: String = BASE_PATH + "Media/"
        private val BACKUP_PATH: String = BASE_PATH + "Backups/"

        @JvmStatic
        fun getBaseFolder(): String {
            createFolders(BASE_PATH)
            return BASE_PATH
        }

        @JvmStatic
        fun getMediaFolder(): String {
            createFolders(MEDIA_PATH)
            return MEDIA_PATH
        }

        @JvmStatic
        fun getBackupsFolder(): String {
            createFolders(BACKUP_PATH)
            return BACKUP_PATH
        }

        @JvmStatic
        fun getAttachmentPath(mimeType: MimeType, conversationId: String?, fileName: String): String {
            // A null conversationId puts the file directly in the type folder; for example, IMAGE
            // with id "c1" gives the folder "Bower Images/c1".
            val folder = getFolderByMimeType(mimeType) + (conversationId?.let { "/$it" } ?: "")
            createFolders(MEDIA_PATH + folder + "/")
            return MEDIA_PATH + folder + "/" + fileName
        }

        @JvmStatic
        fun getAttachmentFolder(mimeType: MimeType, conversationId: String): String {
            val folder = getFolderByMimeType(mimeType) + "/" + conversationId
            createFolders(MEDIA_PATH + folder + "/")
            return MEDIA_PATH + folder + "/"
        }

        @JvmStatic
        fun getBackgroundsFolder(): String {
            val folder = getFolderByMimeType(MimeType.BACKGROUND)
            createFolders(MEDIA_PATH + folder + "/")
            return MEDIA_PATH + folder + "/"
        }

        private fun createFolders(folderPath: String) {
            val folder = File(folderPath)
            // mkdirs also creates any missing parent directories, and it leaves existing folders
            // as they are.
            folder.mkdirs()
        }

        private fun getFolderByMimeType(type: MimeType): String {
            // The when is exhaustive over MimeType, so a new enum value needs a folder name here
            // or the code will not compile.
            return when (type) {
                MimeType.IMAGE -> "$APPLICATION_NAME Images"
                MimeType.VIDEO -> "$APPLICATION_NAME Videos"
                MimeType.AUDIO -> "$APPLICATION_NAME Audio"
                MimeType.DOCUMENT -> "$APPLICATION_NAME Documents"
                MimeType.BACKGROUND -> "$APPLICATION_NAME Backgrounds"
            }
        }
    }


    enum class MimeType {
        IMAGE, VIDEO, DOCUMENT, AUDIO, BACKGROUND
    }
}
