/*
 * Receives the three privacy labels and the blocked-user count from
 * SettingsAccountPrivacyPresenter.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BaseView

interface SettingsAccountPrivacyView : BaseView {
    fun updatePrivacyTexts(
        showStatus: String,
        showProfilePicture: String,
        lastSeenEnabled: String
    )

    fun updateBlockedUserCount(count: Int)
}
