package com.tallenia.bowerchat.utils

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.services.drive.Drive
import com.tallenia.bowerchat.ui.chat_backups.GoogleDriveFileHolder
import java.io.File
import java.util.concurrent.Executors

/**
 * Runs the backup searches and downloads on Drive off the main thread, in the appDataFolder that
 * BackupWorker writes to.
 */
class DriveServiceHelper(private val driveService: Drive) {
    private val executor = Executors.newSingleThreadExecutor()

    // The last file of that name and type, or null when there is none
    fun searchFile(fileName: String, mimeType: String): Task<GoogleDriveFileHolder> = Tasks.call(executor) {
        driveService.files().list().setQ("name = '$fileName' and mimeType = '$mimeType'").setSpaces("appDataFolder")
            .setFields("files(id, size, modifiedTime)").execute().files.lastOrNull()
            ?.let { GoogleDriveFileHolder(it.id, it.getSize() ?: 0L, it.modifiedTime) }
    }

    fun downloadFile(targetFile: File, fileId: String): Task<Void> = Tasks.call(executor) {
        targetFile.outputStream().use { driveService.files().get(fileId).executeMediaAndDownloadTo(it) }
        null
    }

    companion object {
        const val TYPE_DB = "application/x-sqlite3"
        const val TYPE_ZIP = "application/zip"
        const val TYPE_FOLDER = "application/vnd.google-apps.folder"
        const val BOWER_FOLDER_NAME = "Bower"
    }
}
