/*
 * Sends the SMS verification request for a phone number and reports the outcome to AuthView. The
 * number is turned into a jid with Constants.getJid, the call runs on the io scheduler, and
 * results arrive on the main thread. Every subscription is kept in compositeDisposable, which is
 * disposed when the view is destroyed. authManager is also read directly by AuthActivity.
 */
package com.tallenia.bowerchat.ui.auth

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class AuthPresenter(view: AuthView) : BasePresenter<AuthView>(view) {

    /**
     * Both fields are lateinit, so they must be injected before inputPhone runs, or access throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var restApi: RestApi

    @Inject
    lateinit var authManager: AuthManager

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    fun inputPhone(phoneNumber: String) {
        val jid = Constants.getJid(phoneNumber)
        val disposable = restApi.sendSmsRequest(jid, phoneNumber, "sms", API_KEY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate {
                    view.hideProgressButton()
                }
                .subscribe(Consumer {
                    view.hideProgressButton()
                    view.onSmsResponse(it)
                }, Consumer {
                    view.hideProgressButton()
                    view.showError(view.getContext().getString(R.string.generic_error))
                })

        compositeDisposable.add(disposable)
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        // Once disposed, the CompositeDisposable also disposes anything added later at once, so a
        // later inputPhone call delivers no callbacks.
        compositeDisposable.dispose()
    }

}
