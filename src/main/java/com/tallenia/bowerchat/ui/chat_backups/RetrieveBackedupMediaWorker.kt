/*
 * Restores backed-up media from the user's Google Drive app data folder into the app's base
 * folder. doWork checks connectivity, builds a Drive client for the last signed-in Google account,
 * finds the media zip by name and MIME type, downloads it into the base folder, extracts it with
 * unzip, then deletes the downloaded zip. These steps must run in this order: extraction reads the
 * downloaded file, and deletion comes last. Every failure ends the work early, returning a string
 * resource id under the FailureMessage key.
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
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.ServerSettings
import com.tallenia.bowerchat.utils.DriveServiceHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.zip.ZipInputStream

class RetrieveBackedupMediaWorker(appContext: Context, workerParams: WorkerParameters) :
	Worker(appContext, workerParams) {

	companion object {
		const val FailureMessage = "FailureMessage"
		/**
		 * This is the same path that doWork downloads to, so the cleanup step deletes the freshly
		 * downloaded zip.
		 */
		val mLocalMediaZipFile = File(Constants.getBaseFolder() + Constants.media_zip_file_name)
	}

	var mDriveService: Drive? = null

	override fun doWork(): Result {
		val connectivityManager =
			applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val activeNetworkInfo = connectivityManager.activeNetworkInfo
		// With no active network, the work fails before any Drive request is made.
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting) {
			return Result.failure(workDataOf(FailureMessage to R.string.generic_error))
		}

		// Google Drive Backup.
		val mGoogleAccount = GoogleSignIn.getLastSignedInAccount(applicationContext)
		if (mGoogleAccount == null) {
			return Result.failure(
				workDataOf(
					FailureMessage to R.string.backup_failed_google_drive_account_not_found
				)
			)
		}

		// Use the authenticated account to sign in to the Drive service.
		val credential = GoogleAccountCredential.usingOAuth2(
			applicationContext, Collections.singleton(
				"https://www.googleapis.com/auth/drive.appdata"
			)
		)
		credential.selectedAccount = mGoogleAccount.account
		mDriveService = Drive.Builder(
			AndroidHttp.newCompatibleTransport(),
			GsonFactory(),
			credential
		)
			.setApplicationName(Constants.APPLICATION_NAME).setRootUrl(ServerSettings.url(Drive.DEFAULT_ROOT_URL))
			.build()

		if (mDriveService == null) {
			return Result.failure(workDataOf(FailureMessage to R.string.backup_failed_google_drive))
		}
		var zipFileId: String? = null
		try {
			// Look up the media zip in the app data folder.
			val result = mDriveService!!.files().list()
				.setQ(
					"name = '" + Constants.media_zip_file_name + "' " +
							"and mimeType ='" + DriveServiceHelper.TYPE_ZIP + "'"
				)
				.setSpaces("appDataFolder")
				.setFields("files(id, name,size,createdTime,modifiedTime,starred)")
				.execute()
			// If several files match, the last one listed wins; if none match, zipFileId stays
			// null and the check below fails the work.
			for (type in result.files) {
				zipFileId = type.id
			}
		} catch (e: Exception) {
			return Result.failure(workDataOf(FailureMessage to R.string.backup_failed_google_drive))
		}
		if (zipFileId.isNullOrEmpty()) {
			return Result.failure(workDataOf(FailureMessage to R.string.backup_failed_google_drive))
		} else {
			var outputStream: FileOutputStream
			// Download app backup.
			val outputZipFilePath = Constants.getBaseFolder() + Constants.media_zip_file_name
			try {
				outputStream = FileOutputStream(outputZipFilePath)
				// use closes the output stream even if the download throws; the catch then turns
				// the exception into a failure result.
				outputStream.use { mDriveService!!.files()[zipFileId].executeMediaAndDownloadTo(it) }
			} catch (e: Exception) {
				return Result.failure(workDataOf(FailureMessage to R.string.backup_failed_google_drive))
			}
			try {
				// Extracts into the same folder that holds the zip, so existing files whose names
				// match an entry are overwritten.
				unzip(outputZipFilePath, Constants.getBaseFolder())
			} catch (e: Exception) {
				return Result.failure(workDataOf(FailureMessage to R.string.backup_failed_google_drive))
			}
			// Delete downloaded media zip.
			try {
				// A failed delete is ignored, and the work still reports success because the media
				// is already restored.
				if (mLocalMediaZipFile.exists()) {
					mLocalMediaZipFile.delete()
				}
			} catch (e: Exception) {
				// Don't care.
			}
		}
		return Result.success()
	}

	/**
	 * Reads the entries one after another and copies each entry's bytes into a file under destDir,
	 * using a 1024-byte buffer.
	 */
	private fun unzip(zipFilePath: String, destDir: String) {
		val dir = File(destDir)
		// create output directory if it doesn't exist
		if (!dir.exists()) dir.mkdirs()
		val fis: FileInputStream
		var zis: ZipInputStream? = null
		//buffer for read and write data to file
		val buffer = ByteArray(1024)
		try {
			fis = FileInputStream(zipFilePath)
			zis = ZipInputStream(fis)
			var ze = zis.nextEntry
			while (ze != null) {
				val fileName = ze.name
				val newFile = File(destDir + File.separator + fileName)
				// Skip entries that would be written outside destDir.
				if (!newFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
					zis.closeEntry()
					ze = zis.nextEntry
					continue
				}
				// Creates parent folders for entries nested in subdirectories.
				File(newFile.parent).mkdirs()
				FileOutputStream(newFile).use { fos ->
					var len: Int
					// read returns -1 at the end of the current entry, which ends the copy for
					// that file.
					while (zis.read(buffer).also { len = it } > 0) {
						fos.write(buffer, 0, len)
					}
				}
				zis.closeEntry()
				ze = zis.nextEntry
			}
			zis.closeEntry()
			zis.close()
			fis.close()
		} catch (e: IOException) {
			e.printStackTrace()
			// The exception is rethrown so that doWork's catch reports failure; finally still
			// closes zis, which also closes fis.
			throw e
		} finally {
			zis?.close()
		}
	}
}
