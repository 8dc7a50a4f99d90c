/*
 * Lets the account settings screen show progress and restart the app.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BaseView

interface SettingsAccountView : BaseView  {
    fun showProgress()
    fun restartApp()
}
