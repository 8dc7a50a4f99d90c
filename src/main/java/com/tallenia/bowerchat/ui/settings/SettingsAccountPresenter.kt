/*
 * Confirms and carries out account deletion for the account screen. After the user accepts the
 * dialog, the server is asked to delete the user, then the XMPP account is removed, stored
 * credentials are cleared and the view restarts the app. The injected api, authManager and
 * xmppClient must be set before confirmDeleteAccount is used, because reading an unset lateinit
 * property throws.
 */
package com.tallenia.bowerchat.ui.settings

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsAccountPresenter(view: SettingsAccountView) : BasePresenter<SettingsAccountView>(view) {
    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var xmppClient: XmppClient

    fun confirmDeleteAccount() {
        MaterialStyledDialog.Builder(view.getContext())
            .setTitle("")
            .setDescription(view.getContext().getString(R.string.account_delete_confirm))
            .setIcon(R.drawable.ic_warning)
            .withIconAnimation(false)
            .setPositiveText(view.getContext().getString(R.string.account_delete))
            .setNegativeText(view.getContext().getString(R.string.cancel))
            .onPositive { d: MaterialDialog?, w: DialogAction? -> deleteXMPPAccount() }
            .show()
    }

    fun deleteXMPPAccount() {
        view.showProgress()
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so the request and
        // the delay stay off the main thread.
        GlobalScope.launch {
            val response = try {
                api.userDelete(
                    authManager.token,
                    API_KEY
                ).execute()
            } catch (e: IOException) {
                null
            }
            // A thrown IOException or a non-success status ends the coroutine here, before the
            // XMPP account or any local data is touched.
            if (response == null || !response.isSuccessful) return@launch
            xmppClient.deleteAccount()

            // Wait two seconds, then forget the user and token so that the restarted app opens the intro
            delay(2000)
            authManager.clearEverything()
            view.restartApp()
        }
    }
}
