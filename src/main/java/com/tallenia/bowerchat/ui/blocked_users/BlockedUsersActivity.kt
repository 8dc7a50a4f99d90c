/*
 * Lists blocked contacts and lets the user block new ones or unblock existing ones.
 * fetchBlockedUsers leads to setUserFriendList, which rebuilds the list. Adding opens
 * ContactListActivity, and the returned user_jid goes to setUserBlockStatus. Tapping a row asks
 * the presenter to confirm and unblock. After any change, the reload is driven by
 * UserBlockedUpdateEvent on EventBus, which is subscribed from onCreate to onDestroy.
 */
package com.tallenia.bowerchat.ui.blocked_users

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.ui.contact_list.ContactListActivity
import kotlinx.android.synthetic.main.activity_blocked_users.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BlockedUsersActivity : BaseActivity<BlockedUsersPresenter>(), BlockedUsersView, BlockedUsersAdapter.OnClickContactItem {
    companion object {
        /**
         * Used as the request code when opening ContactListActivity. The setter is private, so
         * other classes can only read it.
         */
        var RESULT_CODE = 342
            private set
    }

    var adapter: BlockedUsersAdapter? = null

    override fun instantiatePresenter(): BlockedUsersPresenter = BlockedUsersPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration lasts until onDestroy, so events are also received while the screen is
        // paused.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_blocked_users)

        val title = getString(R.string.account_privacy_blocked_contacts)
        showTitle(title)
        showBackButton()
        presenter.fetchBlockedUsers()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserBlockedUpdateEvent(event: UserBlockedUpdateEvent) {
        // Hides the spinner shown by onActivityResult or showProgress, then reloads the list.
        progressBar.visibility = View.GONE
        presenter.fetchBlockedUsers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_user, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_add -> {
                blockNewUser()
            }
        }
        // Returns true for every item, including ids not matched above.
        return true
    }

    private fun blockNewUser() {
        startActivityForResult(Intent(this, ContactListActivity::class.java), RESULT_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with a non-null user_jid blocks a user. A cancelled pick leaves
        // everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            val userJid = data?.getStringExtra("user_jid")
            if (userJid != null) {
                progressBar.visibility = View.VISIBLE
                // The list is not changed here. It refreshes when the matching
                // UserBlockedUpdateEvent arrives.
                presenter.setUserBlockStatus(userJid, true)
            }
        }
    }

    override fun setUserFriendList(friendUsers: List<FriendUser>) {
        // Posts the update to the main thread, so callers on any thread can use it.
        runOnUiThread {
            if (friendUsers.isEmpty())
                empty_view.visibility = View.VISIBLE
            else
                empty_view.visibility = View.GONE

            // A new adapter is built for each result instead of updating the existing one.
            adapter = BlockedUsersAdapter(friendUsers, this)
            recycler_view.adapter = adapter
        }
    }

    override fun onClickUser(user: FriendUser) {
        presenter.confirmAndUnBlockUser(user)
    }

    /**
     * The spinner stays visible until onUserBlockedUpdateEvent hides it.
     */
    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no events reach the activity while it is being
        // destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
