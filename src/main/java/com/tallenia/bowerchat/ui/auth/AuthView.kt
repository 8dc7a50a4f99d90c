/*
 * Callbacks AuthPresenter uses to drive the button's progress state and report the SMS response.
 */
package com.tallenia.bowerchat.ui.auth

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.SmsVerification

interface AuthView : BaseView {

    fun showProgressButton()

    fun hideProgressButton()

    fun onSmsResponse(data: SmsVerification)

}
