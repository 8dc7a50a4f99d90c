/*
 * Runs the two server calls behind the code screen, verification and resend, on the IO scheduler,
 * and reports results to OtpView on the main thread. A valid code stores the returned token and
 * the cleaned phone number through AuthManager before the view is told. Every subscription goes
 * into one CompositeDisposable that is disposed with the view.
 */
package com.tallenia.bowerchat.ui.otp

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.service.cleanPhoneNumber

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus

class OtpPresenter(view: OtpView) : BasePresenter<OtpView>(view) {
    /**
     * Disposed in onViewDestroyed, after which callbacks stop reaching the view; anything added to
     * it after that is disposed at once.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * lateinit, so injection must set it before any method runs, or access throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var restApi: RestApi
    @Inject lateinit var authManager: AuthManager
    @Inject lateinit var eventBus: EventBus

    /**
     * A null number clears the stored number.
     */
    fun setPhoneNumber(phoneNumber: String?) {
        authManager.setPhoneNumber(phoneNumber?.let { cleanPhoneNumber(it) })
    }

    fun otpValidation(smsCode: String, phoneNumber: String) {
        view.showProgress()
        val sub = restApi.verifySms(Constants.getJid(phoneNumber), smsCode, phoneNumber, API_KEY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate { view.hideProgress() }
                .subscribe({
                    view.hideProgress()
                    // valid separates a wrong code, shown as wrong_otp, from a failed request,
                    // which the error branch shows as generic_error.
                    if (it.valid) {
                        	authManager.setToken(it.token!!)
                            authManager.setPhoneNumber(cleanPhoneNumber(phoneNumber))
                            view.onValidationSuccess(it)
                    }
                    else view.showError(view.getContext().getString(R.string.wrong_otp))
                }, {
                    view.hideProgress()
                    view.showError(view.getContext().getString(R.string.generic_error))
                })
        compositeDisposable.add(sub)
    }

    /**
     * type is the channel the activity passes, "sms" or "call"; on success the view restarts its
     * countdown.
     */
    fun inputPhone(phoneNumber: String, type: String) {
        val jid = Constants.getJid(phoneNumber)
        val sub = restApi
                .sendSmsRequest(jid, phoneNumber, type, API_KEY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate {  }
                .subscribe({
                    view.onSmsResponse(it)
                }, {
                    view.showError(view.getContext().getString(R.string.generic_error))
                })
        compositeDisposable.add(sub)
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        compositeDisposable.dispose()
    }

}
