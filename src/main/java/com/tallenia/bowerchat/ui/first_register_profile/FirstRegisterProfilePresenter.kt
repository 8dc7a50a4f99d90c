/*
 * Drives the first-time profile setup screen. On view creation it loads the user's server profile,
 * remembers its picture URL, caches the user in AuthManager and hands it to the view. Saving goes
 * through one of two updateUser overloads. The overload taking a Uri uploads the image and
 * registers the user in parallel, then stores the uploaded path as the profile picture. The picker
 * methods ask for camera and storage permissions through Dexter before showing picker options,
 * whose choices are passed back to the view. Subscriptions from onViewCreated and both updateUser
 * calls share one CompositeDisposable, which is disposed when the view is destroyed.
 */
package com.tallenia.bowerchat.ui.first_register_profile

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
import com.tallenia.bowerchat.model.BaseResponse
import com.tallenia.bowerchat.model.ImageResponse
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.utils.ImagePickerActivity
import com.tallenia.bowerchat.utils.ProgressRequestBody

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import okhttp3.MultipartBody

class FirstRegisterProfilePresenter(view : FirstRegisterProfileView) : BasePresenter<FirstRegisterProfileView>(view) {

    @Inject
    lateinit var authManager: AuthManager

    /**
     * Picture URL loaded in onViewCreated. It stays null until that load succeeds, and
     * removePicture sets it back to null. The username-only updateUser re-sends it after
     * registering.
     */
    private var oldProfilePictureUrl: String? = null

    @Inject
    lateinit var restApi: RestApi

    @Inject
    lateinit var xmppClient: XmppClient

    @Inject
    lateinit var xmppSender: XmppSender

    /**
     * Once disposed in onViewDestroyed, any disposable added to this container afterwards is
     * disposed at once, so late requests never deliver results.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun onViewCreated() {
        super.onViewCreated()

        val jid = authManager.jid

        // The request runs on the io scheduler and results arrive on the main thread, so the view
        // can be touched. A failure is only logged, and a response with success false is ignored,
        // so the view keeps its empty state.
        val disposable = restApi.getUserInformation(jid, authManager.token, API_KEY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate {

                }.subscribe({ result ->
                    if (result.success) {
                        oldProfilePictureUrl = result.result.profilePictureURL
                        authManager.setUser(result.result)
                        view.setUser(result.result)
                    }
                }, {
                    it.printStackTrace()
                })

        compositeDisposable.add(disposable)
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        // A disposed CompositeDisposable cannot be reused, so this presenter must not receive
        // onViewCreated again.
        compositeDisposable.dispose()
    }

    fun updateUser(username: String) {
        val phoneNumber = authManager.phoneNumber
        // The phone number comes from AuthManager rather than the screen, so only the username can
        // change here.
        val disposable = restApi.userRegister(username, phoneNumber, "true", authManager.token, API_KEY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate {

                }.subscribe({
                    // Both premium flags are forced to 0 on the returned user before it is cached,
                    // whatever the server sent.
                    it.data.isPremium = 0
                    it.data.isPremiumReminder = 0
                    authManager.setUser(it.data)
                    // The earlier picture is re-sent only if onViewCreated loaded one and
                    // removePicture has not cleared it since.
                    if (oldProfilePictureUrl != null) {
                        updateUserProfileImageUrl(oldProfilePictureUrl)
                    }
                    view.onSuccessUpdateUser()
                }, {
                    // Every failure, network or parsing, produces the same generic message.
                    view.showError(view.getContext().getString(R.string.generic_error))
                })

        compositeDisposable.add(disposable)
    }

    fun updateUser(username: String, profileImageUrl: Uri?) {

        val userImageCall = uploadUserImage(profileImageUrl)
        val phoneNumber = authManager.phoneNumber
        val userRegisterCall = restApi.userRegister(username, phoneNumber, "true", authManager.token, API_KEY)

        // zip emits only once both calls have emitted, and an error in either fails the whole
        // save. With a null Uri the image side is an immediate placeholder, so the result depends
        // on registration alone.
        val disposable = Observable.zip(userImageCall, userRegisterCall, BiFunction<BaseResponse<ImageResponse>, BaseResponse<User>, Map<String, Any>> { imageResponse, user ->
            mapOf(
                    "image" to imageResponse,
                    "user" to user
            )
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate {

                }.subscribe({
                    // The casts rely on the "user" and "image" keys built by the zip function
                    // above. Renaming a key there breaks these lookups at runtime.
                    val userResponse = it["user"] as BaseResponse<User>
                    authManager.setUser(userResponse.data)

                    val imageResponse = it["image"] as BaseResponse<ImageResponse>
                    // This skips the placeholder image response used when no new picture was
                    // chosen.
                    if (profileImageUrl != null) {
                        updateUserProfileImageUrl(imageResponse.data.imagePath)
                        // The path is assigned after setUser, on the same object that was passed
                        // to it.
                        userResponse.data.profilePictureURL = imageResponse.data.imagePath
                    }

                    view.onSuccessUpdateUser()
                }, {
                    view.showError(view.getContext().getString(R.string.generic_error))
                })

        compositeDisposable.add(disposable)
    }

    /**
     * A null URL does nothing. Otherwise the URL is stored locally first, then sent to the server.
     * The server result is not kept in compositeDisposable, and only a failure is logged.
     */
    private fun updateUserProfileImageUrl(imageUrl: String?) {
        imageUrl?.let {
            authManager.setProfileImage(imageUrl)
            restApi.setUserInformationProfilePicture(imageUrl, authManager.token, API_KEY)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({

                    }, {
                        it.printStackTrace()
                    })
        }
    }

    private fun uploadUserImage(profileImageUrl: Uri?) : Observable<BaseResponse<ImageResponse>> {
        if (profileImageUrl == null) {
            // The placeholder gives zip an emission when there is nothing to upload.
            return Observable.just(BaseResponse(false, "", ImageResponse.Empty()))
        }

        // toFile accepts only file-scheme Uris and throws for others, such as content Uris. The
        // upload progress callbacks are left empty.
        val requestBody = ProgressRequestBody(profileImageUrl.toFile(), object : ProgressRequestBody.UploadCallbacks {
            override fun onFinish() {

            }

            override fun onError() {

            }

            override fun onProgressUpdate(percentage: Int) {

            }

        }, "image/jpg")

        // The form field name and the ".jpg" argument below must match what the upload endpoint
        // expects. The part's file name is taken from the local file.
        val part = MultipartBody.Part.createFormData("message_file",
                profileImageUrl.toFile()?.name, requestBody)
        return restApi.uploadFile(part, ".jpg", authManager.token, API_KEY)
    }

    /**
     * This variant also wires the picker's show and remove options to the view. pickImage leaves
     * those two options as no-ops.
     */
    fun pickImageWithShow() {
        // The cast requires the view's context to be an Activity. Any other context throws
        // ClassCastException.
        val activity = view.getContext() as Activity
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // Both permissions must be granted. Denying either one shows the
                        // permission error and no picker.
                        if (report.areAllPermissionsGranted()) {
                            ImagePickerActivity.showImagePickerOptionswithShow(activity,activity.getString(R.string.select_profile_image), object : ImagePickerActivity.PickerOptionListener {
                                override fun removePicture() {
                                    view.removePicture()
                                }

                                override fun onShowPicture() {
                                    view.showImageFullscreen()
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

                    // No rationale is shown. The request simply continues to the system dialog.
                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        token.continuePermissionRequest()
                    }
                }).check()
    }

    fun pickImage() {
        val activity = view.getContext() as Activity
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        if (report.areAllPermissionsGranted()) {
                            ImagePickerActivity.showImagePickerOptions(activity,activity.getString(R.string.select_profile_image), object : ImagePickerActivity.PickerOptionListener {
                                override fun onChooseGallerySelected() {
                                   view.launchGalleryIntent()
                                }

                                override fun onTakeCameraSelected() {
                                    view.launchCameraIntent()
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
                        token.continuePermissionRequest()
                    }
                }).check()
    }

    /**
     * This only passes the Uri to the view. The actual upload happens later, in
     * updateUser(username, uri).
     */
    fun onImageSelected(uri: Uri) {
        view.setProfileImageUri(uri)
    }

    fun removePicture() {
        // Clearing the field stops the username-only updateUser from re-sending the old picture.
        // The single-space string is then stored and sent as the picture URL.
        oldProfilePictureUrl = null
        updateUserProfileImageUrl(" ")
    }
}
