/*
 * Screen for naming a new group chat from a preselected list of user jids, with an optional photo.
 * onCreate asks the presenter to load the users passed in the intent, and they come back through
 * setUsers. Tapping the picture requests camera permission and then calls presenter.pickImage. The
 * picker result under request code 123 is previewed and uploaded, and a remote URL is stored via
 * setGroupImageRemoteUrl. The OK button sends the name, member jids and URL to createNewGroup, and
 * onGroupCreated opens the conversation. Presenter callbacks wrap view changes in runOnUiThread,
 * so they can be called from any thread.
 */
package com.tallenia.bowerchat.ui.new_group

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.user_selection.toStringArrayListJid
import com.tallenia.bowerchat.utils.ImagePickerActivity

import kotlinx.android.synthetic.main.new_group_layout.*

class NewGroupActivity : BaseActivity<NewGroupPresenter>(), NewGroupView {

    // Last image chosen in the picker, used for the preview and the upload.
    var selectedImageUri: Uri? = null
    // Set only through setGroupImageRemoteUrl; if still unset when OK is tapped, an empty string
    // is sent instead.
    lateinit var remoteImageUrl: String
    // Mirrors whether the photo progress spinner is showing.
    var isWaitingGroupPhoto = false

    // Must be set by setUsers before OK is tapped, since reading it earlier throws.
    lateinit var selectedUsers: List<FriendUser>

    override fun instantiatePresenter() = NewGroupPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_group_layout)
        val title = getString(R.string.new_group)
        showTitle(title)
        showBackButton()

        // The jid list comes from the "users" extra that getIntent puts in.
        presenter.fetchUsers(intent.getStringArrayListExtra("users"))
        group_picture_select.setOnClickListener {
            startImageSelection()
        }

        ok_button.setOnClickListener {
            var group_name = group_name.text.toString()
            // An empty name stops here with an error; a name of only spaces passes, since the text
            // is not trimmed.
            if (group_name == "") {
                val string = getString(R.string.please_enter_group_name)
                showError(string)
                return@setOnClickListener
            }
            if (group_name == "")
                group_name = selectedUsers.size.toString() + " " + this.getString(R.string.users)
            // Creating a group with no photo, or before setGroupImageRemoteUrl has been called,
            // sends an empty URL.
            if (!::remoteImageUrl.isInitialized) {
                remoteImageUrl = ""
            }
            hideKeyboard()
            presenter.createNewGroup(group_name, selectedUsers.toStringArrayListJid(), remoteImageUrl)
            // Further taps are ignored from here on, since nothing in this class makes the button
            // clickable again.
            ok_button.isClickable = false
        }
    }

    fun startImageSelection() {
        runWithPermissions(Manifest.permission.CAMERA) {
            presenter.pickImage()
        }
    }

    override fun onGroupCreated(groupId: String) {
        val intent = ConversationsActivity.getIntent(this, groupId)
        // If a ConversationsActivity is already in the task, CLEAR_TOP closes the activities above
        // it, this screen included, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun setGroupImageRemoteUrl(imagePath: String) {
        this.remoteImageUrl = imagePath
    }

    override fun setUsers(users: List<FriendUser>) {
        runOnUiThread {
            selectedUsers = users
            // Four users per row.
            group_users.layoutManager = GridLayoutManager(this, 4)
            group_users.adapter = SelectedUsersAdapter(users)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both launch methods use 123, so camera and gallery results both arrive here.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the image in the "path" extra; the cast requires it to be a
                // Uri.
                selectedImageUri = data!!.getParcelableExtra<Parcelable>("path") as Uri
                group_picture_select.setImageURI(selectedImageUri)
                // The local preview is set before the upload starts, so the image shows while the
                // progress indicator runs.
                presenter.uploadPicture(selectedImageUri!!)
            }
        }
    }

    override fun showProgressOnImage(visible: Boolean) {
        runOnUiThread {
            isWaitingGroupPhoto = visible
            progress.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun updateProgressGeneral(visible: Boolean) {
        runOnUiThread {
            progress2.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun launchCameraIntent() {
        val intent = Intent(this, ImagePickerActivity::class.java)
        // Apart from the size cap, option 0 here versus 1 in launchGalleryIntent is the only
        // difference between the two launchers.
        intent.putExtra("image_picker_option", 0)

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true)
        // Camera images are capped at 1000 by 1000; the gallery launcher sets no cap.
        intent.putExtra("max_width", 1000)
        intent.putExtra("max_height", 1000)

        startActivityForResult(intent, 123)
    }

    override fun launchGalleryIntent() {
        val intent = Intent(this, ImagePickerActivity::class.java)
        intent.putExtra("image_picker_option", 1)

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)
        startActivityForResult(intent, 123)
    }

    companion object {
        /**
         * Callers pass the chosen members' jids, which onCreate reads back under the same "users"
         * key.
         */
        fun getIntent(context: Context, users_jids: ArrayList<String>): Intent {
            val intent = Intent(context, NewGroupActivity::class.java)
            intent.putStringArrayListExtra("users", users_jids)
            return intent
        }
    }
}
