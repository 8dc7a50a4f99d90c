/*
 * Lets the user restore chat history from a local database file or from Google Drive, or skip the
 * restore, before continuing to profile registration. The presenter drives the flow and reports
 * back through the view methods here, which switch the searching, found and not-found panels and
 * the restore button's progress state. Restore closes the database after a two-second delay, then
 * picks the local or the Drive path. Google sign-in results arrive in onActivityResult and are
 * passed to the presenter. Every exit path ends in goToFirstRegisterProfileActivity.
 */
package com.tallenia.bowerchat.ui.chat_backups

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfileActivity
import kotlinx.android.synthetic.main.recover_chat_backups_activity.*

class RecoverChatBackupsActivity : BaseActivity<RecoverChatBackupsPresenter>(), RecoverChatBackupsView {

    // Hands this activity to the presenter as its view, so its callbacks (showFound,
    // hideProgressButton and the others) land here.
    override fun instantiatePresenter(): RecoverChatBackupsPresenter {
        return RecoverChatBackupsPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recover_chat_backups_activity)

        // The backup search starts before the buttons are wired, and its outcome arrives later
        // through showFound or showNotFound.
        presenter.startLocalBackupCycle()

        continu.setOnClickListener {
            presenter.moveToNextScreen()
        }

        restore.setOnClickListener {
            // The button is disabled here, so taps during the delay cannot schedule a second
            // restore.
            showProgressButton()

            Handler().postDelayed({
                // The open database is closed before either restore path runs; the !! throws if
                // getInstance returns null.
                BowerDatabase.getInstance(this)!!.close()

                // The local backup is used only if the file exists and is over 1024 bytes; a
                // missing file or one of 1024 bytes or less falls back to Google Drive.
                if (presenter.getMLocalDbFile().exists() && presenter.getMLocalDbFile().length() > 1024) {
                    presenter.recoverFromLocal()
                } else {
                    presenter.recoverFromGoogleDrive()
                }
            }, 2000)
        }

        skip.setOnClickListener {
            // Skipping needs confirmation: only the positive button moves on, and cancel just
            // dismisses the dialog.
            MaterialStyledDialog.Builder(this)
                .setTitle("")
                .setDescription(getString(R.string.recover_chat_backups_found_restore_warning))
                .setIcon(R.drawable.ic_warning).withIconAnimation(false)
                .setPositiveText(getString(R.string.skip_restore))
                .setNegativeText(getString(R.string.cancel))
                .onPositive { _, _ ->
                    presenter.moveToNextScreen()
                }
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful sign-in or authorization results are handled; a cancelled result with
        // any request code skips straight to the next screen.
        if (resultCode == Activity.RESULT_OK && (requestCode == presenter.RC_SIGN_IN || requestCode == presenter.MY_ACTIVITYS_AUTH_REQUEST_CODE)) {
            val getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data)

            try {
                val account = getAccountTask.getResult(ApiException::class.java)

                presenter.connectDrive(account)
            } catch (e: ApiException) {
                // A failed sign-in sends the presenter back into the Drive backup cycle.
                presenter.startGoogleDriveBackupCycle()
                e.printStackTrace()
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            presenter.moveToNextScreen()
        }
    }

    override fun goToFirstRegisterProfileActivity() {
        startActivity(Intent(this, FirstRegisterProfileActivity::class.java))
        // finish removes this screen, so Back from profile registration does not return here.
        finish()
    }

    fun showProgressButton() {
        restore.showProgress {
            buttonTextRes = (R.string.waiting)
            progressColor = Color.BLACK
        }

        restore.isEnabled = (false)
    }

    override fun hideProgressButton() {
        restore.isEnabled = (true)
        // Puts back the restore label that showProgressButton replaced with the waiting text.
        restore.hideProgress(R.string.restore)
    }

    override fun hideSearching() {
        backup_search.visibility = View.GONE
    }

    override fun hideNotFound() {
        backup_not_found.visibility = View.GONE
    }

    override fun showNotFound() {
        backup_not_found.visibility = View.VISIBLE
    }

    override fun hideFound() {
        backup_found.visibility = View.GONE
    }

    // The three strings are shown exactly as passed, so the presenter formats them.
    override fun showFound(expStr: String, timeStr: String, sizeStr: String) {
        backup_found.visibility = View.VISIBLE
        backup_found_exp.text = expStr
        backup_found_time.text = timeStr
        backup_found_size.text = sizeStr
    }
}
