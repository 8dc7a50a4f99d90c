/*
 * Declares what the conversation detail presenter can ask of its screen: show a channel or group,
 * its members and a friend user, drive the picture pick, upload and removal flow, refresh counts,
 * hide progress and close.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser

import java.util.ArrayList

interface ConversationDetailView : BaseView {

    fun setUsers(it: List<FriendUser>, selectedCommunity: Conversation)

    fun setFriendUser(friendUser: ArrayList<FriendUser>)

    fun setGroupConversation(groupConversation: Conversation)

    fun launchCameraIntent()
    fun launchGalleryIntent()
    fun showPicture()
    fun removePicture()
    fun setGroupImageRemoteUrl(localPath: String?)
    fun hideProgress()
    fun refreshUserCount()

    /**
     * Declared here so the presenter can close the screen. An Activity implementing this already
     * has a matching finish().
     */
    fun finish()

    fun setChannelConversation(selectedCommunity: Conversation)

}
