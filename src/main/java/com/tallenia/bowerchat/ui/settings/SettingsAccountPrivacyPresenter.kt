/*
 * Displays and edits three privacy settings, each stored in authManager as an index into the
 * privacy_options string array. initPrivacyValues turns the stored indices into labels for the
 * view, then counts blocked users on a background coroutine. Each change method opens a
 * single-choice dialog. A new pick is saved locally and shown at once, then sent to the server. If
 * the request throws, the old index is put back and the labels are refreshed.
 */
package com.tallenia.bowerchat.ui.settings

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.service.BlockingHelper
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsAccountPrivacyPresenter(view: SettingsAccountPrivacyView) : BasePresenter<SettingsAccountPrivacyView>(view) {

    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var xmppClient: XmppClient

    /**
     * Every stored privacy value is used as an index into this array, so it must lie between 0 and
     * the array size minus one, or the lookups below throw.
     */
    val privacyOptions: Array<String> = view.getContext().resources.getStringArray(R.array.privacy_options)

    /**
     * Rereads the stored values on each call, so it is called again after every change and every
     * rollback.
     */
    fun initPrivacyValues() {
        val statusText =
            privacyOptions[authManager.privacyShowStatus]
        val profileImageText = privacyOptions[authManager.privacyShowProfilePicture]
        val lastSeenText = privacyOptions[authManager.privacyLastSeenEnabled]

        view.updatePrivacyTexts(
            statusText,
            profileImageText,
            lastSeenText
        )

        // The blocked-user count reaches the view after the labels, because it is loaded by a
        // coroutine on the IO dispatcher.
        GlobalScope.launch(Dispatchers.IO) {
            val blockList = BlockingHelper.getTheOnesIDidBlock()
            view.updateBlockedUserCount(blockList.size)
        }
    }

    fun changeLastSeenSettings() {
        val oldValue =
            authManager.privacyLastSeenEnabled
        // The view must be an Activity; the cast throws for any other implementation.
        val context = view as Activity
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.account_privacy_last_seen)
            .setSingleChoiceItems(
                privacyOptions,
                oldValue
            ) { dialog, which ->
                if (which != oldValue) {
                    // Choosing the option that is already selected skips both the update and the
                    // refresh, but the dialog still closes.
                    updateLastSeenSettings(which)
                    // The labels refresh from the value just saved locally, before the server has
                    // answered.
                    initPrivacyValues()
                }
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()
        dialog.show()
    }

    private fun updateLastSeenSettings(which: Int) {
        // The previous index is kept so a failed request can restore it.
        val oldValue = authManager.privacyLastSeenEnabled
        authManager.privacyLastSeenEnabled = which
        GlobalScope.launch(Dispatchers.IO) {
            try {
                api.setUserInformationShowlastSeenEnabled(which,authManager.token,API_KEY ).execute()
            } catch (e: Exception) {
                // It rolls back only if no later choice has replaced this one. For example, if the
                // user picks 1 and then 2, and the request for 1 fails, the stored 2 differs from
                // 1 and is kept.
                if (authManager.privacyLastSeenEnabled == which) {
                    authManager.privacyLastSeenEnabled = oldValue
                    // The refresh is switched to the main dispatcher.
                    withContext(Dispatchers.Main) { initPrivacyValues() }
                }
            }
        }
    }

    fun changeProfilePhotoSettings() {
        val oldValue =
            authManager.privacyShowProfilePicture
        val context = view as Activity
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.account_privacy_profile_photo)
            .setSingleChoiceItems(
                privacyOptions,
                oldValue
            ) { dialog, which ->
                if (which != oldValue) {
                    // The same save-then-send flow as the last-seen dialog, applied to the profile
                    // picture setting.
                    updateProfilePhotoSettings(which)
                    initPrivacyValues()
                }
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()
        dialog.show()
    }

    private fun updateProfilePhotoSettings(which: Int) {
        val oldValue = authManager.privacyShowProfilePicture
        authManager.privacyShowProfilePicture = which
        GlobalScope.launch(Dispatchers.IO) {
            try {
                api.setUserInformationShowProfilePicture(which,authManager.token,API_KEY ).execute()
            } catch (e: Exception) {
                // The same guard as the last-seen rollback, so a failure cannot overwrite a newer
                // choice.
                if (authManager.privacyShowProfilePicture == which) {
                    authManager.privacyShowProfilePicture = oldValue
                    withContext(Dispatchers.Main) { initPrivacyValues() }
                }
            }
        }
    }

    fun changeStatusSettings() {
        val oldValue =
            authManager.privacyShowStatus
        val context = view as Activity
        val builder = AlertDialog.Builder(context)

        builder.setTitle(R.string.account_privacy_status)
            .setSingleChoiceItems(
                privacyOptions,
                oldValue
            ) { dialog, which ->
                if (which != oldValue) {
                    // The same save-then-send flow, applied to the status setting.
                    updateStatusSettings(which)
                    initPrivacyValues()
                }
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)

        val dialog = builder.create()
        dialog.show()
    }

    private fun updateStatusSettings(which: Int) {
        val oldValue = authManager.privacyShowStatus
        authManager.privacyShowStatus = which
        GlobalScope.launch(Dispatchers.IO) {
            try {
                api.setUserInformationShowStatus(which,authManager.token,API_KEY ).execute()
            } catch (e: Exception) {
                // This rolls back only if the status still holds the value that failed.
                if (authManager.privacyShowStatus == which) {
                    authManager.privacyShowStatus = oldValue
                    withContext(Dispatchers.Main) { initPrivacyValues() }
                }
            }
        }
    }

}
