package com.tallenia.bowerchat.ui.settings

import com.wafflecopter.multicontactpicker.ContactResult
import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.RestApiImpl
import com.tallenia.bowerchat.network.xmpp.XmppReceiver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import javax.inject.Inject

class SettingsPresenter(view: SettingsView) : BasePresenter<SettingsView>(view) {
    @Inject
    lateinit var api: RestApi
    @Inject
    lateinit var authManager: AuthManager
    @Inject
    lateinit var xmppReceiver: XmppReceiver

    /**
     * Fire-and-forget on the IO dispatcher; the returned Job is not tracked, so it outlives the
     * presenter.
     */
    fun updateUnreadCountBadge() = GlobalScope.launch(Dispatchers.IO) {
        xmppReceiver.updateUnreadCount()
    }

    /**
     * Shows the cached user at once, then refreshes it from the server. Any failure, including a
     * non-numeric expiry date, is swallowed and leaves the cached user shown.
     */
    fun getUser() = GlobalScope.launch(Dispatchers.IO) {
        view.setUser(authManager.user)
        try {
            val userResponse = api.getUserInformationSync(authManager.jid, authManager.token, API_KEY).execute()
            if (userResponse.isSuccessful) {
                val user: User = userResponse.body()!!.result
                // Reset expired premium flags locally and on the server
                if (user.isPremium == 1 && System.currentTimeMillis() > user.expireDate.toLong()) {
                    user.isPremium = 0
                    user.expireDate = ""
                    // Runs on its own, so the local save below does not wait for the server reset.
                    GlobalScope.launch {
                        val apiImpl = RestApiImpl.getInstance()
                        val setUserPremiumStatusResponse = apiImpl.setUserPremiumStatus(0, 0, authManager.token, "YOUR_API_KEY")
                        setUserPremiumStatusResponse.execute()
                    }
                }
                if (user.isPremiumReminder == 1 && System.currentTimeMillis() > user.expireDateReminder.toLong()) {
                    user.isPremiumReminder = 0
                    user.expireDateReminder = ""
                    GlobalScope.launch {
                        val apiImpl = RestApiImpl.getInstance()
                        val setUserPremiumReminderStatusResponse = apiImpl.setUserPremiumReminderStatus(0, 0, authManager.token, "YOUR_API_KEY")
                        setUserPremiumReminderStatusResponse.execute()
                    }
                }
                // Stored first so the view shows the same copy that is persisted.
                authManager.setUser(user)
                view.setUser(authManager.user)
            }
        } catch (ignored: Exception) {
        }
    }

    fun sendInvite(results: ArrayList<ContactResult>) {
        for (result in results) {
            // Declared before assignment so the callbacks can dispose their own subscription.
            var disposable: Disposable? = null
            // Only the first number of each contact is used.
            val to = (result.phoneNumbers[0] as PhoneNumber).number
            val body = view.getContext().getString(R.string.bower_send_invite_sms)
            disposable = api.sendInviteSms(to, body, authManager.token, API_KEY)
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                                disposable?.dispose()
                                view.showSuccess(view.getContext().getString(R.string.invites_send))
                            },
                            {
                                disposable?.dispose()
                                it.printStackTrace()
                                view.showError(view.getContext().getString(R.string.generic_error))
                            })
        }
    }

}
