/*
 * Runs as a WorkManager job that backs up the local chat database, and optionally the media
 * folder, into the Google Drive app-data space. doWork checks for a network, copies the database
 * file to mLocalDbFile, builds a Drive client for the last signed-in Google account, deletes the
 * existing backup folder, creates a fresh one and uploads the copy into it. When
 * includesMediaInBackup is set, it zips the media folder to mLocalMediaZipFile through
 * zipFileAtPath and zipSubFolder, uploads the zip and deletes it. Any failed step ends the job
 * with Result.failure, carrying a string resource id under FailureMessage.
 */
package com.tallenia.bowerchat.ui.chat_backups

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.ServerSettings
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.utils.DriveServiceHelper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackupWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    /**
     * WorkManager calls this on a background thread, so the blocking execute() calls below can run
     * without their own threading.
     */
    override fun doWork(): Result {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nInfo = connectivityManager.activeNetworkInfo
        // With no active network, or one that is neither connected nor connecting, the job fails
        // at once and no local file is touched.
        if ((nInfo == null) || !nInfo.isConnectedOrConnecting) {

            // The output holds the resource id as an Int, not the text, so whoever reads the
            // result must resolve it.
            val outputData = workDataOf(FailureMessage to R.string.generic_error)
            return Result.failure(outputData)
        }

        // Make sure local db has latest copy of db file
        try {
            // Writes what the -wal file holds into the main file, so the copy has every message
            BowerDatabase.getInstance(applicationContext)!!.query("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            // Get current Db path
            val currentDBPath = applicationContext.getDatabasePath(Constants.db_file_name).absolutePath
            // Current DB file
            val currentDB = File(currentDBPath)
            // delete and re-create local db file prior to writing
            if (mLocalDbFile.exists()) {
                // The old copy is removed and an empty file is created, so the channel copy writes
                // from position 0 into a file of zero length.
                mLocalDbFile.delete()
            }
            mLocalDbFile.createNewFile()
            // The use blocks close both channels even when the transfer throws.
            FileInputStream(currentDB).channel.use { src ->
                FileOutputStream(mLocalDbFile).channel.use { dst ->
                    dst.transferFrom(src, 0, src.size())
                }
            }
        } catch (exception: Exception) {
            // Any error in the checkpoint or copy fails the job before anything is sent to Drive.
            val outputData = workDataOf(FailureMessage to R.string.backup_failed_local)
            return Result.failure(outputData)
        }
        // Get sign in credential and initialize Google Drive API client.
        val account = GoogleSignIn.getLastSignedInAccount(applicationContext)
        if (account == null) {
            val outputData =
                workDataOf(FailureMessage to R.string.backup_failed_google_drive_account_not_found)
            return Result.failure(outputData)
        }
        // Only the drive.appdata scope is requested, which matches the appDataFolder space used by
        // every list and create below.
        val credential = GoogleAccountCredential.usingOAuth2(
            applicationContext, setOf(
                "https://www.googleapis.com/auth/drive.appdata"
            )
        )
        credential.selectedAccount = account.account

        // The root URL is whatever ServerSettings.url returns for Drive's default root URL.
        mDriveService = Drive.Builder(
            AndroidHttp.newCompatibleTransport(),
            GsonFactory(),
            credential
        ).setApplicationName(Constants.APPLICATION_NAME).setRootUrl(ServerSettings.url(Drive.DEFAULT_ROOT_URL)).build()

        if (mDriveService == null) {
            val outputData =
                workDataOf(FailureMessage to R.string.backup_failed_google_drive)
            return Result.failure(outputData)
        }

        // first delete folder if already created in Google drive
        var bowerFolderGoogleId: String? = null
        // Created here but read only at the media step, after the database upload.
        val authManager = AuthManager(applicationContext)
        try {
            // Lists folders with the backup folder name in appDataFolder.
            val result = mDriveService!!.files().list()
                .setQ("name = '" + DriveServiceHelper.BOWER_FOLDER_NAME + "' and mimeType ='" + DriveServiceHelper.TYPE_FOLDER + "'")
                .setSpaces("appDataFolder")
                .setFields("files(id, name,size,createdTime,modifiedTime,starred)").execute()
            // If several folders match, the id of the last listed one is kept. For example, with
            // ids A then B, only B is deleted and A stays.
            for (i in result.files) {
                bowerFolderGoogleId = i.id
            }
        } catch (exception: Exception) {
            val outputData = workDataOf(FailureMessage to R.string.backup_failed_google_drive)
            return Result.failure(outputData)
        }

        try {
            // A null id means no folder was found, so the delete is skipped, and an empty id is
            // skipped too.
            bowerFolderGoogleId?.let {
                if (it.isEmpty()) return@let
                mDriveService!!.files().delete(it).execute()
            }
        } catch (exception: Exception) {
            val outputData = workDataOf(FailureMessage to R.string.backup_failed_google_drive)
            return Result.failure(outputData)
        }

        // This is assigned only inside the try; every catch returns, so the uploads below always
        // see it set.
        val bowerFolderFile: com.google.api.services.drive.model.File
        try {
            val bowerFolder = com.google.api.services.drive.model.File()
            bowerFolder.name = DriveServiceHelper.BOWER_FOLDER_NAME
            bowerFolder.mimeType = DriveServiceHelper.TYPE_FOLDER
            bowerFolder.parents = Collections.singletonList("appDataFolder")
            // Only the id is requested, since it is the only field used, as the parent of both
            // uploads.
            bowerFolderFile = mDriveService!!.files().create(bowerFolder)
                .setFields("id").execute()
        } catch (exception: Exception) {
            val outputData = workDataOf(FailureMessage to R.string.backup_failed_google_drive)
            return Result.failure(outputData)
        }
        // new db file
        try {
            // The Drive file takes the local copy's name, which comes from Constants.db_file_name.
            val gDbFile = com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList(bowerFolderFile.id))
                .setMimeType(DriveServiceHelper.TYPE_DB).setName(mLocalDbFile.name)
            val dbDataFile = FileContent(DriveServiceHelper.TYPE_DB, mLocalDbFile)
            mDriveService!!.files().create(gDbFile, dbDataFile)
                .execute()
        } catch (exception: Exception) {
            val outputData = workDataOf(FailureMessage to R.string.backup_failed_google_drive)
            return Result.failure(outputData)
        }

        // The database is already on Drive at this point, so a failure in this block still returns
        // failure even though that upload succeeded.
        if (authManager.includesMediaInBackup) {
            // Upload attachments
            try {
                // A leftover zip from an earlier run is removed so the zip is rebuilt.
                if (mLocalMediaZipFile.exists()) {
                    mLocalMediaZipFile.delete()
                }
            } catch (exception: Exception) {
                val outputData = workDataOf(FailureMessage to R.string.backup_failed_google_drive)
                return Result.failure(outputData)
            }
            // The target path is built from the same constants as mLocalMediaZipFile, so the zip
            // written here is the file uploaded below.
            val zippedStatus = zipFileAtPath(
                Constants.getMediaFolder(),
                Constants.getBaseFolder() + Constants.media_zip_file_name
            )
            // A zipping error is reported with the Drive failure string, not a separate message.
            if (!zippedStatus) {
                val outputData = workDataOf(FailureMessage to R.string.backup_failed_google_drive)
                return Result.failure(outputData)
            }
            try {
                val gMediaFile = com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList(bowerFolderFile.id))
                    .setMimeType(DriveServiceHelper.TYPE_ZIP).setName(mLocalMediaZipFile.name)
                val zipContent = FileContent(DriveServiceHelper.TYPE_ZIP, mLocalMediaZipFile)
                mDriveService!!.files().create(gMediaFile, zipContent)
                    .execute()
            } catch (exception: java.lang.Exception) {
                val outputData = workDataOf(FailureMessage to R.string.backup_failed_google_drive)
                return Result.failure(outputData)
            }

            // Delete media zip file upon successful upload
            try {
                // Errors from this cleanup are ignored, and the job still returns success.
                mLocalMediaZipFile.delete()
            } catch (exception: java.lang.Exception) {
            }
        }
        return Result.success()
    }

    /**
     * Writes sourcePath into a zip at toLocation, returning true on success, or false after
     * printing the stack trace for any exception. A file gives one entry named by its last path
     * component. A directory is walked by zipSubFolder, with entry names cut after the parent's
     * path: for /a/media, the parent "/a" has length 2, so /a/media/x.jpg becomes the entry
     * "/media/x.jpg". A source with no parent throws here and yields false.
     */
    fun zipFileAtPath(sourcePath: String, toLocation: String): Boolean {
        val BUFFER = 2048
        val sourceFile = File(sourcePath)
        try {
            var origin: BufferedInputStream?
            val dest = FileOutputStream(toLocation)
            val out = ZipOutputStream(BufferedOutputStream(dest))
            out.use {
                if (sourceFile.isDirectory) {
                    zipSubFolder(out, sourceFile, sourceFile.parent.length)
                } else {
                    val data = ByteArray(BUFFER)
                    val fi = FileInputStream(sourcePath)
                    origin = BufferedInputStream(fi, BUFFER)
                    val entry = ZipEntry(getLastPathComponent(sourcePath))
                    entry.time = sourceFile.lastModified() // to keep modification time after unzipping
                    out.putNextEntry(entry)
                    var count: Int
                    // Copies up to BUFFER (2048) bytes per read until read returns -1.
                    while (origin!!.read(data, 0, BUFFER).also { count = it } != -1) {
                        out.write(data, 0, count)
                    }
                }
                out.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Walks the folder depth first and adds one entry per regular file, named by its path minus
     * the first basePathLength characters. Directories get no entries of their own, so empty
     * folders are not in the zip. A null listing throws, which zipFileAtPath turns into false.
     */
    @Throws(IOException::class)
    private fun zipSubFolder(
        out: ZipOutputStream, folder: File,
        basePathLength: Int
    ) {
        val BUFFER = 2048
        val fileList = folder.listFiles()
        var origin: BufferedInputStream?
        for (file in fileList) {
            if (file.isDirectory) {
                zipSubFolder(out, file, basePathLength)
            } else {
                val data = ByteArray(BUFFER)
                val unmodifiedFilePath = file.path
                val relativePath = unmodifiedFilePath
                    .substring(basePathLength)
                val fi = FileInputStream(unmodifiedFilePath)
                origin = BufferedInputStream(fi, BUFFER)
                val entry = ZipEntry(relativePath)
                entry.time = file.lastModified() // to keep modification time after unzipping
                out.putNextEntry(entry)
                var count: Int
                // Each input file is closed once its bytes are copied, before the next entry
                // starts.
                origin.use { input ->
                    while (input.read(data, 0, BUFFER).also { count = it } != -1) {
                        out.write(data, 0, count)
                    }
                }
            }
        }
    }

    /**
     * Splits on "/" and drops trailing empty pieces: "a/b/" gives "b", while "" and "/" give an
     * empty string.
     */
    fun getLastPathComponent(filePath: String): String {
        val segments =
            filePath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return if (segments.size == 0) "" else segments[segments.size - 1]
    }

    /**
     * Set in each doWork run and used only by that worker instance.
     */
    var mDriveService: Drive? = null

    companion object {
        /**
         * Both paths are fixed once from Constants when the companion is initialized and are
         * shared by every worker.
         */
        val mLocalDbFile = File(Constants.getBackupsFolder() + Constants.db_file_name)
        val mLocalMediaZipFile = File(Constants.getBaseFolder() + Constants.media_zip_file_name)
        /**
         * Key under which each failure stores its string resource id.
         */
        const val FailureMessage = "FailureMessage"
    }
}
