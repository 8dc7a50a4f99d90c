package com.tallenia.bowerchat.ui.blocked_users

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.FriendUser

interface BlockedUsersView : BaseView {
    fun showProgress()
    /**
     * The presenter passes a list, possibly empty.
     */
    fun setUserFriendList(it: List<FriendUser>)
}
