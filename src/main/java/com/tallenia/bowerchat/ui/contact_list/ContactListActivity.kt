/*
 * Shows the user's friends in a searchable list and sends the user's choice back to the calling
 * activity as a result intent. The presenter loads the list and hands it back through
 * setUserFriendList, which builds a new adapter each time. The refresh button spins while
 * ContactListFetchIntentService runs. A ContactListUpdatedEvent from the EventBus then stops the
 * spin and asks the presenter to reload. Search text and the open or closed state of the search
 * view are passed into the adapter.
 */
package com.tallenia.bowerchat.ui.contact_list

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.wafflecopter.multicontactpicker.LimitColumn
import com.wafflecopter.multicontactpicker.MultiContactPicker
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.events.ContactListUpdatedEvent
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.service.ContactListFetchIntentService

import kotlinx.android.synthetic.main.activity_contact_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ContactListActivity : BaseActivity<ContactListPresenter>(), ContactListView, MaterialSearchView.OnQueryTextListener, MaterialSearchView.SearchViewListener, ContactListAdapter.OnClickContactItem {

    override fun instantiatePresenter(): ContactListPresenter {
        return ContactListPresenter(this)
    }

    /**
     * Request codes that onActivityResult uses to tell results apart: 235 for the invite picker
     * and 234 for the system contact insert screen.
     */
    private val CONTACT_PICKER_REQUEST = 235
    private val INSERT_USER = 234

    /**
     * Stays null until onCreateOptionsMenu runs, so every use goes through safe calls.
     */
    var locButton: ImageView? = null
    /**
     * Stays null until the first list arrives, so search input before then is dropped.
     */
    var adapter: ContactListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)

        setSupportActionBar(toolbar)
        // Starts the load; the presenter delivers the list through setUserFriendList.
        presenter.onViewCreated()
        search_view.setOnQueryTextListener(this)
        search_view.setOnSearchViewListener(this)
        title = getString(R.string.select_contact)
        toolbar.navigationIcon = resources.getDrawable(R.drawable.ic_arrow_back_black_24dp)
        toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onStart() {
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Disables the button and rotates it without end; only onContactListUpdated re-enables it and
     * cancels the animation.
     */
    private fun refresh() {
        val ctx = this
        val rotation = AnimationUtils.loadAnimation(ctx, R.anim.clockwise_rotation)
        rotation.repeatCount = Animation.INFINITE
        locButton?.isEnabled = false
        locButton?.startAnimation(rotation)
        startService(Intent(ctx, ContactListFetchIntentService::class.java))
    }

    @Subscribe
    fun onContactListUpdated(event: ContactListUpdatedEvent) {
        // EventBus by default delivers on the posting thread, which may be the service's worker
        // thread, so view changes are moved to the main thread.
        runOnUiThread {
            locButton?.animation?.cancel()
            locButton?.isEnabled = true
            progress_bar.visibility = View.GONE
            // Reloads so the list shows the freshly fetched contacts.
            presenter.onViewCreated()
        }
    }

    override fun showProgress(show: Boolean) {
    }

    override fun onSearchViewClosed() {
        adapter?.hideCustoms = false
    }

    override fun onSearchViewShown() {
        adapter?.hideCustoms = true
    }

    override fun setUserFriendList(it: List<FriendUser>) {
        runOnUiThread {
            // For example, 12 friends gives "12 " followed by the contacts string.
            toolbar.subtitle = "" + it.size + " " + getString(R.string.contacts)

            recycler_view.layoutManager = LinearLayoutManager(this)
            // callingActivity is null when this screen was not started for a result.
            adapter = ContactListAdapter(it as MutableList<Any?>, this, callingActivity)
            recycler_view.adapter = adapter

            // The list becomes visible one second after the adapter is set.
            progress_bar.postDelayed({
                showProgress(false)
                recycler_view.visibility = View.VISIBLE
            }, 1000)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.contact_list_menu, menu)
        val item = menu.findItem(R.id.mcp_action_search)
        search_view.setMenuItem(item)
        val snycItem = menu.findItem(R.id.refresh)
        locButton = snycItem.actionView as ImageView
        // Changes only the right padding, to 16 pixels.
        locButton?.setPadding(locButton!!.paddingLeft, locButton!!.paddingTop, 16, locButton!!.paddingBottom)
        locButton?.setImageResource(R.drawable.ic_refresh_black_24dp)
        locButton?.setOnClickListener {
            refresh()
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Submit and change both set the query, so the filter follows each keystroke; returning
        // false leaves the search view's default handling in place.
        adapter?.query = query
        return false
    }

    override fun onQueryTextChange(query: String): Boolean {
        adapter?.query = query
        return false
    }

    override fun onClickUserFriend(user: FriendUser) {
        val intent = Intent()
        // The caller reads newChat and user_jid from the result.
        intent.putExtra("newChat", true)
        intent.putExtra("user_jid", user.jid)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onClickNewGroup() {
        val intent = Intent()
        intent.putExtra("newGroup", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onClickNewBroadcast() {
        val intent = Intent()
        intent.putExtra("newBroadcast", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onClickNewUser() {
        // Opens the system contact editor for a new contact.
        val intent = Intent(Intent.ACTION_INSERT)
        intent.type = "vnd.android.cursor.dir/contact"
        if (Build.VERSION.SDK_INT > 14)
            // Asks the editor to return here after saving, so onActivityResult can refresh the
            // list.
            intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, INSERT_USER)
    }

    override fun onClickShare() {
        // Opens a picker limited to phone numbers; its result comes back under
        // CONTACT_PICKER_REQUEST.
        MultiContactPicker.Builder(this) //Activity context
                .theme(R.style.MultiContactPicker_Green)
                .searchIconColor(resources.getColor(R.color.white))
                .setChoiceMode(0)
                .handleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .bubbleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .limitToColumn(LimitColumn.PHONE)
                .setTitleText(getString(R.string.invite_contact))
                .limitToColumn(LimitColumn.PHONE)
                .showPickerForResult(CONTACT_PICKER_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == INSERT_USER && resultCode == Activity.RESULT_OK) {
            // A saved new contact triggers a refetch; the return keeps the two request checks from
            // both running.
            refresh()
            return
        }

        if (requestCode == CONTACT_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            val results = MultiContactPicker.obtainResult(data)
            // The picked contacts go to the presenter, which sends the invites.
            presenter.sendInvite(results)
        }
    }
}
