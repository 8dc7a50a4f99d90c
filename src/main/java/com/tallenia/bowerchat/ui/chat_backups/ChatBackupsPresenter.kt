/*
 * Drives the chat backups screen. It shows the date and size of the local database backup and
 * signs the user in to Google through a sign-in intent. It then builds a Drive client limited to
 * the app folder and looks up the database and media zip backups there, showing their date and
 * combined size. A manual backup runs as a one-time BackupWorker whose WorkInfo is observed for
 * success or failure. Scheduled backups are periodic BackupWorker requests tagged
 * "google_drive_backup_schedule", cancelled and enqueued again when the schedule or network
 * preference changes. Preferences live in authManager, and Drive lookups work only after
 * getLastGoogleDriveBackup has set mDriveServiceHelper.
 */
package com.tallenia.bowerchat.ui.chat_backups

import android.Manifest
import android.app.Activity
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.Scopes
import com.google.android.gms.tasks.Task
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.network.ServerSettings
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.ui.chat.adapter.getFileSizeString
import com.tallenia.bowerchat.ui.chat.adapter.getFormattedText
import com.tallenia.bowerchat.utils.BowerFileUtils
import com.tallenia.bowerchat.utils.DriveServiceHelper
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The view is cast to Activity, and in backupNow to ChatBackupsActivity, so it must be an instance
 * of those for dialogs, permissions, sign-in and lifecycle observation to work.
 */
class ChatBackupsPresenter(view: ChatBackupsView) : BasePresenter<ChatBackupsView>(view) {

    /**
     * Injected after construction; reading either lateinit field before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var authManager: AuthManager


    /**
     * Assigned only in getLastGoogleDriveBackup; searchOnGoogleDrive and
     * checkIfUserHasMediaBackupAsWell throw if they run before that.
     */
    lateinit var mDriveServiceHelper: DriveServiceHelper

    /**
     * The hosting Activity's result handling must use these same codes to tell a sign-in result
     * from an auth-consent result.
     */
    val RC_SIGN_IN = 5234
    val MY_ACTIVITYS_AUTH_REQUEST_CODE = 524

    /**
     * The folder string and the file name are joined with no separator added here.
     */
    val mLocalDbFile: File = File(Constants.getBackupsFolder() + Constants.db_file_name)

    /**
     * Computed once when the presenter is built, so it does not follow later changes to the media
     * folder.
     */
    val mediaSizeString = BowerFileUtils.getFolderFileSizeString(File(Constants.getMediaFolder()))


    /**
     * Holds the Drive database backup found by searchOnGoogleDrive;
     * checkIfUserHasMediaBackupAsWell adds the media zip's size to it, so the size shown is the
     * total of both.
     */
    var mGoogleDriveFileHolder: GoogleDriveFileHolder? = null

    /**
     * The same options are used for sign-in and sign-out, so both act on the same Google client
     * configuration.
     */
    val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(view.getContext()?.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()


    /**
     * The block runs only once GET_ACCOUNTS is granted, and the sign-in result comes back to the
     * Activity under RC_SIGN_IN.
     */
    fun connectGoogleDrive(): Any? {
        return (view as Activity).runWithPermissions(Manifest.permission.GET_ACCOUNTS) {
            val signInIntent = GoogleSignIn.getClient(view as Activity, gso).signInIntent
            (view as Activity).startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    /**
     * Uses the file's last-modified time as the backup date; getFormattedText returns a format
     * pattern that String.format then fills with the date.
     */
    fun getLastLocalBackup() {
        if (mLocalDbFile.exists()) {
            val date = Date(mLocalDbFile.lastModified())
            val datePattern = date.getFormattedText(BaseApplication.application?.resources!!)
            val dateString = String.format(datePattern, date)
            val backupText = view!!.getContext()!!.getString(R.string.chat_backups_local, dateString)
            val sizeText = view!!.getContext()!!.getString(R.string.chat_backups_memory_size, mLocalDbFile.getFileSizeString())
            view?.updateLocalTextsBackupFound(backupText, sizeText)
        } else {
            // With no local file, the label is filled with the "never" string and no size text is
            // sent.
            val backupText = view!!.getContext()!!.getString(R.string.chat_backups_local, view?.getContext()?.getString(R.string.never))
            view?.updateLocalTextsBackupNotFound(backupText)
        }
    }

    /**
     * With no signed-in account, no backup runs; the progress button is hidden and sign-in starts
     * instead.
     */
    fun backupNow() {
        if (GoogleSignIn.getLastSignedInAccount(view?.getContext()) == null) {
            view?.hideProgressButton()
            connectGoogleDrive()
        } else {
            val request = OneTimeWorkRequest.Builder(BackupWorker::class.java).build()
            WorkManager.getInstance(view?.getContext()!!).enqueue(request)
            // The observer is bound to the activity's lifecycle and acts only on SUCCEEDED or
            // FAILED, so ENQUEUED and RUNNING updates are ignored.
            WorkManager.getInstance(view?.getContext()!!).getWorkInfoByIdLiveData(request.id)
                    .observe(view as ChatBackupsActivity, Observer {
                        if (it != null && it.state == WorkInfo.State.SUCCEEDED) {
                            view?.hideProgressButton()
                            val msg = view?.getContext()?.getString(R.string.backup_success)

                            showSuccess(msg!!)

                            // After a successful backup, both the local and the Drive labels are
                            // reloaded to show the new date and size.
                            getLastLocalBackup()
                            getLastGoogleDriveBackup()
                        } else if (it != null && it.state == WorkInfo.State.FAILED) {
                            view?.hideProgressButton()
                            // The worker may put a string resource id under "FailureMessage"; if
                            // the key is absent, backup_failed_google_drive is used.
                            val msg = view?.getContext()?.getString(it.outputData.getInt("FailureMessage", R.string.backup_failed_google_drive))

                            showError(msg!!)
                        }
                    })
        }
    }

    /**
     * Builds a Drive client for the last signed-in account, then starts the search chain: database
     * file, then media zip, then the UI update.
     */
    fun getLastGoogleDriveBackup() {
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(view?.getContext())
        if (lastSignedInAccount == null) {
            connectGoogleDrive()
            return
        }


        // The DRIVE_APPFOLDER scope limits the client to the app's own folder, so only backups in
        // that folder can be found.
        val credential =
                GoogleAccountCredential.usingOAuth2(
                        view?.getContext()!!,
                        Collections.singleton(Scopes.DRIVE_APPFOLDER)
                )


        // The email is shown before the Drive search, so it appears even if the search fails.
        lastSignedInAccount.email?.let { view?.updateEmail(it) }

        credential.selectedAccount = lastSignedInAccount.account
        val googleDriveService =
                Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        GsonFactory(),
                        credential
                )
                        .setApplicationName(Constants.APPLICATION_NAME).setRootUrl(ServerSettings.url(Drive.DEFAULT_ROOT_URL))
                        .build()
        // Must be assigned before searchOnGoogleDrive, which reads this field.
        mDriveServiceHelper = DriveServiceHelper(googleDriveService)

        searchOnGoogleDrive()

    }

    /**
     * The lambda parameter shadows the field of the same name, so the found holder is copied into
     * the field through this.
     */
    private fun searchOnGoogleDrive() {
        mDriveServiceHelper.searchFile(mLocalDbFile.name, DriveServiceHelper.TYPE_DB)
                .addOnSuccessListener { mGoogleDriveFileHolder: GoogleDriveFileHolder? ->
                    if (mGoogleDriveFileHolder == null) {
                        // A null result means there is no database backup on Drive; the media zip
                        // is then not searched for at all.
                        val lastBackupLabel = view?.getContext()?.getString(R.string.never)
                        updateGoogleDriveTextsBackupNotFound(lastBackupLabel!!)
                    } else {
                        this.mGoogleDriveFileHolder = mGoogleDriveFileHolder
                        checkIfUserHasMediaBackupAsWell()
                    }

                }
                .addOnFailureListener { it ->
                    when (it) {
                        is UserRecoverableAuthIOException -> {
                            (view as Activity).startActivityForResult(it.getIntent(), MY_ACTIVITYS_AUTH_REQUEST_CODE)
                        }
                        else -> {
                            // A UserRecoverableAuthIOException opens the consent screen under
                            // MY_ACTIVITYS_AUTH_REQUEST_CODE; any other failure shows "never" like
                            // a missing backup.
                            val lastBackupLabel = view?.getContext()?.getString(R.string.never)
                            updateGoogleDriveTextsBackupNotFound(lastBackupLabel!!)
                        }
                    }
                }

    }

    /**
     * Fills the Drive label with the given text, such as "never" or "unknown".
     */
    private fun updateGoogleDriveTextsBackupNotFound(lastBackupLabel: String) {
        val text = view!!.getContext()!!.getString(R.string.chat_backups_google_drive, lastBackupLabel)
        view?.updateGoogleDriveTextsBackupNotFound(text)
    }


    /**
     * Example: a 2 MB database backup and a 30 MB media zip give a total of 32 MB in the holder;
     * if the zip is missing or the search fails, only the database size is shown.
     */
    private fun checkIfUserHasMediaBackupAsWell(): Task<GoogleDriveFileHolder> {
        return mDriveServiceHelper.searchFile(Constants.media_zip_file_name, DriveServiceHelper.TYPE_ZIP)
                .addOnSuccessListener { mGoogleMediaBackupDriveFileHolder: GoogleDriveFileHolder? ->
                    if (mGoogleMediaBackupDriveFileHolder != null) {
                        mGoogleDriveFileHolder!!.size += mGoogleMediaBackupDriveFileHolder.size
                    }
                    updateUiWithFoundedGoogleDriveBackups()
                }
                .addOnFailureListener {
                    updateUiWithFoundedGoogleDriveBackups()
                }
    }

    private fun updateUiWithFoundedGoogleDriveBackups() {
        // modifiedTime.value is milliseconds since the epoch, which is the unit Date expects.
        val date = Date(mGoogleDriveFileHolder!!.modifiedTime.value)
        val datePattern = date.getFormattedText(BaseApplication.application?.resources!!)
        val dateString = String.format(datePattern, date)
        val backupText = view!!.getContext()!!.getString(R.string.chat_backups_google_drive, dateString)
        val sizeText = view!!.getContext()!!.getString(R.string.chat_backups_memory_size, mGoogleDriveFileHolder!!.fileSizeString)
        view?.updateGoogleDriveTextsBackupFound(backupText, sizeText)
    }

    /**
     * An empty email, or one equal to the "pick account" prompt, means no account is shown, so
     * sign-in starts instead of the logout dialog.
     */
    fun confirmLogout(email: CharSequence?) {

        if (email == null || email.isEmpty() || view?.getContext()?.getString(R.string.chat_backups_google_account_pick) == email.toString()) {
            connectGoogleDrive()
            return
        }

        MaterialStyledDialog.Builder(view?.getContext())
                .setTitle("")
                .setDescription(view!!.getContext()!!.getString(R.string.chat_backups_google_logout_confirm, email))
                .setIcon(R.drawable.ic_google_drive)
                .setPositiveText(view?.getContext()?.getString(R.string.chat_backups_google_logout_confirm_positive))
                .setNegativeText(view?.getContext()?.getString(R.string.chat_backups_google_logout_confirm_negative))
                .withIconAnimation(false)
                .onPositive { dialog, _ ->
                    GoogleSignIn.getClient((view as Activity), gso).signOut()
                    // After sign-out the email is cleared, the Drive label becomes "unknown", and
                    // sign-in opens again right away.
                    view?.updateEmail("")
                    val lastBackupLabel = view?.getContext()?.getString(R.string.unknown)
                    updateGoogleDriveTextsBackupNotFound(lastBackupLabel!!)
                    connectGoogleDrive()
                }
                .show()
    }

    /**
     * Network index 0 is wifi-only and 1 is any network; the stored schedule value is used
     * directly as the index into the schedule array, so it must lie within that array.
     */
    fun updateBackupScheduleAndNetworkText() {
        val backupScheduleOptions = view!!.getContext().resources.getStringArray(R.array.google_drive_backup_schedule)
        val backupNetworkOptions = view!!.getContext().resources.getStringArray(R.array.google_drive_backup_over)

        var networkString = backupNetworkOptions[1]
        if (authManager.googleDriveBackupWifiOnly)
            networkString = backupNetworkOptions[0]
        view?.updateBackupScheduleAndNetworkText(backupScheduleOptions[authManager.googleDriveBackupSchedule], networkString)
    }

    /**
     * The choice is saved as soon as it is tapped; the network text is passed as an empty string
     * because only the schedule changed.
     */
    fun changeBackupSchedule() {
        val items = view!!.getContext().resources.getStringArray(R.array.google_drive_backup_schedule)
        val checked = authManager.googleDriveBackupSchedule
        AlertDialog.Builder(view as Activity)
                .setTitle(R.string.chat_backups_google_schedule)
                .setSingleChoiceItems(items, checked) { dialog, which ->
                    authManager.googleDriveBackupSchedule = which
                    view?.updateBackupScheduleAndNetworkText(items[which], "")
                    // Reschedules only when the choice differs, so picking the current option
                    // leaves the queued work as it is.
                    if (which != checked) {
                        reScheduleWorkers()
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel, null)
                .create().show()
    }

    /**
     * Runs on the IO dispatcher and is not awaited. Cancelling by tag first means the previous
     * periodic schedule is removed before a new one is enqueued.
     */
    private fun reScheduleWorkers(): Job = GlobalScope.launch(Dispatchers.IO) {
        WorkManager.getInstance(view?.getContext()!!).cancelAllWorkByTag("google_drive_backup_schedule")

        var neededNetwork = NetworkType.CONNECTED
        if (authManager.googleDriveBackupWifiOnly)
            // With wifi-only set, work waits for an unmetered network; otherwise any connection is
            // enough.
            neededNetwork = NetworkType.UNMETERED
        val constraints = Constraints.Builder().setRequiredNetworkType(neededNetwork).build()
        // Values 0 and 1 enqueue nothing, 3 repeats every 7 days, 4 every 30 days, and every other
        // value, such as 2, repeats daily.
        when (authManager.googleDriveBackupSchedule) {
            1, 0 -> {// no periodic backup

            }
            3 -> {//every week
                val request = PeriodicWorkRequestBuilder<BackupWorker>(7L, TimeUnit.DAYS).setConstraints(constraints).addTag("google_drive_backup_schedule").build()
                WorkManager.getInstance(view?.getContext()!!).enqueue(request)

            }
            4 -> {//every month
                val request = PeriodicWorkRequestBuilder<BackupWorker>(30L, TimeUnit.DAYS).setConstraints(constraints).addTag("google_drive_backup_schedule").build()
                WorkManager.getInstance(view?.getContext()!!).enqueue(request)

            }
            else -> {
                val request = PeriodicWorkRequestBuilder<BackupWorker>(1L, TimeUnit.DAYS).setConstraints(constraints).addTag("google_drive_backup_schedule").build()
                WorkManager.getInstance(view?.getContext()!!).enqueue(request)
            }
        }
    }

    /**
     * Maps wifi-only to index 0. Example: if wifi-only is on (0) and 1 is picked, the flag becomes
     * false and the workers are rescheduled with CONNECTED.
     */
    fun changeBackupNetwork() {
        val items = view!!.getContext().resources.getStringArray(R.array.google_drive_backup_over)
        val checked = if (authManager.googleDriveBackupWifiOnly) {
            0;
        } else {
            1;
        }
        AlertDialog.Builder(view as Activity)
                .setTitle(R.string.chat_backups_wifi)
                .setSingleChoiceItems(items, checked) { dialog, which ->
                    authManager.googleDriveBackupWifiOnly = which == 0
                    view?.updateBackupScheduleAndNetworkText("", items[which])
                    if (checked != which) {
                        reScheduleWorkers()
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel, null)
                .create().show()

    }

    /**
     * Passes the stored include-media flag to the view.
     */
    fun initMediaSwitch() {
        if (authManager.includesMediaInBackup) {
            view?.updateMediaAndMediaSizeText(true)
        } else {
            view?.updateMediaAndMediaSizeText(false)
        }
    }

    /**
     * Resets the Drive label to "unknown" and sets the email text to the pick-account prompt,
     * which confirmLogout treats as no account signed in.
     */
    fun googleDriveConnectFailed() {
        val lastBackupLabel = view?.getContext()?.getString(R.string.unknown)
        updateGoogleDriveTextsBackupNotFound(lastBackupLabel!!)
        val message = view?.getContext()?.getString(R.string.chat_backups_google_permission_not_allowed)
        view?.showError(message!!)
        view?.hideProgressButton()
        val email = view?.getContext()?.getString(R.string.chat_backups_google_account_pick)
        view?.updateEmail(email!!)
    }

    /**
     * Used by the backupNow observer to forward success and failure messages to the view.
     */
    fun showSuccess(msg: String) {
        view?.showSuccess(msg)
    }
    fun showError(msg: String) {
        view?.showError(msg)
    }

}
