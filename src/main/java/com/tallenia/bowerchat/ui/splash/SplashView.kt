/*
 * Lists the callbacks SplashPresenter uses to show the intro, request permissions or leave for the
 * next screen.
 */
package com.tallenia.bowerchat.ui.splash

import com.tallenia.bowerchat.base.BaseView

interface SplashView : BaseView {
    fun openAuthActivty()
    fun openConversation()
    fun openFirstRegistraion()
    fun showRequestPermissionDialog()
    fun showFirstOpenView()
    fun forceSetContentView()
    fun openOtpActivty(phoneNumber: String)
    fun openRecoverBackup()
}
