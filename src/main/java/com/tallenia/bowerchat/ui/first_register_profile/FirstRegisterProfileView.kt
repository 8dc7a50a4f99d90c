/*
 * Callbacks the profile presenter uses to show user data and picked images, launch pickers, and
 * report a finished save.
 */
package com.tallenia.bowerchat.ui.first_register_profile

import android.net.Uri

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.User

interface FirstRegisterProfileView: BaseView {
    fun setUser(data: User)
    fun setProfileImageUri(uri: Uri)
    fun onSuccessUpdateUser()
    fun launchCameraIntent()
    fun launchGalleryIntent()
    fun removePicture()
    fun showImageFullscreen()
}
