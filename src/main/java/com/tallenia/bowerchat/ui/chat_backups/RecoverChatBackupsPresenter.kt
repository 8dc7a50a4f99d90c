/*
 * Finds a chat database backup and restores it. It checks the local backups folder first and falls
 * back to Google sign-in and a Drive search. connectDrive builds the Drive client from a signed-in
 * account, stores the helper and the found database file, and adds the size of any media zip
 * before updating the view. recoverFromGoogleDrive reads both lateinit fields, so it needs a
 * successful connectDrive search first. Every successful restore, and any refusal of the accounts
 * permission, ends in moveToNextScreen.
 */
package com.tallenia.bowerchat.ui.chat_backups

import android.Manifest
import android.app.Activity
import android.os.Handler
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.network.ServerSettings
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.ui.chat.adapter.getFileSizeString
import com.tallenia.bowerchat.ui.chat.adapter.getFormattedText
import com.tallenia.bowerchat.utils.DriveServiceHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Collections
import java.util.Date
import javax.inject.Inject

class RecoverChatBackupsPresenter(view: RecoverChatBackupsView) : BasePresenter<RecoverChatBackupsView>(view) {
    /**
     * The path is plain string concatenation, so the backups folder string must end with a
     * separator.
     */
    private val mLocalDbFile: File = File(Constants.getBackupsFolder() + Constants.db_file_name)
    /**
     * Passed with the sign-in intent so that its activity result can be matched.
     */
    val RC_SIGN_IN = 5234
    /**
     * Passed with the consent intent carried by UserRecoverableAuthIOException, so that the retry
     * result can be matched.
     */
    val MY_ACTIVITYS_AUTH_REQUEST_CODE = 524

    /**
     * Set only in connectDrive; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mDriveServiceHelper: DriveServiceHelper
    /**
     * Holds the database file found on Drive; its size may grow to include the media zip.
     */
    lateinit var mGoogleDriveFileHolder: GoogleDriveFileHolder

    @Inject
    lateinit var authManager: AuthManager

    /**
     * A rationale case or a permanent denial both skip recovery and go straight to the next
     * screen.
     */
    val quickPermissionsOption = QuickPermissionsOptions(
            handleRationale = false,
            rationaleMethod = { moveToNextScreen() },
            permanentDeniedMethod = { moveToNextScreen() }
    )

    fun getMLocalDbFile(): File {
        return mLocalDbFile
    }

    /**
     * The block runs only once GET_ACCOUNTS is granted; the return value is whatever
     * runWithPermissions returns.
     */
    fun startLocalBackupCycle(): Any? {
        return (view as Activity).runWithPermissions(Manifest.permission.GET_ACCOUNTS, options = quickPermissionsOption) {
            // Files of 1024 bytes or less don't count as a backup, so a 512-byte file falls
            // through to the Drive search.
            if (mLocalDbFile.exists() && mLocalDbFile.length() > 1024) {
                val date = Date(mLocalDbFile.lastModified())
                // The formatted text is then used as a format string, with the date as its
                // argument.
                val dateString = date.getFormattedText(BaseApplication.application!!.resources)
                view.hideSearching()
                view.hideNotFound()
                view.showFound(
                        expStr = view.getContext().getString(R.string.recover_chat_backups_found_l_exp),
                        timeStr = view.getContext().getString(R.string.chat_backups_local, String.format(dateString, date)),
                        sizeStr = view.getContext().getString(R.string.chat_backups_memory_size, mLocalDbFile.parentFile.parentFile.getFileSizeString())
                )
            } else {
                startGoogleDriveBackupCycle()
            }
        }
    }

    fun startGoogleDriveBackupCycle(): Any? {
        return (view as Activity).runWithPermissions(Manifest.permission.GET_ACCOUNTS, options = quickPermissionsOption) {
            // Requests an ID token for the web client id plus the email address.
            val mGoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(view.getContext().getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build()
            val client = GoogleSignIn.getClient(view as Activity, mGoogleSignInOptions)
            (view as Activity).startActivityForResult(client.signInIntent, RC_SIGN_IN)
        }
    }

    fun connectDrive(account: GoogleSignInAccount?) {
        // The DRIVE_APPDATA scope limits access to the app's own data folder on Drive.
        val credential = GoogleAccountCredential.usingOAuth2(view.getContext(), Collections.singleton(DriveScopes.DRIVE_APPDATA));
        // The !! throws NullPointerException if no account is passed.
        credential.selectedAccount = account!!.account
        val googleDriveService =
                Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        GsonFactory(),
                        credential)
                        .setApplicationName(Constants.APPLICATION_NAME).setRootUrl(ServerSettings.url(Drive.DEFAULT_ROOT_URL))
                        .build()
        mDriveServiceHelper = DriveServiceHelper(googleDriveService)

        // A null holder means that no database backup exists on Drive.
        mDriveServiceHelper.searchFile(fileName = Constants.db_file_name, mimeType = DriveServiceHelper.TYPE_DB)
                .addOnSuccessListener { googleDriveFileHolder: GoogleDriveFileHolder? ->
                    if (googleDriveFileHolder != null) {
                        mGoogleDriveFileHolder = googleDriveFileHolder
                        checkIfUserHasMediaBackupAsWell()
                    } else {
                        triggerNotFoundUi()
                    }
                }
                .addOnFailureListener { exception: Exception ->
                    val neededRequestCode = if (exception is UserRecoverableAuthIOException) {
                        MY_ACTIVITYS_AUTH_REQUEST_CODE
                    } else null
                    if (neededRequestCode != null) {
                        (view as Activity).startActivityForResult((exception as UserRecoverableAuthIOException).intent, neededRequestCode)
                    } else {
                        triggerNotFoundUi()
                    }
                }
    }

    private fun checkIfUserHasMediaBackupAsWell() {
        mDriveServiceHelper.searchFile(fileName = Constants.media_zip_file_name, mimeType = DriveServiceHelper.TYPE_ZIP)
                .addOnSuccessListener { googleDriveFileHolder: GoogleDriveFileHolder? ->
                    if (googleDriveFileHolder != null) {
                        // The zip size is added into the database holder, so 3 MB plus 10 MB shows
                        // as 13 MB.
                        mGoogleDriveFileHolder.size += googleDriveFileHolder.size
                    }
                    // The database backup is still shown whether or not a media zip exists.
                    updateUiWithFoundedGoogleDriveBackups()
                }
                .addOnFailureListener { exception: Exception ->
                    //we just ignore it here
                    updateUiWithFoundedGoogleDriveBackups()
                }

    }

    private fun updateUiWithFoundedGoogleDriveBackups() {
        // modifiedTime.value is epoch milliseconds, which matches what the Date constructor
        // expects.
        val lastBackupDate = Date(mGoogleDriveFileHolder.modifiedTime.value)
        val dateString = lastBackupDate.getFormattedText(BaseApplication.application!!.resources)
        view.hideSearching()
        view.hideNotFound()
        view.showFound(
                expStr = view.getContext().getString(R.string.recover_chat_backups_found_exp),
                timeStr = view.getContext().getString(R.string.chat_backups_google_drive, String.format(dateString, lastBackupDate)),
                sizeStr = view.getContext().getString(R.string.chat_backups_memory_size, mGoogleDriveFileHolder.fileSizeString)
        )
    }

    fun triggerNotFoundUi() {
        view.hideSearching()
        view.hideFound()
        view.showNotFound()
    }

    fun recoverFromLocal() {
        try {
            // The restore target is the app's own database file, which gets overwritten.
            val data = File(view.getContext().getDatabasePath(Constants.db_file_name).absolutePath)
            // The channel transfer copies the whole source, and use closes both channels even when
            // the copy throws.
            FileInputStream(mLocalDbFile).channel.use { src ->
            FileOutputStream(data).channel.use { dst ->
            dst.transferFrom(src, 0, src.size())
            }
            }

            showSuccessAndMoveToNextScreen(view.getContext().getString(R.string.recover_success))
        } catch (e: Exception) {
            e.printStackTrace()
            showError(view.getContext().getString(R.string.recover_failed))
        } finally {
            // The progress button is hidden whether the copy succeeded or failed.
            view.hideProgressButton()
        }
    }

    fun recoverFromGoogleDrive() {
        val localPath = File(view.getContext().getDatabasePath(Constants.db_file_name).absolutePath)
        // Overwrites the local database with the Drive file found earlier by connectDrive.
        mDriveServiceHelper.downloadFile(localPath, mGoogleDriveFileHolder.id)
                .addOnSuccessListener {
                    //we might also need to download media files (zip)
                    val mediaRetrieveWorker = OneTimeWorkRequestBuilder<RetrieveBackedupMediaWorker>().build()
                    WorkManager.getInstance(view.getContext()).enqueue(mediaRetrieveWorker)

                    view.hideProgressButton()
                    showSuccessAndMoveToNextScreen(view.getContext().getString(R.string.recover_success))
                }
                .addOnFailureListener {
                    view.hideProgressButton()
                    showError(view.getContext().getString(R.string.recover_failed))
                }
    }

    fun showSuccess(msg: String) {
        view.showSuccess(msg)
    }

    fun showError(msg: String) {
        view.showError(msg)
    }

    fun showSuccessAndMoveToNextScreen(msg: String) {
        showSuccess(msg)
        // The next screen opens 2000 ms after the message, on the looper of the calling thread.
        Handler().postDelayed({ moveToNextScreen() }, 2000)
    }

    fun moveToNextScreen() {
        // Runs on permission denial and after every successful restore.
        authManager.recoverBackupShown()
        view.goToFirstRegisterProfileActivity()
    }
}
