/*
 * Collects a phone number, checks it with the phone field and asks the presenter to send a
 * verification SMS, then opens OtpActivity with the number from the response. The button shows
 * progress before the request, and the presenter's AuthView callbacks restore it. Each time the
 * screen resumes, it sends the user back to SplashActivity if the presenter reports that
 * permissions are missing.
 */
package com.tallenia.bowerchat.ui.auth

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.lamudi.phonefield.PhoneInputLayout
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.SmsVerification
import com.tallenia.bowerchat.service.cleanPhoneNumber
import com.tallenia.bowerchat.ui.otp.OtpActivity
import com.tallenia.bowerchat.ui.splash.SplashActivity
import kotlinx.android.synthetic.main.activity_auth_layout.*

class AuthActivity : BaseActivity<AuthPresenter>(), AuthView {

    override fun instantiatePresenter(): AuthPresenter = AuthPresenter(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth_layout)

        // Sets the country the phone field starts with, given as a two-letter region code.
        phone_input_layout.setDefaultCountry("tr")

        // Registers the button with the progress-button library for this activity before
        // showProgress or hideProgress are used on it. The text animator fades between the normal
        // and waiting labels.
        bindProgressButton(button)
        button.attachTextChangeAnimator()
        button.setOnClickListener {
            val phoneInputLayout = findViewById<PhoneInputLayout>(R.id.phone_input_layout)
            // isValid judges the number against the selected country. Invalid input only shows a
            // message, and no request is sent.
            if (phoneInputLayout.isValid) {
                continueToOtp()
            } else {
                showError("Please input a valid phone number.")
            }
        }

    }

    private fun continueToOtp() {
        showProgressButton()
        // The SMS Retriever listens for an incoming verification message for a limited time. Both
        // listeners send the same request, so the SMS is still requested when the retriever fails
        // to start, only without automatic reading.
        val client = SmsRetriever.getClient(this)
        val task = client.startSmsRetriever()
        task.addOnSuccessListener {
            presenter.inputPhone(cleanPhoneNumber(phone_input_layout.phoneNumber))
        }
        task.addOnFailureListener {
            presenter.inputPhone(cleanPhoneNumber(phone_input_layout.phoneNumber))
        }
    }

    override fun onResume() {
        super.onResume()
        // Go to SplashActivity if permission is not granted
        if (!presenter.permissionsGranted()) {
            presenter.authManager.appOpenedRevert()
            val intent = Intent(this, SplashActivity::class.java)
            // CLEAR_TOP removes activities above an existing SplashActivity. finish() then removes
            // this screen so Back cannot return to it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

            finish()
        }
    }



    // Disabling the button stops further taps from starting more requests while one is pending. It
    // shows the waiting text with a black spinner.
    override fun showProgressButton() {
        button.showProgress {
            buttonTextRes = R.string.waiting
            progressColor = Color.BLACK
        }
        button.isEnabled = false
    }

    // Re-enables the button and restores the "next" label. The presenter calls this on success and
    // on error.
    override fun hideProgressButton() {
        button.isEnabled = true
        button.hideProgress(R.string.next)
    }

    // Passes the response's `to` value under "phone_number". This screen stays on the back stack
    // beneath OtpActivity.
    override fun onSmsResponse(data: SmsVerification) {
        val intent = Intent(this, OtpActivity::class.java)
        intent.putExtra("phone_number", data.to)
        startActivity(intent)
    }
}
