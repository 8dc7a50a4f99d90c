/*
 * Callbacks the contact list presenter uses to hand over the friend list and to toggle a progress
 * indicator.
 */
package com.tallenia.bowerchat.ui.contact_list

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.FriendUser

interface ContactListView : BaseView{
    fun setUserFriendList(it : List<FriendUser>)
    fun showProgress(show : Boolean)
}
