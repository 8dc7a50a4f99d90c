/*
 * Lets the user set a name and an optional profile picture. Loading, picking and saving go through
 * the presenter, and the presenter reports back through the view callbacks. The "is_finishable"
 * extra picks the mode. When it is set, the screen shows a title, a back button and OK text, lets
 * back leave, and finishes after a save. When it is unset, back is ignored and a save enqueues a
 * one-shot blocked-users worker instead. The activity is registered on the default EventBus from
 * onCreate to onDestroy, and a UserBlockedUpdateEvent replaces the task with
 * ConversationsActivity.
 */
package com.tallenia.bowerchat.ui.first_register_profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.bumptech.glide.Glide
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.service.ContactListFetchIntentService
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.single_image_preview.SingleImageActivity
import com.tallenia.bowerchat.utils.BlockedUsersApiFetchWorker
import com.tallenia.bowerchat.utils.ImagePickerActivity

import kotlinx.android.synthetic.main.activity_first_register_profile.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FirstRegisterProfileActivity : BaseActivity<FirstRegisterProfilePresenter>(), FirstRegisterProfileView {
    override fun instantiatePresenter(): FirstRegisterProfilePresenter {
        return FirstRegisterProfilePresenter(this)
    }
    /**
     * Set by onActivityResult; when non-null, a save sends it along with the name, otherwise only
     * the name is sent.
     */
    var selectedImageUri: Uri? = null
    /**
     * Filled by setUser; showImageFullscreen reads its profilePictureURL, so before setUser it
     * passes null.
     */
    var user: FriendUser? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy; onUserBlockedUpdateEvent receives events only
        // while registered.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_first_register_profile)

        presenter.onViewCreated()

        // showProgressButton disables the button, so repeated taps cannot send another update
        // until onSuccessUpdateUser or showError re-enables it.
        center.setOnClickListener {
            showProgressButton()
            selectedImageUri?.let { uri ->
                presenter.updateUser(name.text.toString(), uri)
            } ?: presenter.updateUser(name.text.toString())
        }
        // Outside finishable mode the layout's own label stays until hideProgressButton sets
        // R.string.next.
        if(isFinishable) {
            showTitle(getString(R.string.profile))
            showBackButton()
            center.setText(R.string.ok)
        }
        bindProgressButton(center)
        center.attachTextChangeAnimator()

        // The camera permission is requested before either picker path; finishable mode uses
        // pickImageWithShow instead of pickImage.
        profile_image.setOnClickListener {
            runWithPermissions(Manifest.permission.CAMERA) {
                if(isFinishable) {
                    presenter.pickImageWithShow()
                } else {
                    presenter.pickImage()
                }
            }
        }

        // Same handling as profile_image, so both controls start the same picker flow.
        select_image.setOnClickListener {
            runWithPermissions(Manifest.permission.CAMERA) {
                if(isFinishable) {
                    presenter.pickImageWithShow()
                } else {
                    presenter.pickImage()
                }
            }
        }

    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Without the flag, back presses do nothing and super is never called.
     */
    override fun onBackPressed() {
        if(isFinishable)
            finish()
    }

    /**
     * Swaps the label for the waiting text with a black spinner and disables the button;
     * hideProgressButton undoes both.
     */
    fun showProgressButton() {
        center.showProgress {
            buttonTextRes = R.string.waiting
            progressColor = Color.BLACK
        }
        center.isEnabled = false
    }
    /**
     * Read from the launching intent on every access; a missing extra counts as false, the
     * registration mode.
     */
    val isFinishable: Boolean get() = intent.getBooleanExtra("is_finishable", false)

    fun hideProgressButton() {
        center.isEnabled = true
        center.hideProgress(if (isFinishable) R.string.ok else R.string.next)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onUserBlockedUpdateEvent(event: UserBlockedUpdateEvent) {
        // NEW_TASK with CLEAR_TASK makes ConversationsActivity the root of a fresh task, and
        // finishAffinity closes this activity and those below it in its affinity.
        startActivity(Intent(this, ConversationsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
        finishAffinity()
    }

    /**
     * Both modes clear the progress and start the contact list service; only registration mode
     * stays open and enqueues the worker.
     */
    override fun onSuccessUpdateUser() {
        hideProgressButton()
        startService(Intent(this, ContactListFetchIntentService::class.java))
        if(isFinishable) {
            finish()
        } else {
            val workRequest = OneTimeWorkRequestBuilder<BlockedUsersApiFetchWorker>().build()

            WorkManager.getInstance(this)
                    .enqueue(workRequest)
        }
    }

    /**
     * Re-enabling after the base error display lets the user retry the save.
     */
    override fun showError(errorMessage: String) {
        super.showError(errorMessage)
        hideProgressButton()
    }


    override fun setUser(data: User) {
        // Presenter callbacks can arrive after destruction; the UI and Glide work is skipped then.
        if(isDestroyed)
            return
        name.setText(data.name)
        // Stored with the signed-in JID from AuthManager.
        user = data.toFriendUser(AuthManager.getJid(this), false)
        Glide.with(profile_image).load(data.profilePictureURL).placeholder(R.drawable.profile_placeholder).into(profile_image)
    }

    override fun setProfileImageUri(uri: Uri) {
        if(isDestroyed)
            return
        Glide.with(profile_image).load(uri).placeholder(R.drawable.profile_placeholder).into(profile_image)
    }

    /**
     * Asks the presenter to remove the picture, then shows the placeholder drawable directly.
     */
    override fun removePicture() {
        presenter.removePicture()
        Glide.with(profile_image).load(R.drawable.profile_placeholder).into(profile_image)
    }

    override fun launchCameraIntent() {
        val intent = Intent(this, ImagePickerActivity::class.java)
        // The camera uses option 0 and the gallery uses 1. Both lock a 1:1 ratio and share request
        // code 123, but only the camera caps the bitmap at 1000 by 1000.
        intent.putExtra("image_picker_option", 0)

        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)
        intent.putExtra("set_bitmap_max_width_height", true)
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

    override fun showImageFullscreen() {
        startActivity(SingleImageActivity.getIntent(this, user?.profilePictureURL))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 123 with RESULT_OK is handled, so a cancelled pick keeps the earlier
        // selection; the Uri comes from the "path" extra.
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            selectedImageUri = data!!.getParcelableExtra("path") as Uri
            presenter.onImageSelected(selectedImageUri!!)
        }
    }

    companion object {
        /**
         * A value of false starts the registration mode, with back disabled and the worker run
         * after a save.
         */
        fun getIntent(context: Context, isFinishable: Boolean) = Intent(context, FirstRegisterProfileActivity::class.java).apply {
            putExtra("is_finishable", isFinishable)
        }
    }

}
