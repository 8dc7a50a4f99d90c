/*
 * Callbacks the presenter uses to drive the code screen: progress display, a verified code and an
 * accepted resend.
 */
package com.tallenia.bowerchat.ui.otp

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.OtpVerification
import com.tallenia.bowerchat.model.SmsVerification

interface OtpView : BaseView {
    fun showProgress()
    fun hideProgress()
    fun onValidationSuccess(it: OtpVerification)
    fun onSmsResponse(data: SmsVerification)
}
