/*
 * Defines the callbacks the new-group presenter uses to push members, progress, errors and
 * creation results to the screen.
 */
package com.tallenia.bowerchat.ui.new_group

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.FriendUser

interface NewGroupView : BaseView {

    fun setUsers(users: List<FriendUser>)

    fun launchGalleryIntent()

    fun launchCameraIntent()

    fun setGroupImageRemoteUrl(imagePath: String)

    fun showProgressOnImage(visible: Boolean)

    fun updateProgressGeneral(visible: Boolean)

    fun onGroupCreated(groupId: String)
}
