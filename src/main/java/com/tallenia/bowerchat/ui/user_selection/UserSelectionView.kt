/*
 * Screen contract for UserSelectionPresenter: setPredefinedUsers is called synchronously with the
 * preselected users, and onSelectedUsersFetched receives the same users later on the main thread.
 */
package com.tallenia.bowerchat.ui.user_selection

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity.Companion.MODE

interface UserSelectionView : BaseView {

    fun setPredefinedUsers(users: List<FriendUser>)

    fun mode(): MODE

    fun onSelectedUsersFetched(users: MutableList<FriendUser>)
}
