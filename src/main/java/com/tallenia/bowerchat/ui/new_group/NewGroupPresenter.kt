/*
 * Runs the new-group screen. It loads the chosen members from the local database, asks for camera
 * and storage permissions before offering camera or gallery as the picture source, uploads the
 * chosen picture over REST, and creates the group over XMPP. Each background method starts a
 * coroutine on the IO dispatcher, reports only through the NewGroupView, and returns the Job so
 * the caller can track or cancel it. The remote image path goes to the view through
 * setGroupImageRemoteUrl, and createNewGroup takes an optional picture string that it passes
 * through unchanged.
 */
package com.tallenia.bowerchat.ui.new_group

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
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.utils.ImagePickerActivity
import com.tallenia.bowerchat.utils.ProgressRequestBody
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

class NewGroupPresenter(view: NewGroupView) : BasePresenter<NewGroupView>(view) {

    @Inject
    lateinit var restApi: RestApi

    @Inject
    lateinit var xmppClient: XmppClient

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    /**
     * The database read is synchronous, so it runs inside the IO coroutine. The result is copied
     * into a mutable list before it is handed to the view.
     */
    fun fetchUsers(usersJids: ArrayList<String>): Job = GlobalScope.launch(Dispatchers.IO) {
        val userList = database.userDao().getUsersByJidsSync(usersJids)
        view.setUsers(userList.toMutableList())
    }


    fun pickImage() {
        // The view's context must be an Activity, or this cast throws before any permission is
        // requested.
        val activity = view.getContext() as Activity
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            ImagePickerActivity.showImagePickerOptions(activity, activity.getString(R.string.select_profile_image), object : ImagePickerActivity.PickerOptionListener {
                                override fun onTakeCameraSelected() {
                                    view.launchCameraIntent()
                                }

                                override fun onChooseGallerySelected() {
                                    view.launchGalleryIntent()
                                }

                                override fun onShowPicture() {
                                }

                                override fun removePicture() {
                                }

                            })
                        } else {
                            view.showError(activity.getString(R.string.profile_image_permission_error))
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        // Goes on with the request without showing a rationale, so the system
                        // permission dialog is shown again.
                        token.continuePermissionRequest()
                    }
                })
                .check()
    }

    /**
     * toFile only accepts a file-scheme Uri and throws for any other scheme, such as a content
     * Uri. The image spinner is switched on before the upload and switched off on every path that
     * returns.
     */
    fun uploadPicture(profileImageUrl: Uri): Job = GlobalScope.launch(Dispatchers.IO) {
        view.showProgressOnImage(true)

        val fileBody = ProgressRequestBody(profileImageUrl.toFile(), object : ProgressRequestBody.UploadCallbacks {
            override fun onProgressUpdate(percentage: Int) {

            }

            override fun onFinish() {
            }

            override fun onError() {

            }
        }, "image/jpg")
        // Sends the file as the multipart field "message_file" under the file's own name, typed as
        // image/jpg by the body above.
        val fileToUpload = MultipartBody.Part.createFormData("message_file", profileImageUrl.toFile().name, fileBody)
        val response = try {
            // execute() blocks this IO thread until the server answers. A network IOException
            // shows the upload error, hides the spinner and ends the coroutine early.
            restApi.uploadFileSync(fileToUpload, ".jpg", authManager.token, API_KEY).execute()
        } catch (e: IOException) {
            view.showError(view.getContext().getString(R.string.picture_upload_fail))
            view.showProgressOnImage(false)
            return@launch
        }
        // A non-2xx response shows the same upload error as a network failure. Either way, the
        // spinner is hidden on the line after this branch.
        if (response.isSuccessful) {
            view.setGroupImageRemoteUrl(response.body()!!.data.imagePath)
        } else {
            view.showError(view.getContext().getString(R.string.picture_upload_fail))
        }
        view.showProgressOnImage(false)
    }

    fun createNewGroup(name: String, users: ArrayList<String>, groupPicture: String?): Job = GlobalScope.launch(Dispatchers.IO) {

        view.updateProgressGeneral(true)
        // A null result from createGroup is treated as failure. On success the general progress
        // stays on, and the view receives the returned id through onGroupCreated.
        val groupCreationResponse = xmppClient.createGroup(name, users, groupPicture)
        if (groupCreationResponse != null) {
            view.onGroupCreated(groupCreationResponse)
        } else {
            view.updateProgressGeneral(false)
            view.showError(view.getContext().getString(R.string.someting_wrong_on_group_creation))
        }
    }
}
