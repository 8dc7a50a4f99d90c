/*
 * Backs a conversation detail screen: it reads conversations and users from the local database on
 * IO coroutines and hands the results to the view. Membership, blocking, admin, name and picture
 * changes for groups are sent as XMPP requests through the sender, while channel membership is
 * edited and saved locally. Group pictures are first uploaded over REST, and the returned path is
 * then announced over XMPP. The injected fields must be set before any method runs. The coroutines
 * use GlobalScope, so they outlive the view and call it back from IO threads.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.Manifest
import android.app.Activity
import android.net.Uri
import androidx.core.net.toFile
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.DeleteConversationEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.BlockingHelper
import com.tallenia.bowerchat.ui.chat.isUserRecorded
import com.tallenia.bowerchat.utils.ImagePickerActivity
import com.tallenia.bowerchat.utils.ProgressRequestBody
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import org.greenrobot.eventbus.EventBus

/**
 * Keeps no state beyond its injected collaborators, and every result reaches the screen through
 * ConversationDetailView callbacks.
 */
class ConversationDetailPresenter(view: ConversationDetailView) :
    BasePresenter<ConversationDetailView>(view) {

    /**
     * Because this field is lateinit, reading it or any other injected field before injection
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var xmppClient: XmppClient

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var xmppSender: XmppSender


    /**
     * Answers synchronously from whatever presence state the sender already holds, without any
     * network round trip.
     */
    fun isOnline(jid: String): Boolean {
        return xmppSender.isUserOnline(jid)
    }

    fun isUserBlocked(jid: String): Boolean {
        return BlockingHelper.checkIDidAlreadyBlock(jid)
    }



    /**
     * Both block and unblock build the same block packet from the local jid read from the view's
     * context; only the final flag differs, true here and false in unblock.
     */
    fun block(jid: String) {
        val msg = XmppPacketBuilder.createBlockMessage(AuthManager.getJid(view.getContext()), jid, true)
        xmppSender.sendMessage(msg)
    }

    fun unblock(jid: String) {
        val msg = XmppPacketBuilder.createBlockMessage(AuthManager.getJid(view.getContext()), jid, false)
        xmppSender.sendMessage(msg)
    }

    /**
     * The id may name a stored conversation or a bare user jid. The branches are checked in order:
     * a missing conversation falls back to a user lookup, then a channel, then a group, and
     * otherwise the conversation is one-to-one. A conversation that reports both channel and group
     * is treated as a channel.
     */
    fun fetchConversation(conversation_id: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val conversation = database.conversationDao().getConversationSyncNullable(conversation_id)

            if (conversation == null) {// no stored conversation yet, look the id up as a user
                val user = database.userDao().getUserByJidSyncNullable(conversation_id)
                if (user == null) {
                    // When the id matches nothing at all, the view still gets a one-element list
                    // holding a placeholder user built from that id.
                    view.setFriendUser(arrayListOf(FriendUser.createEmptyUser(conversation_id)))
                } else {
                    view.setFriendUser(arrayListOf(user))
                }

            } else if (conversation.isChannel()) { // conversation is a channel
                view.setChannelConversation(conversation)
            } else if (conversation.isGroup()) {
                view.setGroupConversation(conversation)
            } else {
                // In the one-to-one case an empty member list is also replaced by the placeholder,
                // so the view never receives an empty list.
                val users = conversation.getUserSync(database.userDao())
                //user is empty
                if (users.isEmpty()) {
                    view.setFriendUser(arrayListOf(FriendUser.createEmptyUser(conversation_id)))
                } else view.setFriendUser(users)
            }
        }
    }

    /**
     * The view's context must be an Activity, or this cast throws ClassCastException.
     */
    fun pickImage() {

        val activity: Activity = view.getContext() as Activity
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    // The picker opens only when camera and storage are both granted; if either is
                    // denied, the error is shown instead.
                    if (report.areAllPermissionsGranted()) {
                        ImagePickerActivity.showImagePickerOptionswithShow(activity,
                            activity.getString(R.string.select_profile_image), object : ImagePickerActivity.PickerOptionListener {
                                override fun removePicture() {
                                    view.removePicture()
                                }

                                override fun onShowPicture() {
                                    view.showPicture()
                                }

                                override fun onChooseGallerySelected() {
                                    view.launchGalleryIntent()

                                }

                                override fun onTakeCameraSelected() {
                                    view.launchCameraIntent()
                                }
                            })
                    } else {
                        view.showError(activity.getString(R.string.profile_image_permission_error))
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // This continues straight to the system prompt without showing any rationale
                    // UI of its own.
                    token.continuePermissionRequest()
                }
            })
            .check()
    }

    /**
     * Example: members [me, A, B, C] with A an admin of a group. Removing self leaves [A, B, C];
     * sorting by contact name might give [B, A, C]. Only recorded users are kept, then A moves to
     * the front as [A, B, C], and self is prepended, giving [me, A, B, C].
     */
    fun fetchUsers(conversation: Conversation) {
        GlobalScope.launch(Dispatchers.IO) {
            val users = conversation.getUsersSync(database.userDao()).toMutableList()

            val newUsers = users.filter { it.jid != authManager.jid }.toMutableList()
            // Sorting only when there are at least two users avoids a contact-name lookup for a
            // list that is already in order.
            if (newUsers.size > 1) newUsers.sortBy { getContactName(view.getContext(), it.phoneNumber) }

            newUsers.retainAll { isUserRecorded(it.jid, view.getContext()) }

            if (conversation.isGroup()) {
                // admins first, then the current user on top
                val admins = newUsers.filter { conversation.groupAdmins.contains(it.jid) }
                newUsers.removeAll(admins)
                newUsers.addAll(0, admins)
                // Self is added after the recorded-user filter, so it always appears in groups,
                // but never in other conversation types.
                newUsers.add(0, authManager.user.toFriendUser(authManager.jid,false))
            }

            view.setUsers(newUsers, conversation)

        }
    }

    /**
     * The conversation row is deleted first, then its messages, and only then is the event posted,
     * so subscribers react after the local data is gone.
     */
    fun deleteConversation(conversation: Conversation) {
        GlobalScope.launch(Dispatchers.IO) {
            database.conversationDao().delete(conversation)
            database.messageDao().deleteMessages(conversation.id)
            EventBus.getDefault().post(DeleteConversationEvent(conversation))

        }
    }

    fun removeUserFromConversation(conversation: Conversation, friendUser: FriendUser) {
        GlobalScope.launch(Dispatchers.IO) {
            if (conversation.isChannel()) {
                // A channel member is removed and saved only while more than one jid is listed;
                // otherwise the call does nothing.
                if (conversation.users_jid.size > 1) {
                    conversation.removeUser(friendUser.jid)
                    database.conversationDao().insertSync(conversation)
                }
            }

            // Group removal is sent over XMPP only, and no local row is written here.
            if (conversation.isGroup()){
                xmppSender.removeUserGroup(conversation,friendUser.jid)
            }
        }
    }

    /**
     * The returned Job lets a caller wait for the save. The refresh at the end launches a separate
     * coroutine, so it may still be running when this Job completes.
     */
    fun addUserToChannel(conversation: Conversation, users: ArrayList<String>): Job =
        GlobalScope.launch(Dispatchers.IO) {
            users.forEach {
                conversation.addUser(it)
            }
            database.conversationDao().insertSync(conversation)
            fetchConversation(conversation.id)
        }

    fun addUserToGroup(conversation: Conversation, users: ArrayList<String>) {
        for  (it in users) {
            // Jids already in the conversation are skipped; each remaining jid produces its own
            // XMPP add request, sent on the caller's thread.
            if (!(conversation.getUsers().contains(it))) {
                xmppSender.addUserGroup(conversation, it)
            }
        }

    }

    fun changeGroupName(conversation: Conversation, text: String) {
        xmppSender.updateGroupName(conversation, text)
    }

    fun makeAdmin(conversation: Conversation, jid: String) {
        xmppSender.addAdminGroup(conversation, jid)

    }

    fun exitGroup(conversation: Conversation) {
        xmppSender.exitGroup(conversation)
    }

    /**
     * toFile requires a file-scheme Uri and throws IllegalArgumentException for any other scheme.
     */
    fun uploadPicture(groupJid: String,profileImageUrl : Uri): Job = GlobalScope.launch(Dispatchers.IO) {

        val fileBody = ProgressRequestBody(profileImageUrl.toFile(), object : ProgressRequestBody.UploadCallbacks {
            override fun onProgressUpdate(percentage: Int) {
            }

            override fun onError() {

            }

            override fun onFinish() {

            }

        }, "image/jpg")

        // The file goes in the "message_file" form field and keeps its on-disk name.
        val filePart = MultipartBody.Part.createFormData("message_file", profileImageUrl.toFile().name, fileBody)

        // The request runs synchronously on this IO coroutine. A network IOException hides the
        // progress indicator, shows the failure message and ends the coroutine before any response
        // is handled.
        val response = try {
            api.uploadFileSync(
                filePart, ".jpg",authManager.token, API_KEY
            ).execute()
        } catch (e: IOException) {
            view.hideProgress()
            view.showError(view.getContext().getString(R.string.picture_upload_fail))
            return@launch
        }

        // Progress is hidden before the result is checked, so it disappears on both success and
        // HTTP failure.
        view.hideProgress()
        if (response.isSuccessful) {
            view.showSuccess(view.getContext().getString(R.string.group_photo_changed))

            val url = response.body()!!.data.imagePath
            view.setGroupImageRemoteUrl(url)

            // The view gets the new path before the group members are told about it over XMPP.
            xmppSender.updateGroupPicture(url,groupJid)
        } else {
            view.showError(view.getContext().getString(R.string.picture_upload_fail))
        }
    }

    fun removePicture(conversation : Conversation){
        // Offline, nothing is sent and the view's image URL is left as it was.
        if (isNetworkAvailable(view.getContext())){
            val url = ""
            view.setGroupImageRemoteUrl(url)
            xmppSender.updateGroupPicture(url,conversation.id)
        }else{
            view.showError(view.getContext().getString(R.string.network_not_available))

        }
    }


}
