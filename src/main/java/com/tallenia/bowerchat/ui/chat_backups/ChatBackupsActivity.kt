/*
 * Drives the chat backup settings screen. On creation it asks the presenter for the last local and
 * Google Drive backups, the schedule and network labels and the media switch state, and the
 * presenter answers through the view methods here. Taps on the account, schedule, network and
 * backup rows are passed to presenter actions. Google sign-in results come back through
 * onActivityResult, which either loads the Drive backup again or reports a failed connection. The
 * backup button stays disabled with a spinner until the presenter calls hideProgressButton.
 */
package com.tallenia.bowerchat.ui.chat_backups

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity

class ChatBackupsActivity : BaseActivity<ChatBackupsPresenter>(), ChatBackupsView {

    override fun instantiatePresenter() = ChatBackupsPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_backups_activity)

        showTitle(getString(R.string.chat_backups))
        showBackButton()

        // Local and Drive results both write the shared memory size label, so whichever answer
        // arrives later decides what it shows.
        presenter.getLastLocalBackup()
        presenter.getLastGoogleDriveBackup()
        presenter.updateBackupScheduleAndNetworkText()
        presenter.initMediaSwitch()

        // The listener calls back into updateMediaAndMediaSizeText, which sets isChecked to the
        // value it already has, so the listener is not fired again.
        findViewById<Switch>(R.id.media).setOnCheckedChangeListener { _, isChecked ->
            updateMediaAndMediaSizeText(isChecked)

        }
        // The spinner is shown before backupNow starts, and the presenter is expected to call
        // hideProgressButton when the backup ends.
        findViewById<Button>(R.id.chat_backups_backup_now).setOnClickListener {
            showProgressButton()
            presenter.backupNow()
        }

        findViewById<LinearLayout>(R.id.account).setOnClickListener {
            // The email label's current text is passed, so whatever updateEmail last wrote is the
            // account offered for logout.
            presenter.confirmLogout(findViewById<TextView>(R.id.chat_backups_google_account).text)
        }

        findViewById<LinearLayout>(R.id.schedule).setOnClickListener {
            presenter.changeBackupSchedule()
        }

        findViewById<LinearLayout>(R.id.network).setOnClickListener {
            presenter.changeBackupNetwork()
        }
    }

    override fun updateLocalTextsBackupFound(backupStr: String, sizeStr: String) {
        findViewById<TextView>(R.id.chat_backups_local).text = backupStr
        findViewById<TextView>(R.id.chat_backups_memory_size).text = sizeStr
    }

    override fun updateLocalTextsBackupNotFound(backupStr: String) {
        findViewById<TextView>(R.id.chat_backups_local).text = backupStr
    }

    override fun updateEmail(emailStr: String) {
        findViewById<TextView>(R.id.chat_backups_google_account).text = emailStr
    }

    /**
     * Unlike the local case, this also makes the size label visible again after a not-found result
     * has hidden it.
     */
    override fun updateGoogleDriveTextsBackupFound(backupStr: String, sizeStr: String) {
        findViewById<TextView>(R.id.chat_backups_google_drive).text = backupStr
        findViewById<TextView>(R.id.chat_backups_memory_size).text = sizeStr
        findViewById<TextView>(R.id.chat_backups_memory_size).visibility = View.VISIBLE
    }

    override fun updateGoogleDriveTextsBackupNotFound(backupStr: String) {
        findViewById<TextView>(R.id.chat_backups_google_drive).text = backupStr
        findViewById<TextView>(R.id.chat_backups_memory_size).visibility = View.INVISIBLE
    }

    override fun updateBackupScheduleAndNetworkText(backupSchedule: String, network: String) {
        // An empty string leaves the current label as it is instead of clearing it.
        if (backupSchedule.isNotEmpty()) findViewById<TextView>(R.id.chat_backups_google_schedule).text = backupSchedule
        if (network.isNotEmpty()) findViewById<TextView>(R.id.chat_backups_wifi).text = network
    }

    override fun updateMediaAndMediaSizeText(on: Boolean) {
        if (on) {
            findViewById<TextView>(R.id.media_size).visibility = View.VISIBLE
            findViewById<TextView>(R.id.media_size).text = (getString(R.string.chat_backups_media_size, presenter.mediaSizeString))
            findViewById<Switch>(R.id.media).isChecked = true
            // The media choice is stored on the presenter's authManager as well as in the switch.
            presenter.authManager.includesMediaInBackup = true
        } else {
            findViewById<TextView>(R.id.media_size).visibility = View.INVISIBLE
            findViewById<Switch>(R.id.media).isChecked = false
            presenter.authManager.includesMediaInBackup = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result with one of the two sign-in request codes is handled here; other OK
        // results are ignored.
        if (resultCode == Activity.RESULT_OK && (requestCode == presenter.RC_SIGN_IN || requestCode == presenter.MY_ACTIVITYS_AUTH_REQUEST_CODE)) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    presenter.getLastGoogleDriveBackup()
                } else {
                    presenter.googleDriveConnectFailed()
                }
            } catch (e: ApiException) {
                e.printStackTrace()
                presenter.getLastGoogleDriveBackup()
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            presenter.googleDriveConnectFailed()
        }
    }

    fun showProgressButton() {
        findViewById<Button>(R.id.chat_backups_backup_now).showProgress {
            buttonTextRes = R.string.waiting
            progressColor = Color.BLACK
        }
        // Disabling the button keeps it from starting another backup while one is running.
        findViewById<Button>(R.id.chat_backups_backup_now).isEnabled = false
    }

    override fun hideProgressButton() {
        findViewById<Button>(R.id.chat_backups_backup_now).isEnabled = true
        findViewById<Button>(R.id.chat_backups_backup_now).hideProgress(R.string.chat_backups_backup_now)
        // The Drive date spinner is hidden here as well, so it goes away once the backup ends.
        findViewById<ProgressBar>(R.id.google_date_progres).visibility = View.GONE

    }
}
