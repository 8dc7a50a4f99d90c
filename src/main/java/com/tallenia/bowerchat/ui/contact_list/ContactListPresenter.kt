/*
 * Loads the signed-in user's recorded friends for the contact list screen and sends SMS
 * invitations to contacts picked in a multi-contact picker. onViewCreated shows progress, reads
 * users on the IO dispatcher, filters and sorts them, then hands the finished list to the view.
 * sendInvite issues one REST request per selected contact and reports each outcome separately, so
 * picking several contacts can produce several success or error messages.
 */
package com.tallenia.bowerchat.ui.contact_list

import com.wafflecopter.multicontactpicker.ContactResult
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.isUserRecorded
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactListPresenter(view: ContactListView) : BasePresenter<ContactListView>(view) {
    @Inject
    lateinit var api: RestApi
    @Inject
    lateinit var database: BowerDatabase
    @Inject
    lateinit var xmppClient: XmppClient
    @Inject
    lateinit var authManager: AuthManager

    val compositeDisposable = CompositeDisposable()

    override fun onViewCreated() {
        super.onViewCreated()
        view.showProgress(true)
        GlobalScope.launch (Dispatchers.IO) {
            val users = database.userDao().getUsersSync(AuthManager.getJid(view.getContext()))
            // Drops every user for whom isUserRecorded rejects the jid; retainAll changes the list
            // returned by the DAO in place.
            users.retainAll { isUserRecorded(it.jid, view.getContext()) }

            // Sorting by the display name found from each phone number is skipped when there are
            // zero or one users, because the order cannot change.
            if (users.size > 1){
                users.sortBy { getContactName(context = view.getContext(), it.phoneNumber) }
            }
            view.setUserFriendList(users)
        }
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        compositeDisposable.dispose()
    }

    fun sendInvite(results: ArrayList<ContactResult>) {
        results.forEach {
            var subs: Disposable? = null
            // Only the first phone number of each picked contact is used, so every result needs at
            // least one number.
            val mobile = it.phoneNumbers[0].number
            val msg =  view.getContext().getString(R.string.bower_send_invite_sms)
            // subs is declared before the call so the callbacks can dispose their own
            // subscription; the safe call covers a callback that runs before the assignment has
            // happened.
            subs = api.sendInviteSms(
                phoneNumber = mobile,
                messageContent =  msg,
                token = authManager.token,
                apiKey = API_KEY).subscribeOn(Schedulers.io()).subscribe(
                {
                    subs?.dispose()
                    view.showSuccess(view.getContext().getString(R.string.invites_send))
                },
                {
                    subs?.dispose()
                    it.printStackTrace()
                    view.showError(view.getContext().getString(R.string.generic_error))
                })
        }
    }
}
