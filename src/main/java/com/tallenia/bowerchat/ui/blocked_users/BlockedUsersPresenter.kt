/*
 * Builds the blocked-users list and sends block or unblock requests over XMPP for the
 * blocked-users screen. fetchBlockedUsers merges the jids from BlockingHelper with FriendUser rows
 * cached in the database, then passes the list to the view. Unblocking runs from the confirm
 * dialog to setUserBlockStatus to unBlockOpponent, which builds a block message and sends it
 * through xmppSender. Each operation runs in its own GlobalScope job on Dispatchers.IO. The
 * lateinit injected fields must be set before any method runs.
 */
package com.tallenia.bowerchat.ui.blocked_users

import androidx.appcompat.app.AlertDialog

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.ui.user_selection.toStringArrayListJid

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BlockedUsersPresenter(view: BlockedUsersView) : BasePresenter<BlockedUsersView>(view) {

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var xmppClient: XmppClient

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var api: RestApi
    @Inject
    lateinit var xmppSender: XmppSender

    /**
     * The returned job covers the whole load. The view gets the cached blocked contacts first,
     * sorted by contact name, then any blocked jids that have no cached row, in BlockingHelper's
     * order.
     */
    fun fetchBlockedUsers(): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            val theOnesIDidBlock = BlockingHelper.getTheOnesIDidBlock()
            // The cached rows are looked up by the signed-in user's jid.
            val allCachedUsers: List<FriendUser> = database.userDao().getUsersSync(AuthManager.getJid(view.getContext()))
            //Find the ones i've blocked among  my already known contacts
            val blockedCacheUsers: MutableList<FriendUser> =
                allCachedUsers.filter { theOnesIDidBlock.contains(it.jid) }.toMutableList()
            //Sort them by contact name
            if (blockedCacheUsers.size > 1) {
                // Sorting is skipped for zero or one entries. The sort key is the device contact
                // name found by phone number.
                blockedCacheUsers.sortBy { return@sortBy getContactName(view.getContext(), it.phoneNumber) }
            }
            //Find the ones i've blocked but that are not my contacts ( and add them to blockedUsers)
            val newBlockedCacheUsers = theOnesIDidBlock.filter {
                !allCachedUsers.toStringArrayListJid().contains(it)
            }
            newBlockedCacheUsers.forEach {
                // This builds a placeholder for a blocked jid that is not a cached contact. The
                // first field is the jid's part before "@", so "alice@host" gives "alice". The
                // other text fields are empty, the number field is 0 and the flag is false.
                blockedCacheUsers.add(FriendUser(it.substringBefore("@"), it, "", "", "", 0L, false))
            }
            view.setUserFriendList(blockedCacheUsers)
            view.showSuccess(view.getContext().getString(R.string.account_privacy_block_list_updated))
        }
    }

    /**
     * The parameter it is the target jid. The network is checked first. When blocking, a jid
     * already in the block list reports an error and nothing is sent. Unblocking skips that list
     * check. The send itself runs in a separate job, so the returned job can complete before the
     * message goes out.
     */
    fun setUserBlockStatus(it: String, block: Boolean): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            if (!isNetworkAvailable(view.getContext())) {
                view.showError(view.getContext().getString(R.string.generic_error))
                return@launch
            }
            if (block) {
                //Check if this user was already blocked
                val theOnesIDidBlock: ArrayList<String> = BlockingHelper.getTheOnesIDidBlock()
                theOnesIDidBlock.forEach { jid ->
                    if (it == jid) {
                        view.showError(view.getContext().getString(R.string.account_privacy_already_blocked))
                        // return@launch leaves the whole coroutine, not only the forEach lambda.
                        return@launch
                    }
                }
            }
            if (block) {
                blockOpponent(it)
            } else {
                unBlockOpponent(it)
            }
        }
    }

    fun unBlockOpponent(jid: String): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            // False marks an unblock. blockOpponent uses the same sender and recipient with true.
            val text = XmppPacketBuilder.createBlockMessage(AuthManager.getJid(view.getContext()), jid, false)
            xmppSender.sendMessage(text)
        }
    }

    fun blockOpponent(jid: String): Job {
        return GlobalScope.launch(Dispatchers.IO) {
            val text = XmppPacketBuilder.createBlockMessage(AuthManager.getJid(view.getContext()), jid, true)
            xmppSender.sendMessage(text)
        }
    }

    /**
     * This builds a dialog, so it is called with a UI context. The network is checked before the
     * dialog opens and checked again in setUserBlockStatus after the user confirms. Only a
     * positive button is set.
     */
    fun confirmAndUnBlockUser(user: FriendUser) {
        //1.Sanity Check
        if (!isNetworkAvailable(view.getContext())) {
            view.showError(view.getContext().getString(R.string.generic_error))
            return
        }
        //2.Show confirm dialog
        val alertDialog = AlertDialog.Builder(view.getContext()).create()
        alertDialog.setMessage(view.getContext().getString(R.string.account_privacy_unblock_user))
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            view.getContext().getString(R.string.yes),
            { dialog, which ->
                view.showProgress()
                setUserBlockStatus(user.jid, false)
            })
        alertDialog.show()
    }
}
