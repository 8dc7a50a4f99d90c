/*
 * Shows the account settings screen, where one row opens the privacy screen and another hands
 * account deletion to the presenter. The presenter calls back into showProgress when deletion
 * starts, and into restartApp once the server has accepted it, which relaunches the splash screen
 * and ends the process.
 */
package com.tallenia.bowerchat.ui.settings

import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.ui.splash.SplashActivity

class SettingsAccountActivity : BaseActivity<SettingsAccountPresenter>(), SettingsAccountView {
    override fun instantiatePresenter(): SettingsAccountPresenter {
        return SettingsAccountPresenter(
            this
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_account_activity)
        showTitle(getString(R.string.account))
        showBackButton()

        findViewById<LinearLayout>(R.id.user_privacy).setOnClickListener {
            startActivity(
                Intent(
                    this@SettingsAccountActivity,
                    SettingsAccountPrivacyActivity::class.java
                )
            )
        }

        // This only opens the confirmation dialog, and deletion itself starts from that dialog's
        // positive button.
        findViewById<LinearLayout>(R.id.delete_account).setOnClickListener { v: View? -> presenter.confirmDeleteAccount() }

    }

    override fun showProgress() {
        // Nothing in this class hides it again. It stays up until restartApp ends the process, and
        // also after a failed delete.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun restartApp() {
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
        // The process exits right after the splash is requested, so nothing held in memory for the
        // deleted account carries over into the relaunched app.
        Runtime.getRuntime().exit(0)
    }
}
