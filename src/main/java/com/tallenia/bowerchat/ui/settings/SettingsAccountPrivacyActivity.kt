/*
 * Shows the privacy settings screen with the current values for last seen, profile photo, status
 * and the blocked user count. Taps on the first three rows go to presenter methods, while the
 * blocked users row opens its own screen. The presenter fills in the values through
 * updatePrivacyTexts and updateBlockedUserCount.
 */
package com.tallenia.bowerchat.ui.settings

import android.os.Bundle
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.ui.blocked_users.BlockedUsersActivity

class SettingsAccountPrivacyActivity :
    BaseActivity<SettingsAccountPrivacyPresenter>(), SettingsAccountPrivacyView {
    override fun instantiatePresenter(): SettingsAccountPrivacyPresenter {
        return SettingsAccountPrivacyPresenter(
            this
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_account_privacy_activity)
        showTitle(getString(R.string.account_privacy))
        showBackButton()

        findViewById<LinearLayout>(R.id.last_seen).setOnClickListener { v: View? ->
            presenter.changeLastSeenSettings()
        }

        findViewById<LinearLayout>(R.id.profile_photo).setOnClickListener { v: View? ->
            presenter.changeProfilePhotoSettings()
        }

        findViewById<LinearLayout>(R.id.status).setOnClickListener { v: View? ->
            presenter.changeStatusSettings()
        }

        findViewById<LinearLayout>(R.id.blocked_users).setOnClickListener {
            startActivity(
                Intent(
                    this@SettingsAccountPrivacyActivity,
                    BlockedUsersActivity::class.java
                )
            )
        }

    }

    override fun onResume() {
        super.onResume()
        // The values are reloaded on every resume, so they refresh each time the screen comes back
        // to the foreground, for example after leaving the blocked users screen.
        presenter.initPrivacyValues()
    }

    /**
     * This sets the views directly, so callers must be on the main thread, and each string goes to
     * its row by name, not by parameter order.
     */
    override fun updatePrivacyTexts(showStatus: String, showProfilePicture: String, lastSeenEnabled: String) {
        findViewById<TextView>(R.id.last_seen_val).text =
            lastSeenEnabled
        findViewById<TextView>(R.id.profile_photo_val).text =
            showProfilePicture
        findViewById<TextView>(R.id.status_val).text = showStatus
    }

    override fun updateBlockedUserCount(count: Int) {
        // The update is posted to the UI thread, so the count may be delivered from a background
        // thread.
        runOnUiThread { findViewById<TextView>(R.id.blocked_users_val).text = count.toString() }
    }
}
