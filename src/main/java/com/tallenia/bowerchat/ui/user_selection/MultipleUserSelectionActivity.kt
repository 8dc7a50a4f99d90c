/*
 * Lets the user pick several friends for a broadcast, a new group or an added member, depending on
 * the mode in the launching intent. The main list adapter reports every change of the selection
 * through onSelectedListChanged. That method stores the selection in selectedUsers, pushes it to
 * the SelectedUserAdapter strip and recomputes the subtitle and next button. Preselected JIDs go
 * to the presenter, and the users it fetches come back through onSelectedUsersFetched. Next opens
 * NewGroupActivity in GROUP mode and otherwise returns the JIDs as the result.
 */
package com.tallenia.bowerchat.ui.user_selection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.ui.new_group.NewGroupActivity
import kotlinx.android.synthetic.main.multiple_user_selection_activity.*

import java.io.Serializable

class MultipleUserSelectionActivity : BaseActivity<UserSelectionPresenter>(), UserSelectionView, SelectedUserAdapter.OnUserDeselected, MaterialSearchView.SearchViewListener,
  UserSelectAdapter.OnSelectedListChanged, MaterialSearchView.OnQueryTextListener {

  lateinit var usersAdapter: UserSelectAdapter
  /**
   * After onSelectedListChanged runs, this is the very list object the strip adapter also holds,
   * so removing from it here changes what the strip draws.
   */
  var selectedUsers: MutableList<FriendUser> = arrayListOf()
  /**
   * The adapters capture this reference when onCreate builds them, so only a value assigned before
   * that point reaches them.
   */
  var predefinedSelectedUsers: List<FriendUser> = arrayListOf()
  lateinit var selectedUserAdapter: SelectedUserAdapter

  override fun instantiatePresenter(): UserSelectionPresenter {
    return UserSelectionPresenter(this)
  }

  override fun setPredefinedUsers(users: List<FriendUser>) {
    predefinedSelectedUsers = users
  }

  override fun mode(): MODE {
    return mode
  }

  companion object {

    fun getIntent(context: Context, mode: MODE): Intent {
      return Intent(context, MultipleUserSelectionActivity::class.java).apply {
        putExtra("mode", mode.ordinal)
      }
    }

    fun getIntent(context: Context, mode: MODE, selectedUsersJids: ArrayList<String>): Intent {
      return Intent(context, MultipleUserSelectionActivity::class.java).apply {
        putExtra("mode", mode.ordinal)
        putExtra("selected_users", selectedUsersJids as Serializable)
      }
    }

    enum class MODE {
      CHANNEL,
      GROUP,
      ADD_USER
    }
  }

  lateinit var mode: MODE

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The mode arrives as the ordinal written by getIntent, so the enum order must match on both
    // sides; a missing extra gives index 0, which is CHANNEL.
    mode = MODE.values()[intent.getIntExtra("mode", 0)]
    if (intent.hasExtra("selected_users")) {
      val stringArrayListExtra = intent.getStringArrayListExtra("selected_users")
      // The preselected users are requested before the views exist; their arrival is handled by
      // onSelectedUsersFetched.
      presenter.getSelectedUsers(stringArrayListExtra)
    }
    setContentView(R.layout.multiple_user_selection_activity)
    setSupportActionBar(toolbar)
    setToolbarTitle()
    showBackButton()
    selected_users.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    selectedUserAdapter = SelectedUserAdapter(this, predefinedSelectedUsers)
    selected_users.adapter = selectedUserAdapter
    usersAdapter = UserSelectAdapter(user_list, presenter.database, this, predefinedSelectedUsers)
    user_list.adapter = usersAdapter
    refreshVisibility()
    // In GROUP mode the JIDs go forward to NewGroupActivity and this screen stays open underneath;
    // the other modes hand the JIDs back to the caller.
    next_button.setOnClickListener {
      if (mode == MODE.GROUP) {
        startActivity(NewGroupActivity.getIntent(this, selectedUsers.toStringArrayListJid()))
      } else {
        setResultAndFinish()
      }
    }
  }

  /**
   * Returns the selected JIDs under the users key with RESULT_OK and closes the screen.
   */
  fun setResultAndFinish() {
    val intent = Intent()
    intent.putStringArrayListExtra("users", selectedUsers.toStringArrayListJid())
    setResult(Activity.RESULT_OK, intent)
    finish()
  }

  private fun setToolbarTitle() {
    when (mode) {
      MODE.CHANNEL -> {
        showTitle(getString(R.string.new_broadcast))
      }
      MODE.GROUP -> {
        showTitle(getString(R.string.new_group))
      }
      MODE.ADD_USER -> {
        showTitle(getString(R.string.add_user))
      }
    }
  }


  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.reply_menu, menu)
    val item: MenuItem? = menu?.findItem(R.id.mcp_action_search)
    search_view.setMenuItem(item)
    search_view.setOnQueryTextListener(this)
    search_view.setOnSearchViewListener(this)
    return true
  }


  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return super.onOptionsItemSelected(item)
  }

  override fun onDeselect(friendUser: FriendUser) {
    // The strip shares this list, so the strip updates on notify; the main list adapter is told
    // separately through deselect.
    selectedUsers.remove(friendUser)
    usersAdapter.deselect(friendUser)
    selectedUserAdapter.notifyDataSetChanged()
    refreshVisibility()
  }

  /**
   * Example: one user in ADD_USER mode shows the strip, a subtitle of 1 followed by the users
   * string, and the next button, while one user in GROUP mode keeps the button hidden.
   */
  private fun refreshVisibility() {
    if (selectedUsers.isEmpty()) {
      selected_users.visibility = View.GONE
    } else {
      selected_users.visibility = View.VISIBLE
    }

    if (selectedUsers.isEmpty()) {
      supportActionBar?.subtitle = "${getString(R.string.tap_for_select_the_users)}"
      next_button.visibility = View.GONE
    } else {
      supportActionBar?.subtitle = "${selectedUsers.size} ${getString(R.string.users)}"

      // Channels and groups need more than one selected user to continue
      when (mode) {

        MODE.CHANNEL -> {
          if (selectedUsers.size > 1) {
            next_button.visibility = View.VISIBLE
          } else {
            next_button.visibility = View.GONE
          }
        }
        MODE.GROUP -> {
          if (selectedUsers.size > 1) {
            next_button.visibility = View.VISIBLE
          } else {
            next_button.visibility = View.GONE
          }
        }
        else -> {
          next_button.visibility = View.VISIBLE
        }
      }
    }
  }


  override fun onSelectedListChanged(mutableList: MutableList<FriendUser>) {
    // Adopts the adapter's list object itself, not a copy; the empty check below avoids scrolling
    // to index -1.
    this.selectedUsers = mutableList
    selectedUserAdapter.setList(mutableList)
    if (selectedUsers.isNotEmpty()) {
      selected_users.smoothScrollToPosition(selectedUsers.lastIndex)
    }
    usersAdapter.changedList(mutableList)
    refreshVisibility()
  }

  override fun showMaxSelectedError() {
    showError(getString(R.string.multiple_user_selection_max_error))
  }

  override fun onQueryTextSubmit(query: String): Boolean {
    // Submitting and each text change both feed the lowercased query into the list adapter's
    // filter.
    usersAdapter.filter.filter(query.toLowerCase())
    return true
  }

  override fun onQueryTextChange(newText: String): Boolean {
    usersAdapter.filter.filter(newText.toLowerCase())
    return true
  }

  override fun onSearchViewShown() {
  }

  override fun onSearchViewClosed() {
  }

  /**
   * Applies the fetched users through the normal selection path on the UI thread, since that path
   * touches views.
   */
  override fun onSelectedUsersFetched(users: MutableList<FriendUser>) {
    runOnUiThread {
      onSelectedListChanged(users)
    }
  }
}
