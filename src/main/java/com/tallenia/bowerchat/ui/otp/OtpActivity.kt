/*
 * Shows the one-time-code entry screen for the phone number in the launching intent and passes
 * each user action to OtpPresenter, which answers through OtpView. A completed code goes to the
 * presenter for verification, and success starts XmppService and opens chat backup recovery. A
 * 15-second countdown locks both resend buttons at launch and after each accepted resend. Codes
 * posted as SmsReceivedEvent are written into the field while the screen is started.
 */
package com.tallenia.bowerchat.ui.otp

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.events.SmsReceivedEvent
import com.tallenia.bowerchat.model.OtpVerification
import com.tallenia.bowerchat.model.SmsVerification
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.ui.chat_backups.RecoverChatBackupsActivity

import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OtpActivity : BaseActivity<OtpPresenter>(), OtpView {
    /**
     * Kept so a new countdown can cancel the running one, and so onDestroy can stop ticks.
     */
    private var countdownTimer: CountDownTimer? = null
    override fun instantiatePresenter(): OtpPresenter {
        return OtpPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_otp)

        // setPhoneNumber stores a cleaned copy, while the raw string is what the views show and
        // the server calls receive.
        val phoneNumber = intent.getStringExtra("phone_number")
        presenter.setPhoneNumber(phoneNumber)

        findViewById<TextView>(R.id.input_desc).text = "${getText(R.string.otp_info)}\n $phoneNumber"

        findViewById<Button>(R.id.wrong_number).setOnClickListener {
            presenter.setPhoneNumber(null)
            finish()
        }
        findViewById<OtpTextView>(R.id.otp_view).otpListener = object : OTPListener {
                override fun onOTPComplete(otp: String) {
                    // Fires once every digit is filled, whether typed or set by
                    // onSmsReceivedEvent.
                    presenter.otpValidation(otp, phoneNumber)
                }

                override fun onInteractionListener() {

                }
            }
        findViewById<OtpTextView>(R.id.otp_view).requestFocusOTP()

        // Each resend button passes its channel, "sms" or "call", as the request type.
        findViewById<Button>(R.id.countdown_sms).setOnClickListener {
            presenter.inputPhone(phoneNumber, "sms")
        }

        findViewById<Button>(R.id.countdown_call).setOnClickListener {
            presenter.inputPhone(phoneNumber, "call")
        }

        startCoundown()
    }

    /**
     * Swaps the code field for a spinner that fades in over two seconds, so no code can be entered
     * while verification is pending.
     */
    override fun showProgress() {
        findViewById<OtpTextView>(R.id.otp_view).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).alpha = 0f

        findViewById<ProgressBar>(R.id.progressBar).animate()
                .alpha(1f)
                .setDuration(2000)
                .start()
    }

    override fun hideProgress() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<OtpTextView>(R.id.otp_view).visibility = View.VISIBLE
        findViewById<OtpTextView>(R.id.otp_view).alpha = 0f

        findViewById<OtpTextView>(R.id.otp_view).animate()
                .alpha(1f)
                .setDuration(2000)
                .start()
    }

    override fun onValidationSuccess(it: OtpVerification) {
        startService(Intent(this, XmppService::class.java))
        val i = Intent(this, RecoverChatBackupsActivity::class.java)
        // If RecoverChatBackupsActivity is already in the task, CLEAR_TOP closes everything above
        // it; finish then removes this screen so Back does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
        finish()
    }

    override fun showError(errorMessage: String) {
        super.showError(errorMessage)
        this.hideProgress()
        // Emptying the field lets the user type a fresh code, which fires onOTPComplete again once
        // full.
        findViewById<OtpTextView>(R.id.otp_view).setOTP("")
    }

    override fun onSmsResponse(data: SmsVerification) {
        startCoundown()
    }

    fun startCoundown() {
        // Runs 15 s with 1 s ticks, showing the seconds left as "0:14", "0:13" and so on.
        countdownTimer?.cancel()
        // Ticks show whole seconds left, truncated: 9400 ms gives 9 and the text "0:09"; onFinish
        // re-enables both buttons with their retry labels.
        countdownTimer = object: CountDownTimer(15000,1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<Button>(R.id.countdown_sms).isEnabled = false
                findViewById<Button>(R.id.countdown_sms).text = "0:%02d".format(millisUntilFinished / 1000)
                findViewById<Button>(R.id.countdown_call).isEnabled = false
                findViewById<Button>(R.id.countdown_call).text = "0:%02d".format(millisUntilFinished / 1000)
            }

            override fun onFinish() {
                findViewById<Button>(R.id.countdown_sms).isEnabled = true
                findViewById<Button>(R.id.countdown_sms).text = getText(R.string.retry_sms)
                findViewById<Button>(R.id.countdown_call).isEnabled = true
                findViewById<Button>(R.id.countdown_call).text = getText(R.string.retry_call)
            }

        }.start()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so codes posted while the screen is in the
        // background are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy so no tick looks up views of a destroyed activity.
        countdownTimer?.cancel()
        countdownTimer = null
        super.onDestroy()
    }

    /**
     * Runs on the main thread, so writing the code into the view is allowed.
     */
    @Synchronized @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSmsReceivedEvent(smsReceivedEvent: SmsReceivedEvent) {
        findViewById<OtpTextView>(R.id.otp_view).setOTP(smsReceivedEvent.code)
    }
}
